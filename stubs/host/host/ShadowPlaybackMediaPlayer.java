// Host-side addition to Robolectric's ShadowMediaPlayer (written for this app's tests): Robolectric
// 4.18.1 does not implement MediaPlayer.getPlaybackParams()/setPlaybackParams(), which the app's
// speed buttons use. Registered through robolectric.properties: shadows=host.ShadowPlaybackMediaPlayer
package host;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {
    private float speed = 1.0f;
    private float pitch = 1.0f;

    /** A fresh copy each time, as on a device (callers may change the returned object). */
    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().allowDefaults().setSpeed(speed).setPitch(pitch);
    }

    /**
     * Stores the speed and pitch that are set in params (unset ones keep their value). As on a
     * device, a nonzero speed starts a prepared, paused or completed player, and speed 0 pauses a
     * playing one.
     */
    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        if (params == null) {
            throw new IllegalArgumentException("params is null");
        }
        float newSpeed = speed;
        try {
            newSpeed = params.getSpeed();
        } catch (IllegalStateException notSet) {
            // speed not set in params: keep the current one
        }
        if (newSpeed < 0) {
            throw new IllegalArgumentException("negative speed " + newSpeed);
        }
        try {
            pitch = params.getPitch();
        } catch (IllegalStateException notSet) {
            // pitch not set in params: keep the current one
        }
        speed = newSpeed;
        State state = getState();
        if (speed > 0 && (state == State.PREPARED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED)) {
            start();
        } else if (speed == 0 && state == State.STARTED) {
            _pause();
        }
    }
}
