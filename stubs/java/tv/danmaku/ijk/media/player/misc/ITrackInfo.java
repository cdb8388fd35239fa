// Stand-in for ijkplayer-java's ITrackInfo: one track of the playing media. Written for this app,
// which only counts the tracks.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    /** One of android.media.MediaPlayer.TrackInfo's MEDIA_TRACK_TYPE_* values. */
    int getTrackType();
}
