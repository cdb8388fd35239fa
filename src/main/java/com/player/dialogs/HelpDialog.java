/*
 * Shows a help screen over the top activity with an OK button that dismisses it. When the fragment
 * is destroyed, playback is started again in the host player activity.
 */
package com.player.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.anyshare.topplayer.R;
import com.player.activities.BaseActivity;
import com.player.activities.VideoPlayerActivity;
import com.pelmera.util.WindowUtils;

/**
 * onDestroy() casts its host to VideoPlayerActivity and calls startPlayback(), so this dialog throws
 * ClassCastException if it is shown over any other activity.
 */
public class HelpDialog extends DialogFragment {

    public static void show() {
        HelpDialog dialog = new HelpDialog();
        // Assumes a top activity exists; unlike ConnectingDialog there is no resumed or thread
        // check.
        dialog.show(BaseActivity.getTopActivity().getSupportFragmentManager(), "HelpDialog");
    }

    @Override
    public void onResume() {
        // Window sizing is applied before super.onResume on every resume.
        WindowUtils.fitToScreen(this);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) getActivity();
        // onDestroy also runs when the fragment is destroyed along with its host, not only after
        // OK, so playback is started in that case too.
        videoPlayerActivity.startPlayback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window style is set before the layout is inflated.
        WindowUtils.applyTransparentNoTitleStyle(this);
        return inflater.inflate(R.layout.help_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View okButton = view.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
