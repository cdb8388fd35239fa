// Stand-in for ijkplayer-java's AndroidMediaPlayer: the IMediaPlayer over android.media.MediaPlayer.
// Written for this app; only the members it and GiraffePlayer use (GiraffePlayer drives the
// platform player directly).
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class AndroidMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    /** The wrapped platform player (the app changes its playback speed). */
    public MediaPlayer getInternalMediaPlayer() {
        return mediaPlayer;
    }

    /** One entry per platform track; empty when the platform cannot tell (e.g. under Robolectric). */
    @Override
    public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks;
        try {
            tracks = mediaPlayer.getTrackInfo();
        } catch (RuntimeException e) {
            tracks = null;
        }
        ITrackInfo[] result = new ITrackInfo[tracks == null ? 0 : tracks.length];
        for (int i = 0; i < result.length; i++) {
            final int type = tracks[i].getTrackType();
            result[i] = new ITrackInfo() {
                @Override
                public int getTrackType() {
                    return type;
                }
            };
        }
        return result;
    }
}
