// Stand-in for GiraffePlayer2's VideoView (the fork the app was built against, where init(Context)
// and videoInfo are protected): a FrameLayout whose container holds the player's display and the
// controller's view. Written for this app; only the members it uses (its MyVideoView overrides most).
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VideoView extends FrameLayout {
    // A field initialiser, so it is set before the constructors call init().
    protected VideoInfo videoInfo = VideoInfo.createFromDefault();
    private ViewGroup container;
    private MediaController mediaController;
    private PlayerListener playerListener;

    public VideoView(Context context) {
        super(context);
        init(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /** Adds the container. No default controller here: the app binds its own. */
    protected void init(Context context) {
        container = new FrameLayout(context);
        addView(container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(videoInfo.getBgColor());
    }

    public ViewGroup getContainer() {
        return container;
    }

    /** The app's subclass finds its cover by resource id; this library has no resources. */
    public ImageView getCoverView() {
        return null;
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    public GiraffePlayer getPlayer() {
        if (videoInfo.getUri() == null) {
            throw new IllegalStateException("no video uri set");
        }
        return PlayerManager.getInstance().getPlayer(this);
    }

    public PlayerListener getPlayerListener() {
        return playerListener;
    }

    public VideoView setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
        return this;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /** Replaces the info; a different uri releases the player of the old info's fingerprint. */
    public VideoView videoInfo(VideoInfo videoInfo) {
        if (this.videoInfo.getUri() != null && !this.videoInfo.getUri().equals(videoInfo.getUri())) {
            PlayerManager.getInstance().releaseByFingerprint(this.videoInfo.getFingerprint());
        }
        this.videoInfo = videoInfo;
        return this;
    }

    public boolean inListView() {
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof AbsListView || parent instanceof ScrollingView) {
                return true;
            }
        }
        return false;
    }

    public boolean isCurrentActivePlayer() {
        return PlayerManager.getInstance().isCurrentPlayer(videoInfo.getFingerprint());
    }

    public VideoView setFingerprint(Object fingerprint) {
        videoInfo.setFingerprint(fingerprint);
        return this;
    }

    public VideoView setVideoPath(String path) {
        videoInfo.setUri(Uri.parse(path));
        return this;
    }
}
