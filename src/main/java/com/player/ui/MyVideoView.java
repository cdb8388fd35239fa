/*
 * A giraffeplayer2 video view that builds its own container, captions overlay and media controller
 * in init. It looks players up through PlayerManager, keyed by this view and by the fingerprint in
 * the shared videoInfo field. videoInfo, setVideoPath and setFingerprint all change that field,
 * and getPlayer, isCurrentActivePlayer and init read it. setSubTitle hands getPlayer() to the
 * captions view, so a URI should be set before subtitles are attached.
 */
package com.player.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.anyshare.topplayer.R;
import com.pelmera.utils.ViewUtils;

import java.io.File;

import tcking.github.com.giraffeplayer2.VideoInfo;
import tcking.github.com.giraffeplayer2.VideoView;
import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.MediaController;
import tcking.github.com.giraffeplayer2.PlayerListener;
import tcking.github.com.giraffeplayer2.PlayerManager;

public class MyVideoView extends VideoView {

    private Activity activity;
    /**
     * Created in init and returned by getContainer; it holds the captions view.
     */
    private ViewGroup container;
    private MediaController mediaController;
    private PlayerListener playerListener;

    /**
     * Captions overlay that init adds to the container; it stays null until init has run.
     */
    private CaptionsView subView;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds a new MyMediaController and binds it to this view; init calls this after the captions
     * view is in place.
     */
    private void initMediaController() {
        mediaController = new MyMediaController(getContext());
        mediaController.bind(this);
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }

    @Override
    public ImageView getCoverView() {
        // Searches this view's descendants, so the result is null when the layout has no
        // R.id.app_video_cover.
        return findViewById(R.id.app_video_cover);
    }

    @Override
    public MediaController getMediaController() {
        return mediaController;
    }

    @Override
    public GiraffePlayer getPlayer() {
        // Null whenever videoInfo.getUri() is null.
        return videoInfo.getUri() == null ? null : PlayerManager.getInstance().getPlayer(this);
    }

    @Override
    public PlayerListener getPlayerListener() {
        return playerListener;
    }

    public CaptionsView getSubView() {
        return subView;
    }

    @Override
    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    @Override
    public boolean inListView() {
        // Walks up the parents. For example, a view in a FrameLayout inside a ListView returns
        // true at the ListView, and reaching the root returns false.
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof AbsListView || parent instanceof ScrollingView) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    @Override
    protected void init(Context context) {
        // Throws ClassCastException if the context is not an Activity.
        activity = (Activity) context;
        container = new FrameLayout(context);
        //subs
        subView = new CaptionsView(context);

        // The container fills this view, and the captions span its width at their own height,
        // 30dp above the bottom edge.
        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) ViewUtils.dpToPx(30.0F);
        params.gravity = Gravity.BOTTOM;
        container.addView(subView, params);
        initMediaController();
        // Reads videoInfo, so that field must already be non-null when init runs.
        setBackgroundColor(videoInfo.getBgColor());
    }

    @Override
    public boolean isCurrentActivePlayer() {
        // Decided by the fingerprint held in videoInfo, not by this view instance.
        return PlayerManager.getInstance().isCurrentPlayer(videoInfo.getFingerprint());
    }

    @Override
    public MyVideoView setFingerprint(Object obj) {
        // Changes the current VideoInfo in place, so a later videoInfo(...) call drops this
        // fingerprint along with the old object.
        videoInfo.setFingerprint(obj);
        return this;
    }

    @Override
    public MyVideoView setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
        return this;
    }

    public void setSubTitle(File subtitle) {
        // getPlayer() returns null while no URI is set, and in that case the captions view
        // receives null.
        subView.setPlayer(getPlayer());
        subView.setCaptionsSource(subtitle, CaptionsView.CMime.SUBRIP);
    }

    @Override
    public MyVideoView setVideoPath(String path) {
        // Changes the URI in place without releasing the player tied to the old URI, unlike
        // videoInfo(...).
        videoInfo.setUri(Uri.parse(path));
        return this;
    }

    @Override
    public MyVideoView videoInfo(VideoInfo videoInfo) {
        // Runs only when the old getUri() is non-null and differs from the new one; a null new getUri()
        // counts as different. The call uses the old getFingerprint(), so it must run before the field is
        // replaced.
        if (this.videoInfo.getUri() != null) {
            if (!this.videoInfo.getUri().equals(videoInfo.getUri())) {
                PlayerManager.getInstance().releaseByFingerprint(this.videoInfo.getFingerprint());
            }
        }
        this.videoInfo = videoInfo;
        return this;
    }
}
