/*
 * Shows the decoders screen: sets its layout and hides the support action bar, with no other
 * logic.
 */
package com.player.activities;

import android.os.Bundle;

import com.anyshare.topplayer.R;

public class DecodersActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.decoders_activity);
        getSupportActionBar().hide();
    }
}
