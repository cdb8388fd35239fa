// Stand-in for FireCrasher's com.osama.firecrasher.CrashInterface: told about each uncaught crash.
package com.osama.firecrasher;

import android.app.Activity;

public interface CrashInterface {
    void onCrash(Throwable throwable, Activity activity);
}
