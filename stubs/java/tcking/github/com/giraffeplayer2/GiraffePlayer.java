// Stand-in for GiraffePlayer2's GiraffePlayer (the fork the app was built against, which has
// getMediaPlayer()): plays a VideoView's uri through android.media.MediaPlayer (AndroidMediaPlayer) on
// the main thread and reports every event to the view's MediaController and PlayerListener. Written
// for this app; only the members it uses. FULL_WINDOW moves the view's container into the activity's
// content view; NORMAL and FLOAT keep it in the VideoView.
package tcking.github.com.giraffeplayer2;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class GiraffePlayer {
    public static final int DISPLAY_NORMAL = 0, DISPLAY_FULL_WINDOW = 1, DISPLAY_FLOAT = 2;
    public static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2,
            STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_PLAYBACK_COMPLETED = 5, STATE_RELEASE = 6;

    private final VideoView videoView;
    private final String fingerprint;
    private AndroidMediaPlayer mediaPlayer;
    private ScalableTextureView display;
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    private int displayModel = DISPLAY_NORMAL;
    private int lastDisplayModel = DISPLAY_NORMAL;
    private int bufferPercentage;
    private int pendingSeek = -1;

    GiraffePlayer(VideoView videoView, String fingerprint) {
        this.videoView = videoView;
        this.fingerprint = fingerprint;
        // A player made for a view whose container an earlier player left in full window (the next
        // video) starts in that model.
        ViewGroup container = videoView.getContainer();
        if (container != null && container.getParent() != null && container.getParent() != videoView) {
            displayModel = DISPLAY_FULL_WINDOW;
        }
    }

    String getFingerprint() {
        return fingerprint;
    }

    Activity getActivity() {
        return videoView.getContext() instanceof Activity ? (Activity) videoView.getContext() : null;
    }

    /** The first call opens and prepares the uri; playback begins once it is prepared. */
    public void start() {
        if (currentState == STATE_RELEASE) {
            return; // released for good; VideoView.getPlayer() makes a new player
        }
        setTargetState(STATE_PLAYING);
        PlayerManager.getInstance().setCurrentPlayer(this);
        if (mediaPlayer == null) {
            openVideo();
        } else if (isInPlaybackState()) {
            doStart();
        }
    }

    public void pause() {
        if (currentState == STATE_RELEASE) {
            return;
        }
        setTargetState(STATE_PAUSED);
        if (currentState == STATE_PLAYING) {
            mp().pause();
            setCurrentState(STATE_PAUSED);
        }
        for (PlayerListener l : listeners()) l.onPause(this);
    }

    /** Seeks now if prepared; before that the position is remembered and sought once prepared. */
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mp().seekTo(msec);
        } else if (currentState == STATE_IDLE || currentState == STATE_PREPARING) {
            pendingSeek = msec;
        }
    }

    /** Same as release(). */
    public void stop() {
        release();
    }

    public void release() {
        if (currentState == STATE_RELEASE) {
            return;
        }
        PlayerManager.getInstance().removePlayer(this);
        setTargetState(STATE_RELEASE);
        setCurrentState(STATE_RELEASE);
        for (PlayerListener l : listeners()) l.onRelease(this);
        if (mediaPlayer != null) {
            mp().release();
            mediaPlayer = null;
        }
        if (display != null && display.getParent() != null) {
            ((ViewGroup) display.getParent()).removeView(display);
        }
        display = null;
    }

    /** In ms; 0 before the media is prepared, after release and for live streams. */
    public int getDuration() {
        return isInPlaybackState() ? Math.max(0, mp().getDuration()) : 0;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mp().getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return currentState == STATE_PLAYING;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    /** False for live streams (duration 0) and before the media is prepared. */
    public boolean canSeekForward() {
        return getDuration() > 0;
    }

    public int getCurrentState() {
        return currentState;
    }

    /** The AndroidMediaPlayer playing the uri; null before start() and after release. */
    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public ITrackInfo[] getTrackInfo() {
        return mediaPlayer == null ? new ITrackInfo[0] : mediaPlayer.getTrackInfo();
    }

    /** The view the video is drawn in (child 0 of the VideoView's container); null when none. */
    public ScalableTextureView getCurrentDisplay() {
        return display;
    }

    private MediaPlayer mp() {
        return mediaPlayer.getInternalMediaPlayer();
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState >= STATE_PREPARED && currentState <= STATE_PLAYBACK_COMPLETED;
    }

    private void doStart() {
        mp().start();
        setCurrentState(STATE_PLAYING);
        for (PlayerListener l : listeners()) l.onStart(this);
    }

    private void openVideo() {
        Context context = videoView.getContext();
        // Only the system player exists in this stand-in, whatever VideoInfo.setPlayerImpl() was given.
        mediaPlayer = new AndroidMediaPlayer();
        Events events = new Events();
        MediaPlayer mp = mp();
        mp.setOnPreparedListener(events);
        mp.setOnCompletionListener(events);
        mp.setOnBufferingUpdateListener(events);
        mp.setOnSeekCompleteListener(events);
        mp.setOnVideoSizeChangedListener(events);
        mp.setOnErrorListener(events);
        mp.setOnInfoListener(events);
        addDisplay(context);
        setCurrentState(STATE_PREPARING);
        for (PlayerListener l : listeners()) l.onPreparing(this);
        try {
            mp.setDataSource(context, videoView.getVideoInfo().getUri());
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w("GiraffePlayer", "cannot open " + videoView.getVideoInfo().getUri(), e);
            events.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void addDisplay(Context context) {
        display = new ScalableTextureView(context);
        display.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                if (mediaPlayer != null) mp().setSurface(new Surface(texture));
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mediaPlayer != null) mp().setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
        });
        videoView.getContainer().addView(display, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public int getDisplayModel() {
        return displayModel;
    }

    public GiraffePlayer setDisplayModel(int model) {
        if (model == displayModel) {
            return this;
        }
        Activity activity = getActivity();
        if (model == DISPLAY_FULL_WINDOW) {
            if (activity != null) {
                moveTo(videoView.getContainer(), (ViewGroup) activity.findViewById(android.R.id.content), -1);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            // DISPLAY_FLOAT also lands in this branch, so it only puts the container back into the
            // VideoView, unlike GiraffePlayer2, which plays the video in a floating window for
            // that model.
            moveTo(videoView.getContainer(), videoView, 0);
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        int old = displayModel;
        lastDisplayModel = old;
        displayModel = model;
        for (PlayerListener l : listeners()) l.onDisplayModelChange(old, model);
        return this;
    }

    public GiraffePlayer toggleFullScreen() {
        return setDisplayModel(displayModel == DISPLAY_NORMAL ? DISPLAY_FULL_WINDOW : DISPLAY_NORMAL);
    }

    /** Leaves full window (for the model before it) and returns true; otherwise returns false. */
    public boolean onBackPressed() {
        if (displayModel != DISPLAY_FULL_WINDOW) {
            return false;
        }
        setDisplayModel(lastDisplayModel == DISPLAY_FULL_WINDOW ? DISPLAY_NORMAL : lastDisplayModel);
        return true;
    }

    private static void moveTo(View child, ViewGroup parent, int index) {
        if (child == null || parent == null || child.getParent() == parent) {
            return;
        }
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child, index, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The VideoView's controller and listener, read through its (overridable) getters. */
    private List<PlayerListener> listeners() {
        List<PlayerListener> list = new ArrayList<>(2);
        if (videoView.getMediaController() != null) list.add(videoView.getMediaController());
        if (videoView.getPlayerListener() != null) list.add(videoView.getPlayerListener());
        return list;
    }

    private void setCurrentState(int state) {
        int old = currentState;
        currentState = state;
        if (old != state) for (PlayerListener l : listeners()) l.onCurrentStateChange(old, state);
    }

    private void setTargetState(int state) {
        int old = targetState;
        targetState = state;
        if (old != state) for (PlayerListener l : listeners()) l.onTargetStateChange(old, state);
    }

    /** Events of the current MediaPlayer; those of a released one are dropped. */
    private class Events implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
        private boolean stale(MediaPlayer mp) {
            return mediaPlayer == null || mp() != mp;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (stale(mp)) return;
            setCurrentState(STATE_PREPARED);
            for (PlayerListener l : listeners()) l.onPrepared(GiraffePlayer.this);
            if (stale(mp)) return; // released by a listener
            if (pendingSeek >= 0) {
                mp.seekTo(pendingSeek);
                pendingSeek = -1;
            }
            if (targetState == STATE_PLAYING) doStart();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (stale(mp)) return;
            setCurrentState(STATE_PLAYBACK_COMPLETED);
            setTargetState(STATE_PLAYBACK_COMPLETED);
            for (PlayerListener l : listeners()) l.onCompletion(GiraffePlayer.this);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (stale(mp)) return;
            bufferPercentage = percent;
            for (PlayerListener l : listeners()) l.onBufferingUpdate(GiraffePlayer.this, percent);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (stale(mp)) return;
            for (PlayerListener l : listeners()) l.onSeekComplete(GiraffePlayer.this);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (!stale(mp) && display != null) display.setVideoSize(width, height);
        }

        /** Always handled, so MediaPlayer does not report a completion after it. */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (stale(mp)) return true;
            setCurrentState(STATE_ERROR);
            setTargetState(STATE_ERROR);
            for (PlayerListener l : listeners()) l.onError(GiraffePlayer.this, what, extra);
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (stale(mp)) return true;
            for (PlayerListener l : listeners()) l.onInfo(GiraffePlayer.this, what, extra);
            return true;
        }
    }
}
