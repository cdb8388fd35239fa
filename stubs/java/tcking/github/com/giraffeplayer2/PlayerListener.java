// Stand-in for GiraffePlayer2's PlayerListener: the player's callbacks, on the main thread. Written for
// this app; exactly the 14 callbacks it implements.
package tcking.github.com.giraffeplayer2;

import tv.danmaku.ijk.media.player.IjkTimedText;

public interface PlayerListener {
    void onPrepared(GiraffePlayer player);
    void onBufferingUpdate(GiraffePlayer player, int percent);
    boolean onInfo(GiraffePlayer player, int what, int extra);
    void onCompletion(GiraffePlayer player);
    void onSeekComplete(GiraffePlayer player);
    boolean onError(GiraffePlayer player, int what, int extra);
    void onPause(GiraffePlayer player);
    void onRelease(GiraffePlayer player);
    void onStart(GiraffePlayer player);
    void onTargetStateChange(int oldState, int newState);
    void onCurrentStateChange(int oldState, int newState);
    void onDisplayModelChange(int oldModel, int newModel);
    void onPreparing(GiraffePlayer player);
    void onTimedText(GiraffePlayer player, IjkTimedText text);
}
