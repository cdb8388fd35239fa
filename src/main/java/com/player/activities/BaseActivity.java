/*
 * Tracks every live activity of this type in a shared static list, in creation order, so any code
 * can reach the newest one through getTopActivity. It also records whether each activity is
 * currently resumed.
 */
package com.player.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.LinkedList;

public class BaseActivity extends AppCompatActivity {
    /**
     * Kept in step with activityCount: each add in onCreate and each removal in finish or
     * onDestroy changes both.
     */
    private static final LinkedList<BaseActivity> activityStack = new LinkedList<BaseActivity>();
    private static int activityCount;
    private boolean resumed = true;

    /**
     * Returns the last-created activity still in the list. With an empty list the index is -1, get
     * throws, and the catch returns null.
     */
    public static synchronized BaseActivity getTopActivity() {
        try {
            return activityStack.get(activityCount - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void finish() {
        // The contains check lets finish and the later onDestroy both run without removing or
        // counting the same activity twice.
        if (activityStack.contains(this)) {
            activityStack.remove(activityStack.indexOf(this));
            activityCount--;
        }

        super.finish();
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activityStack.add(this);
        activityCount++;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (activityStack.contains(this)) {
            activityStack.remove(activityStack.indexOf(this));
            activityCount--;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
