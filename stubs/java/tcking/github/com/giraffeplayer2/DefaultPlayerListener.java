// Stand-in for GiraffePlayer2's DefaultPlayerListener: a PlayerListener that does nothing (onInfo and
// onError report the event as handled). Written for this app.
package tcking.github.com.giraffeplayer2;

import tv.danmaku.ijk.media.player.IjkTimedText;

public class DefaultPlayerListener implements PlayerListener {
    @Override
    public void onPrepared(GiraffePlayer player) {}
    @Override
    public void onBufferingUpdate(GiraffePlayer player, int percent) {}
    @Override
    public boolean onInfo(GiraffePlayer player, int what, int extra) { return true; }
    @Override
    public void onCompletion(GiraffePlayer player) {}
    @Override
    public void onSeekComplete(GiraffePlayer player) {}
    @Override
    public boolean onError(GiraffePlayer player, int what, int extra) { return true; }
    @Override
    public void onPause(GiraffePlayer player) {}
    @Override
    public void onRelease(GiraffePlayer player) {}
    @Override
    public void onStart(GiraffePlayer player) {}
    @Override
    public void onTargetStateChange(int oldState, int newState) {}
    @Override
    public void onCurrentStateChange(int oldState, int newState) {}
    @Override
    public void onDisplayModelChange(int oldModel, int newModel) {}
    @Override
    public void onPreparing(GiraffePlayer player) {}
    @Override
    public void onTimedText(GiraffePlayer player, IjkTimedText text) {}
}
