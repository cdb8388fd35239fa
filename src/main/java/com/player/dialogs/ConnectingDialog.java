/*
 * Keeps at most one "connecting" waiting dialog on screen over the top resumed activity, driven by
 * the static show() and hide() calls. Two static fields hold the shared state: current is the live
 * instance and showRequested is the latest request. Calls from other threads are re-posted to the
 * main looper. The instance clears current when it is dismissed, stopped or destroyed, and
 * re-checks showRequested once its view exists, so a hide() that arrives before that point still
 * closes it.
 */
package com.player.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.anyshare.topplayer.R;
import com.player.activities.BaseActivity;
import com.pelmera.util.WindowUtils;

public class ConnectingDialog extends DialogFragment {

    /**
     * Live instance or null; each reset checks identity first, so an older instance being torn
     * down never clears a newer one.
     */
    private static ConnectingDialog current;

    // Cleared by hide(); a dialog whose view is created after that dismisses itself.
    private static boolean showRequested;

    public static void show() {
        // Set before the early return so that a dialog whose view is still pending stays open
        // rather than dismissing itself in onViewCreated.
        showRequested = true;
        if (current != null) {
            return;
        }

        // With no resumed top activity the request is dropped, not queued; a later show() is
        // needed.
        if (BaseActivity.getTopActivity() == null || !BaseActivity.getTopActivity().isActivityResumed()) {
            showRequested = false;
            return;
        }

        // Calls from other threads re-post show() to the main looper and return. A hide() that
        // comes before the post runs cancels it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (showRequested) show();
                }
            });

            return;
        }

        // If the fragment transaction throws, both fields are reset so the next show() starts
        // fresh.
        try {
            current = new ConnectingDialog();
            current.show(BaseActivity.getTopActivity().getSupportFragmentManager(), "ConnectingDialog");
        } catch (Exception e) {
            current = null;
            showRequested = false;
        }
    }

    public static void hide() {
        showRequested = false;

        if (current == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            });

            return;
        }

        // Runs on the main thread; the dismiss() override clears current.
        current.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (current != null && current == this) {
            current = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Back and outside taps cannot close it, so it closes only through hide() or the host's
        // lifecycle.
        WindowUtils.makeNonCancelable(this);

        return inflater.inflate(R.layout.waiting_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Re-registers the instance, which matters when the fragment manager recreates it after
        // onStop or onDestroy cleared current.
        current = this;

        if (!showRequested) {
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (current != null && current == this) {
            current = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the host is stopped, show() builds a new dialog instead of treating this one as
        // visible.
        if (current != null && current == this) {
            current = null;
        }
    }

}
