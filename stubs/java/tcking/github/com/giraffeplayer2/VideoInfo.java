// Stand-in for GiraffePlayer2's VideoInfo: what a VideoView plays (uri), the key of its player
// (fingerprint), its background colour and the player implementation. Written for this app; only
// the members it uses. This stand-in has only the system player (android.media.MediaPlayer).
package tcking.github.com.giraffeplayer2;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoInfo implements Parcelable {
    public static final String PLAYER_IMPL_SYSTEM = "system";

    private Uri uri;
    private String fingerprint = Integer.toHexString(hashCode());
    private int bgColor = Color.DKGRAY;
    private String playerImpl = PLAYER_IMPL_SYSTEM;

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

    public String getPlayerImpl() {
        return playerImpl;
    }

    public VideoInfo setPlayerImpl(String playerImpl) {
        this.playerImpl = playerImpl;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri == null ? null : uri.toString());
        dest.writeString(fingerprint);
        dest.writeInt(bgColor);
        dest.writeString(playerImpl);
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            VideoInfo info = new VideoInfo();
            String uri = in.readString();
            info.uri = uri == null ? null : Uri.parse(uri);
            info.fingerprint = in.readString();
            info.bgColor = in.readInt();
            info.playerImpl = in.readString();
            return info;
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
}
