// Stand-in for GiraffePlayer2's ScalableTextureView: the TextureView the player renders into.
// Written for this app; only the members it uses. onMeasure keeps the video's aspect ratio.
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.view.TextureView;

public class ScalableTextureView extends TextureView {
    private int videoWidth;
    private int videoHeight;

    public ScalableTextureView(Context context) {
        super(context);
    }

    /** Stores the size (ignored unless both are positive) and lays the view out again. */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Fit the video's aspect ratio inside the space given.
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
