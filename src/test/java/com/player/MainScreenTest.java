/*
 * Drives MainActivity and the app's background entry points under Robolectric: the folder list,
 * the storage permission flow, search, refresh, new-video marking, crash logging, push handling
 * and the job manager singleton. Tests create media files with video, start the screen, then poll
 * with until, because folder loading finishes asynchronously. rows renders each bound folder row
 * as text so a whole screen can be compared with one list. Static fields such as MainActivity's
 * loading flag and the permission helper's granted list are changed through get and set by field
 * name; folderList sets the loading flag and then clears it again.
 */
package com.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.path.android.jobqueue.JobManager;
import com.pelmera.image.PermissionHelper;
import com.pelmera.util.JobManagerHolder;
import com.pelmera.utils.PermissionUtils;
import com.player.activities.MainActivity;
import com.player.activities.MediaListenerService;
import com.player.activities.VideoPlayerActivity;
import com.player.dialogs.ConnectingDialog;
import com.player.models.FileModel;
import com.player.services.MyOneSignalService;
import com.player.services.MyPusheListener;
import com.player.storage.PlayerPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MainScreenTest extends AppTest {

    /** Each shown folder row as "name count[ NEW]". */
    static List<String> rows(MainActivity main) {
        // Only children currently attached to the RecyclerView are read, so rows outside the
        // laid-out area never appear. The NEW suffix follows new_tv's visibility, as in "clips 1
        // Videos NEW".
        RecyclerView lv = main.findViewById(R.id.lv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            out.add(((TextView) r.findViewById(R.id.name_tv)).getText() + " "
                    + ((TextView) r.findViewById(R.id.count_tv)).getText()
                    + (r.findViewById(R.id.new_tv).getVisibility() == View.VISIBLE ? " NEW" : ""));
        }
        return out;
    }

    File crashFile() {
        // The crash log sits at the root of external storage; crashLog and crashLogNeedsPermission
        // both check this path.
        return new File(Environment.getExternalStorageDirectory(), "topplayer_crashes.txt");
    }

    void crash() {
        // Calls the installed default handler directly on the test thread instead of throwing, so
        // the test keeps running and the logged stack trace includes this method, which crashLog
        // looks for.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
    }

    @Test
    public void start() throws Exception {
        // Startup must install a default uncaught exception handler, swap the serif typeface for
        // the bundled font and hide the action bar.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(shadowOf(Typeface.SERIF).getFontDescription().getFamilyName().contains("W_homa_fixed.ttf"));
        assertFalse(startMain().getSupportActionBar().isShowing());
    }

    @Test
    public void storagePermission() throws Exception {
        ((List<?>) get(PermissionHelper.class, get(PermissionUtils.class, null, "helper"), "grantedPermissions")).clear();
        video("a/x.mp4", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup alone must request READ_EXTERNAL_STORAGE with request code 100 before any folder
        // is listed.
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, req.requestedPermissions);
        main.onRequestPermissionsResult(100, new String[0], new int[0]); // the dialog was cancelled
        // -1 is PERMISSION_DENIED; neither the empty result nor the denial may trigger a second
        // request, which the assertSame below checks.
        main.onRequestPermissionsResult(100, req.requestedPermissions, new int[]{-1}); // denied
        assertSame(req, shadowOf(main).getLastRequestedPermission());
        grantStorage();
        // 0 is PERMISSION_GRANTED; only after the grant does the scan run and show folder a.
        main.onRequestPermissionsResult(100, req.requestedPermissions, new int[]{0});
        until(() -> rows(main).equals(Arrays.asList("a 1 Videos")));
    }

    @Test
    public void folderList() throws Exception {
        video("Movies/b.mp4", 1000);
        video("0/a.mp4", 1000);
        video("0/c.mp4", 1000);
        PlayerPreferences.addNewVideo(video("clips/n.mp4", 1000).getAbsolutePath());
        set(MainActivity.class, null, "loading", true);
        grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = main.getSupportFragmentManager();
        assertTrue(((DialogFragment) fm.findFragmentByTag("ConnectingDialog")).getDialog().isShowing());
        assertTrue(shadowOf((View) main.findViewById(R.id.refresh_btn)).getAnimations().get(0) instanceof RotateAnimation);
        set(MainActivity.class, null, "loading", false);
        until(() -> rows(main).size() == 3 && fm.findFragmentByTag("ConnectingDialog") == null);
        // The folder holding the video recorded as new comes first and carries NEW, and the folder
        // named 0 is expected under the label Internal Memory.
        assertEquals(Arrays.asList("clips 1 Videos NEW", "Internal Memory 2 Videos", "Movies 1 Videos"), rows(main));
        assertEquals(View.GONE, main.findViewById(R.id.empty_layout).getVisibility());
        // show is called off the main thread, so it can only post its work; join makes sure that
        // post exists before hide runs on the test thread.
        Thread other = new Thread(ConnectingDialog::show);
        other.start();
        other.join();
        ConnectingDialog.hide(); // before the show posted by the other thread runs
        shadowOf(Looper.getMainLooper()).idle();
        // The posted show must not bring the dialog back after hide, so once the looper drains no
        // dialog fragment remains.
        assertNull(fm.findFragmentByTag("ConnectingDialog"));
    }

    @Test
    public void refresh() throws Exception {
        File x = video("a/x.mp4", 1000);
        MainActivity main = startMain();
        // The refresh button must rescan rather than reuse the first result: a loses its only
        // video and b gains two, so only "b 2 Videos" remains.
        x.delete();
        video("b/y.mp4", 1000);
        video("b/z.mp4", 1000);
        main.findViewById(R.id.refresh_btn).performClick();
        until(() -> rows(main).equals(Arrays.asList("b 2 Videos")));
    }

    @Test
    public void searchAllVideos() throws Exception {
        File apple = video("m/apple.mp4", 1000);
        video("m/banana.mp4", 1000);
        MainActivity main = startMain();
        AutoCompleteTextView actv = main.findViewById(R.id.actv);
        View btn = main.findViewById(R.id.search_btn);
        // The search button toggles the field: the first click shows it, the second hides it, and
        // the third shows it again for the filter below.
        btn.performClick();
        assertEquals(View.VISIBLE, actv.getVisibility());
        btn.performClick();
        assertEquals(View.GONE, actv.getVisibility());
        btn.performClick();
        ListAdapter ad = actv.getAdapter();
        ((Filterable) ad).getFilter().filter("app");
        // Filtering runs asynchronously, hence the wait; "app" matches only apple.mp4 of the two
        // files.
        until(() -> ad.getCount() == 1);
        assertEquals("apple.mp4", ad.getItem(0).toString());
        // Picking a result plays that file with no parent extra.
        actv.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(apple.getAbsolutePath(), play.getStringExtra("file_path"));
        assertNull(play.getStringExtra("parent"));
        // Back closes an open search field first, and only the next back finishes the activity.
        main.onBackPressed();
        assertEquals(View.GONE, actv.getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newVideos() throws Exception {
        File old = video("a/old.mp4", 1000);
        // 86400000 ms is one day, so old predates the update time recorded next, while b/new.mp4,
        // created afterwards, becomes the only new video.
        old.setLastModified(System.currentTimeMillis() - 86400000L);
        PlayerPreferences.recordLastUpdate();
        MainActivity main = startMain();
        // The listener service exists before store.scan() signals the change, and the shown list
        // must then gain folder b marked NEW.
        Robolectric.buildService(MediaListenerService.class).create();
        String n = video("b/new.mp4", 1000).getAbsolutePath();
        store.scan();
        until(() -> rows(main).equals(Arrays.asList("a 1 Videos", "b 1 Videos NEW")));
        assertEquals(Arrays.asList(n), PlayerPreferences.getNewVideos());
    }

    @Test
    public void crashLog() throws Exception {
        grantStorage();
        // Earlier content must survive: the log has to start with "old" followed by the new stack
        // trace, so entries are appended.
        Files.write(crashFile().toPath(), "old\n".getBytes());
        crash();
        String log = new String(Files.readAllBytes(crashFile().toPath()));
        assertTrue(log, log.startsWith("old\njava.lang.RuntimeException: boom"));
        assertTrue(log, log.contains("at com.player.MainScreenTest.crash"));
    }

    @Test
    public void pushMessages() throws Exception {
        // A custom JSON carrying a url opens it with ACTION_VIEW and posts no notification; below,
        // a message without url starts nothing.
        Robolectric.buildService(MyOneSignalService.class, new Intent()
                .putExtra("custom", "{\"url\":\"http://a.io/x\"}")).create().startCommand(0, 1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://a.io/x", view.getDataString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        Robolectric.buildService(MyPusheListener.class, new Intent()
                .putExtra("json", "{\"message\":{\"url\":\"http://p.io\"}}")).create().startCommand(0, 1);
        assertEquals("http://p.io", shadowOf(app).getNextStartedActivity().getDataString());
        Robolectric.buildService(MyPusheListener.class, new Intent()
                .putExtra("json", "{\"message\":{\"title\":\"hi\"}}")).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void jobManager() {
        // getJobManager must hand back the same non-null instance on every call.
        JobManager jm = JobManagerHolder.getJobManager();
        assertNotNull(jm);
        assertSame(jm, JobManagerHolder.getJobManager());
    }

    @Test // rule: markNewAndSort sorts newest first, marks new, prunes and saves gone entries
    public void markNewAndSort() throws Exception {
        File a = video("d/a.mp4", 1000), b = video("d/b.mp4", 1000), c = video("d/c.mp4", 1000);
        // a and c get fixed times 3000 seconds apart (1000000000000 and 1003000000000 ms); b keeps
        // its creation time, and the expected order b, c, a shows it is the newest.
        a.setLastModified(1000000000000L);
        c.setLastModified(1003000000000L);
        PlayerPreferences.addNewVideo(b.getAbsolutePath());
        // gone.mp4 is recorded as new but never created, so markNewAndSort has to drop it from the
        // saved list.
        PlayerPreferences.addNewVideo(new File(root, "gone.mp4").getAbsolutePath());
        ConcurrentHashMap<String, ArrayList<FileModel>> map = new ConcurrentHashMap<>();
        map.put("d", new ArrayList<>(Arrays.asList(new FileModel(a), new FileModel(b), new FileModel(c))));
        List<String> got = new ArrayList<>();
        for (FileModel m : PlayerPreferences.markNewAndSort(map).get("d")) got.add(m + " " + m.isNew);
        assertEquals(Arrays.asList("b.mp4 true", "c.mp4 false", "a.mp4 false"), got);
        set(PlayerPreferences.class, null, "newVideos", null);
        assertEquals(Arrays.asList(b.getAbsolutePath()), PlayerPreferences.getNewVideos());
    }

    @Test // rule: nothing found shows the empty layout
    public void emptyStorage() throws Exception {
        assertEquals(View.VISIBLE, startMain().findViewById(R.id.empty_layout).getVisibility());
    }

    @Test // rule: no crash log without write permission
    public void crashLogNeedsPermission() {
        // grantStorage is not called here, so no log file may be written.
        crash();
        assertFalse(crashFile().exists());
    }
}
