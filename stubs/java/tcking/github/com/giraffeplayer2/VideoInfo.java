// Stand-in for GiraffePlayer2's VideoInfo: what a VideoView plays (uri), the key of its player
// (fingerprint) and its background colour. Written for this app; only the members it uses. This
// stand-in has only the system player (android.media.MediaPlayer), so setPlayerImpl keeps nothing.
package tcking.github.com.giraffeplayer2;

import android.graphics.Color;
import android.net.Uri;

public class VideoInfo {
    private Uri uri;
    private String fingerprint = Integer.toHexString(hashCode());
    private int bgColor = Color.DKGRAY;

    public VideoInfo() {
    }

    public static VideoInfo createFromDefault() {
        return new VideoInfo();
    }

    public Uri getUri() {
        return uri;
    }

    /** A new uri (when one was set before) releases the player playing the old one. */
    public VideoInfo setUri(Uri uri) {
        if (this.uri != null && !this.uri.equals(uri)) {
            PlayerManager.getInstance().releaseByFingerprint(fingerprint);
        }
        this.uri = uri;
        return this;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    /** A new fingerprint releases the player registered under the old one. */
    public VideoInfo setFingerprint(Object fingerprint) {
        String value = "" + fingerprint;
        if (!value.equals(this.fingerprint)) {
            PlayerManager.getInstance().releaseByFingerprint(this.fingerprint);
        }
        this.fingerprint = value;
        return this;
    }

    public int getBgColor() {
        return bgColor;
    }

    public VideoInfo setPlayerImpl(String playerImpl) {
        return this;
    }
}
