/*
 * Asks whether to continue a video from a saved position or restart it, then opens the player.
 * show() stores the file path, parent and start position as fragment arguments, which the fragment
 * manager keeps if it recreates the fragment. onViewCreated reads them back and wires two buttons;
 * each calls VideoPlayerActivity.launchAt and then dismisses.
 */
package com.player.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.player.activities.BaseActivity;
import com.player.activities.VideoPlayerActivity;
import com.pelmera.util.WindowUtils;

import java.io.File;

public class ResumeDialog extends DialogFragment {

    /**
     * Looked up in onViewCreated; null before that.
     */
    private TextView nameView;
    private TextView continueButton;
    private TextView restartButton;


    public static void show(String filePath, String parent, int startPosition) {
        ResumeDialog dialog = new ResumeDialog();

        // Capacity hint sized for the three entries below.
        Bundle args = new Bundle(3);
        args.putString("file_path", filePath);
        args.putString("parent", parent);
        args.putInt("start_position", startPosition);
        dialog.setArguments(args);

        dialog.show(BaseActivity.getTopActivity().getSupportFragmentManager(), "ResumeDialog");
    }

    @Override
    public void onResume() {
        WindowUtils.fitToScreen(this);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        WindowUtils.applyTransparentNoTitleStyle(this);

        return inflater.inflate(R.layout.resume_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameView = (TextView)view.findViewById(R.id.name_tv);
        continueButton = (TextView)view.findViewById(R.id.continue_btn);
        restartButton = (TextView) view.findViewById(R.id.restart_btn);

        final String parent = getArguments().getString("parent");
        final String filePath = getArguments().getString("file_path");
        // Falls back to 0 if the key is missing, which behaves like restart.
        final int startPosition = getArguments().getInt("start_position", 0);

        // Only the last path segment is shown, e.g. "/videos/a.mp4" gives "a.mp4"; the file itself
        // is not opened.
        File file = new File(filePath);
        nameView.setText(file.getName());

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue passes the stored position through unchanged.
                VideoPlayerActivity.launchAt(filePath, parent, startPosition);
                dismiss();
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restart always passes 0, ignoring the saved position.
                VideoPlayerActivity.launchAt(filePath, parent, 0);
                dismiss();
            }
        });
    }
}
