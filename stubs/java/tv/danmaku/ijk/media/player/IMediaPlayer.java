// Stand-in for ijkplayer-java's IMediaPlayer: the type GiraffePlayer.getMediaPlayer() returns. Written
// for this app; only the constants it reads and the track list GiraffePlayer asks for.
package tv.danmaku.ijk.media.player;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;

    ITrackInfo[] getTrackInfo();
}
