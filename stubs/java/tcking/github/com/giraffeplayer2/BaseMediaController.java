// Stand-in for GiraffePlayer2's BaseMediaController: the base of the app's MyMediaController.
// Written for this app; only the members it uses.
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.tcking.viewquery.ViewQuery;

public abstract class BaseMediaController extends DefaultPlayerListener implements MediaController, Handler.Callback {
    protected static final int MESSAGE_SHOW_PROGRESS = 1;
    protected static final int MESSAGE_FADE_OUT = 2;
    protected static final int MESSAGE_SEEK_NEW_POSITION = 3;
    protected static final int MESSAGE_HIDE_CENTER_BOX = 4;
    protected static final int MESSAGE_RESTART_PLAY = 5;

    protected final Context context;
    protected final AudioManager audioManager;
    protected Handler handler;
    protected VideoView videoView;
    protected ViewQuery $;
    protected View controllerView;
    protected int defaultTimeout = 3000;

    public BaseMediaController(Context context) {
        this.context = context;
        // Set here, before any subclass field initialiser runs (MyMediaController reads it in one).
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public void bind(VideoView videoView) {
        // videoView first: makeControllerView() may inflate with it as the parent.
        this.videoView = videoView;
        controllerView = makeControllerView();
        $ = new ViewQuery(controllerView);
        initView(controllerView);
        videoView.getContainer().addView(controllerView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract View makeControllerView();

    protected abstract void initView(View view);
}
