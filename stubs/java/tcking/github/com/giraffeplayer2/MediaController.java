// Stand-in for GiraffePlayer2's MediaController: a PlayerListener that draws the controls over a
// VideoView. Written for this app; only the members it uses.
package tcking.github.com.giraffeplayer2;

public interface MediaController extends PlayerListener {
    /** Attaches the controller to the view (its controls go into videoView.getContainer()). */
    void bind(VideoView videoView);
}
