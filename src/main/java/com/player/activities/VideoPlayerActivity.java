/*
 * Plays one local video file full screen, chosen by extras from launch or launchAt, or by a URI in
 * the intent data. onCreate reads the path, parent folder and start position, wires next and
 * previous buttons that step through the folder's list in MainActivity.videosByFolder, then starts
 * playback or shows a first-run help dialog. loadVideo is the shared path for every new file: it
 * sets the source, subtitles and start position. onPause stores the position in PlayerPreferences
 * so launch can offer to resume later.
 */
package com.player.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.anyshare.topplayer.R;
import com.player.dialogs.HelpDialog;
import com.player.dialogs.ResumeDialog;
import com.player.models.FileModel;
import com.player.storage.PlayerPreferences;
import com.player.ui.MyMediaController;
import com.player.ui.MyVideoView;
import com.pelmera.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.PlayerListener;

import tv.danmaku.ijk.media.player.IjkTimedText;

public class VideoPlayerActivity extends BaseActivity {
    private MyVideoView videoView;
    private String videoPath;
    private String parentPath;
    private int startPosition;

    /**
     * Offers a resume dialog when a nonzero position is stored for the file, otherwise starts from
     * 0. A file watched to the end was stored as 0, so it starts fresh.
     */
    public static void launch(String filePath, String parentPath) {
        if (PlayerPreferences.getPosition(new File(filePath)) != 0) {
            ResumeDialog.show(filePath, parentPath, PlayerPreferences.getPosition(new File(filePath)));
        } else {
            launchAt(filePath, parentPath, 0);
        }
    }

    public static void launchAt(String filePath, String parentPath, int startPosition) {
        Intent intent = new Intent(MyApplication.getInstance(), VideoPlayerActivity.class);
        // The activity is started from the application context rather than from an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("file_path", filePath);
        intent.putExtra("parent", parentPath);
        intent.putExtra("start_position", startPosition);
        MyApplication.getInstance().startActivity(intent);
    }

    /**
     * Used for the first file after onCreate. Next, previous and picked files go through loadVideo
     * alone, so full screen is not toggled again.
     */
    public void startPlayback() {
        loadVideo();
        videoView.getPlayer().toggleFullScreen();
    }

    /**
     * Plays whatever videoPath and startPosition hold at the moment, so callers set both first.
     * The file is also dropped from the new-videos list, which can make PlayerPreferences reload
     * the lists.
     */
    public void loadVideo() {
        final File file = new File(videoPath);

        videoView.setVideoPath(videoPath);
        videoView.videoInfo(videoView.getVideoInfo().setPlayerImpl("system"));
        videoView.getPlayer().start();

        // remove from new
        PlayerPreferences.removeNewVideo(videoPath);

        // sub file
        File srtFile = new File(file.getParentFile().getAbsolutePath() + File.separator + file.getName().replaceFirst("\\.[^.]*$", "") + ".srt");
        // The subtitle file sits beside the video with the same base name, e.g. /x/movie.mp4 gives
        // /x/movie.srt. A name without a dot is kept whole, so /x/movie gives /x/movie.srt too.
        videoView.setSubTitle(srtFile);

        // The seek is posted to the view's message queue, so it runs after the current start call
        // and the rest of this method return.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                videoView.getPlayer().seekTo(startPosition);
            }
        });

        ((MyMediaController) videoView.getMediaController()).updatePausePlay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The media controller sees the result first; when it consumes the result, nothing
            // below runs.
            if (((MyMediaController) videoView.getMediaController()).handleActivityResult(requestCode, resultCode, data))
                return;
            switch (requestCode) {
                case MyMediaController.PICK_REQUEST:
                    String path = FileUtils.getPath(data.getData(), this);
                    if (path != null && new File(path).exists()) {
                        parentPath = null; // to avoid going to next or previous
                        startPosition = 0;
                        videoPath = path;
                        loadVideo();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen from dimming for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);
        getSupportActionBar().hide();

        videoPath = getIntent().getStringExtra("file_path");
        parentPath = getIntent().getStringExtra("parent");
        startPosition = getIntent().getIntExtra("start_position", 0);

        // A URI in the intent data takes priority over the file_path extra.
        if (getIntent().getData() != null) {
            videoPath = FileUtils.getPath(getIntent().getData(), this);
            Log.i("eeee", "" + videoPath);
        }
        // A URI without a file path behind it has nothing to play.
        if (videoPath == null) {
            finish();
            return;
        }

        videoView = (MyVideoView) findViewById(R.id.video_view);

        // Immersive mode exists only from API 19 (KitKat), so older devices keep the normal system
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        ((MyMediaController) videoView.getMediaController()).setNextClickListener(new Runnable() {
            @Override
            public void run() {
                // file selection
                if (parentPath == null)
                    return;
                ArrayList<FileModel> files = MainActivity.videosByFolder.get(parentPath);
                int currentIndex = -1;

                // find index
                for (FileModel fm : files)
                    if (fm.getFile().getAbsolutePath().equals(videoPath)) {
                        currentIndex = files.indexOf(fm);
                        break;
                    }

                // Example: with 3 files and currentIndex 2, size 3 is not greater than 3, so
                // nothing loads. With currentIndex -1 (path not in the list), the folder's first
                // file loads.
                if (files.size() > currentIndex + 1) {
                    videoPath = files.get(currentIndex + 1).getFile().getAbsolutePath();
                    startPosition = 0;
                    loadVideo();
                }
            }
        });

        ((MyMediaController) videoView.getMediaController()).setPreviousClickListener(new Runnable() {
            @Override
            public void run() {
                // file selection
                if (parentPath == null)
                    return;
                ArrayList<FileModel> files = MainActivity.videosByFolder.get(parentPath);
                int currentIndex = -1;

                // find index
                for (FileModel fm : files)
                    if (fm.getFile().getAbsolutePath().equals(videoPath)) {
                        currentIndex = files.indexOf(fm);
                        break;
                    }

                // Index 0, or a path not in the list (-1), leaves playback as it is.
                if (currentIndex > 0) {
                    videoPath = files.get(currentIndex - 1).getFile().getAbsolutePath();
                    startPosition = 0;
                    loadVideo();
                }
            }
        });

        // Only onStart does work: it syncs the controller's play/pause button once playback
        // begins. The other callbacks return defaults or do nothing.
        videoView.setPlayerListener(new PlayerListener() {
            @Override
            public void onPrepared(GiraffePlayer player) {

            }

            @Override
            public void onBufferingUpdate(GiraffePlayer player, int percent) {

            }

            @Override
            public boolean onInfo(GiraffePlayer player, int what, int extra) {
                return false;
            }

            @Override
            public void onCompletion(GiraffePlayer player) {

            }

            @Override
            public void onSeekComplete(GiraffePlayer player) {

            }

            @Override
            public boolean onError(GiraffePlayer player, int what, int extra) {
                return false;
            }

            @Override
            public void onPause(GiraffePlayer player) {

            }

            @Override
            public void onRelease(GiraffePlayer player) {

            }

            @Override
            public void onStart(GiraffePlayer player) {
                ((MyMediaController) videoView.getMediaController()).updatePausePlay();
            }

            @Override
            public void onTargetStateChange(int oldState, int newState) {

            }

            @Override
            public void onCurrentStateChange(int oldState, int newState) {

            }

            @Override
            public void onDisplayModelChange(int oldModel, int newModel) {

            }

            @Override
            public void onPreparing(GiraffePlayer player) {

            }

            @Override
            public void onTimedText(GiraffePlayer player, IjkTimedText ijkTimedText) {

            }
        });

        // start
        if (!PlayerPreferences.getPrefs().getBoolean("first_time_play", false)) {
            // On the very first play, the flag is saved and the help dialog is shown instead of
            // calling startPlayback here. Posting runs both after onCreate returns.
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    PlayerPreferences.getPrefs().edit().putBoolean("first_time_play", true).apply();
                    HelpDialog.show();
                }
            });
        } else
            startPlayback();
    }

    @Override
    protected void onPause() {
        try {
            Log.i("eeee", "saved " + videoView.getPlayer().getCurrentPosition() + " vs " + videoView.getPlayer().getDuration());
            // A position at or past the duration is stored as 0, e.g. 5400000 of 5400000 ms saves
            // 0, so the next launch skips the resume dialog. Any exception from the player is
            // caught so the activity still pauses.
            PlayerPreferences.savePosition(new File(videoPath), videoView.getPlayer().getCurrentPosition() >= videoView.getPlayer().getDuration() ? 0 : videoView.getPlayer().getCurrentPosition());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Refreshes the play/pause button to match the player's state when the activity returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((MyMediaController) videoView.getMediaController()).updatePausePlay();
    }
}
