/*
 * Gives each test a fresh app over its own storage folder. Before each test, setUpHost clears by
 * reflection the static fields the app keeps across tests. It then takes the Robolectric
 * application, makes a temporary "storage" folder and registers MediaStoreProvider under the
 * "media" authority, pointed at that folder. Subclasses then create video files that the shadow
 * media player and metadata retriever know, grant storage permission, and launch MainActivity or
 * the next requested activity. They wait with until, which runs the main looper while the app's
 * own threads work.
 */
package com.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.anyshare.topplayer.R;
import com.pelmera.image.DiskCache;
import com.pelmera.image.MemoryCache;
import com.pelmera.util.ImageLoader;
import com.pelmera.util.JobManagerHolder;
import com.player.activities.BaseActivity;
import com.player.activities.MainActivity;
import com.player.activities.VideosListActivity;
import com.player.dialogs.ConnectingDialog;
import com.player.storage.PlayerPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import host.MediaStoreProvider;
import tcking.github.com.giraffeplayer2.PlayerManager;

/**
 * The host for every test: a fresh app over a temporary external storage folder that the media
 * store stand-in answers from. The app keeps its state in statics for the life of its process;
 * Robolectric keeps the classes loaded between tests, so each test starts that state anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * JUnit makes a new folder before each test and deletes it after, so files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application for the current test; the helpers use it to build data sources
     * and to grant permissions.
     */
    protected Application app;
    /**
     * The "storage" folder under tmp; every file a test creates lives below it, and the provider
     * answers from it.
     */
    protected File root;
    /**
     * The provider registered under the "media" authority for this test.
     */
    protected MediaStoreProvider store;

    /**
     * The reflection resets come first, then the application and provider are set up. A renamed or
     * removed field makes getDeclaredField throw NoSuchFieldException, so every test fails here.
     */
    @Before
    public void setUpHost() throws Exception {
        ((Collection<?>) get(BaseActivity.class, null, "activityStack")).clear();
        set(BaseActivity.class, null, "activityCount", 0);
        set(MainActivity.class, null, "instance", null);
        set(MainActivity.class, null, "loading", false);
        // Assigned directly, not through set; a new map replaces whatever a previous test filled.
        MainActivity.videosByFolder = new ConcurrentHashMap<>();
        set(VideosListActivity.class, null, "instance", null);
        set(PlayerPreferences.class, null, "prefs", null);
        set(PlayerPreferences.class, null, "newVideos", null);
        set(ConnectingDialog.class, null, "current", null);
        set(ConnectingDialog.class, null, "showRequested", false);
        // The loader instance itself is kept; only its cache is cleared and its two holder maps
        // are emptied in place.
        Object loader = get(ImageLoader.class, null, "instance");
        set(ImageLoader.class, loader, "cache", null);
        ((Map<?, ?>) get(ImageLoader.class, loader, "holdersByKey")).clear();
        ((Map<?, ?>) get(ImageLoader.class, loader, "holdersByTarget")).clear();
        set(MemoryCache.class, null, "instance", null);
        set(DiskCache.class, null, "currentSize", 0L);
        set(JobManagerHolder.class, null, "jobManager", null);
        ((Map<?, ?>) get(PlayerManager.class, PlayerManager.getInstance(), "players")).clear();
        set(PlayerManager.class, PlayerManager.getInstance(), "currentPlayer", null);

        app = RuntimeEnvironment.getApplication();
        // newFolder would fail if "storage" already existed, which cannot happen since tmp is new
        // for each test.
        root = tmp.newFolder("storage");
        // setupContentProvider creates the provider and registers it for the "media" authority;
        // setFolder points it at root before any activity is built.
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        store.setFolder(root);
    }

    /**
     * Reads a field by reflection; pass null as target for a static field. setAccessible lets
     * private fields be read.
     */
    static Object get(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Writes a field by reflection, with a null target for statics; primitive fields take boxed
     * values, which Field.set unwraps.
     */
    static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A video file under the storage folder that the player and the retriever know. */
    protected File video(String path, int durationMs) throws Exception {
        // The path may hold subfolders, as in "v/a.mp4"; mkdirs creates them.
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 2048 zero bytes give the file a non-zero size on disk.
            out.write(new byte[2048]);
        }
        // Registers the duration with the shadow player under the data source built from the path
        // parsed as a Uri; the 10 is the preparation delay, in milliseconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(f.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(durationMs, 10));
        // The retriever answers by absolute path, so the duration is also readable without a
        // player.
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return f;
    }

    /**
     * Grants both read and write storage permissions on the shadow application, so the app's
     * permission checks see them as held.
     */
    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper (and lets the app's threads work) until the condition holds. */
    protected void until(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall-clock time, not looper time, because background threads need real
        // time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every message due on the main looper, including those other threads posted
            // since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails with "timed out" once the deadline passes while the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep yields real time to background threads between looper passes.
            Thread.sleep(20);
        }
    }

    /** The launcher's MainActivity with storage permission held, once its scan has shown. */
    protected MainActivity startMain() throws InterruptedException {
        // Permission is granted before the activity is built, so its startup already sees storage
        // access held.
        grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.lv);
        // Waits for the adapter and for a laid-out row per item; with zero items it holds as soon
        // as an adapter is set.
        until(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        return main;
    }

    /** Starts the activity the app asked for last, as the system would. */
    protected <T extends Activity> T startNext(Class<T> type) {
        // Takes the next intent from the shadow application's queue of started activities, so each
        // call consumes one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails with the intent's text, or "null", when nothing was started or a different
        // activity was.
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        // Builds the activity from that intent, so it gets the same extras it would on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
