// Stand-in for GiraffePlayer2's PlayerManager: one GiraffePlayer per fingerprint, and at most one
// current (playing) player. Written for this app; only the members it uses plus what GiraffePlayer
// needs. Players are released when their activity is destroyed.
package tcking.github.com.giraffeplayer2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayerManager {
    private static final PlayerManager instance = new PlayerManager();

    private final Map<String, GiraffePlayer> players = new HashMap<>();
    private GiraffePlayer currentPlayer;
    private Application lifecycleApplication;

    public static PlayerManager getInstance() {
        return instance;
    }

    /** The player for the view's fingerprint, created (not started) if there is none yet. */
    public GiraffePlayer getPlayer(VideoView videoView) {
        String fingerprint = videoView.getVideoInfo().getFingerprint();
        GiraffePlayer player = players.get(fingerprint);
        if (player == null) {
            player = new GiraffePlayer(videoView, fingerprint);
            players.put(fingerprint, player);
            watchLifecycle(videoView.getContext());
        }
        return player;
    }

    public boolean isCurrentPlayer(String fingerprint) {
        return currentPlayer != null && currentPlayer.getFingerprint().equals(fingerprint);
    }

    public PlayerManager releaseByFingerprint(String fingerprint) {
        GiraffePlayer player = players.get(fingerprint);
        if (player != null) {
            player.release();
        }
        return this;
    }

    /** Called when a player starts: it becomes current and the previous current one is released. */
    void setCurrentPlayer(GiraffePlayer player) {
        GiraffePlayer previous = currentPlayer;
        currentPlayer = player;
        if (previous != null && previous != player) {
            previous.release();
        }
    }

    /** Called by a player being released. */
    void removePlayer(GiraffePlayer player) {
        if (players.get(player.getFingerprint()) == player) {
            players.remove(player.getFingerprint());
        }
        if (currentPlayer == player) {
            currentPlayer = null;
        }
    }

    // Registered once per Application (a test run may create several in turn).
    private void watchLifecycle(Context context) {
        Context app = context.getApplicationContext();
        if (!(app instanceof Application) || app == lifecycleApplication) {
            return;
        }
        lifecycleApplication = (Application) app;
        lifecycleApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                for (GiraffePlayer player : new ArrayList<>(players.values())) {
                    if (player.getActivity() == activity) {
                        player.release();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }
}
