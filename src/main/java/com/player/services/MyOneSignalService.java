package com.player.services;

import com.onesignal.ae;
import com.onesignal.q;

public class MyOneSignalService extends q {

    @Override
    protected boolean a(ae message) {
        return true;
    }

}
