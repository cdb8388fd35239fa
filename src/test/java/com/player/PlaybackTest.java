/*
 * Exercises video playback under Robolectric: the per-folder list, the resume and help dialogs,
 * the player's seek, subtitles and saved position, the settings menu, and next/previous
 * navigation. Each test creates files with video, then advances the main looper's clock with idle,
 * so the player and any posted work move forward in simulated milliseconds. play sets up
 * VideoPlayerActivity and idles 500 ms, so playback is already running when assertions begin.
 * helpSeen stores the first_time_play flag so the help dialog is skipped; tests that play without
 * the dialog call it first. settings opens the player's settings popup and fires the listener for
 * one menu item.
 */
package com.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.pelmera.util.ImageLoader;
import com.player.activities.BaseActivity;
import com.player.activities.DecodersActivity;
import com.player.activities.MainActivity;
import com.player.activities.VideoPlayerActivity;
import com.player.activities.VideosListActivity;
import com.player.dialogs.HelpDialog;
import com.player.storage.PlayerPreferences;
import com.player.ui.MyMediaController;
import com.player.ui.MyVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import tcking.github.com.giraffeplayer2.GiraffePlayer;

public class PlaybackTest extends AppTest {
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String row(View v) {
        // Renders a video row as "name duration size srtShown newShown", for example "a.mp4 00:05
        // 2 KB true false" for a five-second file with a sibling .srt.
        return text(v, R.id.name_tv) + " " + text(v, R.id.duration_tv) + " " + text(v, R.id.size_tv) + " "
                + v.findViewById(R.id.srt_tv).isShown() + " " + v.findViewById(R.id.new_tv).isShown();
    }

    static MyVideoView view(Activity a) {
        return a.findViewById(R.id.video_view);
    }

    static String path(Activity a) {
        return view(a).getVideoInfo().getUri().getPath();
    }

    static void idle(int ms) {
        // idleFor advances the looper's simulated clock and runs everything that falls due, so a
        // playing video moves forward by about ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void helpSeen() {
        PlayerPreferences.getPrefs().edit().putBoolean("first_time_play", true).commit();
    }

    Intent extras(File f, String parent, int pos) {
        return new Intent(app, VideoPlayerActivity.class).putExtra("file_path", f.getAbsolutePath())
                .putExtra("parent", parent).putExtra("start_position", pos);
    }

    VideoPlayerActivity play(Intent i) {
        VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
        idle(500);
        return a;
    }

    void settings(Activity a, int item) {
        a.findViewById(R.id.app_video_settings).performClick();
        // The click builds the popup; the latest one is taken and its listener is invoked directly
        // with the menu item, as a tap would do.
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(item));
    }

    // Folder screen
    @Test
    public void folderScreenShowsSortedRowsAndPlaysTappedOne() throws Exception {
        File a = video("Movies/a.mp4", 5000), b = video("Movies/b.mp4", 65000);
        // b gets the later modified time; the durations of 5000 and 65000 ms render as 00:05 and
        // 01:05.
        a.setLastModified(1000000);
        b.setLastModified(2000000);
        // A one-byte a.srt is enough for a's row to show the subtitle marker.
        Files.write(new File(root, "Movies/a.srt").toPath(), new byte[1]);
        String pa = a.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(pa, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(pa, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // The thumbnail frame is registered at 2500000 µs, half of a's five seconds, alongside the
        // size metadata the retriever reports.
        ShadowMediaMetadataRetriever.addFrame(pa, 2500000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        PlayerPreferences.addNewVideo(b.getAbsolutePath());
        RecyclerView folders = startMain().findViewById(R.id.lv);
        // The click waits until every video in a's folder has a duration, so the list it opens can
        // show them.
        until(() -> MainActivity.videosByFolder.get(a.getParent()).stream().allMatch(m -> m.getDuration() != null));
        folders.getChildAt(0).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(VideosListActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<VideosListActivity> c = Robolectric.buildActivity(VideosListActivity.class, i).create();
        // The list is only created here; waiting for a's cached thumbnail before start and resume
        // lets the row bind its image.
        until(() -> ImageLoader.getCachedDrawable(app, a) != null);
        VideosListActivity list = c.start().resume().visible().get();
        RecyclerView lv = list.findViewById(R.id.lv);
        until(() -> lv.getChildCount() == 2);
        assertEquals("Movies", text(list.getWindow().getDecorView(), R.id.base_name));
        View r = lv.getChildAt(0), s = lv.getChildAt(1);
        assertEquals("a.mp4 00:05 2 KB true false", row(r));
        assertEquals("b.mp4 01:05 2 KB false true", row(s));
        until(() -> ((ImageView) r.findViewById(R.id.iv)).getDrawable() instanceof BitmapDrawable);
        r.performClick();
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(pa, i.getStringExtra("file_path"));
        // The player receives the tapped file and its folder as the parent extra.
        assertEquals(a.getParent(), i.getStringExtra("parent"));
    }

    // Resume
    @Test
    public void savedPositionOffersContinueOrRestart() throws Exception {
        File a = video("Movies/a.mp4", 60000);
        helpSeen();
        // With 30000 ms saved, launching a must ask first instead of starting the player directly.
        PlayerPreferences.savePosition(a, 30000);
        // A plain activity is in the foreground, and the resume dialog is expected in its fragment
        // manager.
        BaseActivity top = Robolectric.buildActivity(BaseActivity.class).setup().get();
        for (int button : new int[]{R.id.continue_btn, R.id.restart_btn}) {
            VideoPlayerActivity.launch(a.getAbsolutePath(), a.getParent());
            idle(0);
            assertNull(shadowOf(app).getNextStartedActivity());
            View d = top.getSupportFragmentManager().findFragmentByTag("ResumeDialog").getView();
            assertEquals("a.mp4", text(d, R.id.name_tv));
            d.findViewById(button).performClick();
            VideoPlayerActivity p = startNext(VideoPlayerActivity.class);
            idle(500);
            int pos = view(p).getPlayer().getCurrentPosition();
            // Continue must resume at the saved 30000 ms and restart at 0; after 500 ms of idling,
            // the position lies within one second of that start.
            int from = button == R.id.continue_btn ? 30000 : 0;
            assertTrue(pos + "", pos >= from && pos < from + 1000);
            assertEquals(a.getParent(), p.getIntent().getStringExtra("parent"));
            // The player is finished before the next round, so each button starts from a fresh
            // launch.
            p.finish();
        }
    }

    // First-play help
    @Test
    public void firstPlayShowsHelpThenPlays() throws Exception {
        File a = video("Movies/a.mp4", 60000);
        VideoPlayerActivity p = play(extras(a, null, 0));
        HelpDialog help = (HelpDialog) p.getSupportFragmentManager().findFragmentByTag("HelpDialog");
        // The help dialog spans the full display width, and no player exists while it is showing.
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, help.getDialog().getWindow().getAttributes().width);
        assertNull(view(p).getPlayer());
        // The flag is already stored once the help appears, so later plays skip it.
        assertTrue(PlayerPreferences.getPrefs().getBoolean("first_time_play", false));
        help.getView().findViewById(R.id.ok_btn).performClick();
        idle(500);
        assertNull(p.getSupportFragmentManager().findFragmentByTag("HelpDialog"));
        // Dismissing with OK starts playback of the requested file.
        assertTrue(view(p).getPlayer().isPlaying());
        assertEquals(a.getAbsolutePath(), path(p));
    }

    // Playback
    @Test
    public void playsSeeksShowsSubtitlesAndSavesPosition() throws Exception {
        File a = video("Movies/a.mp4", 10000), b = video("Movies/b.mp4", 10000);
        Files.write(new File(root, "Movies/a.srt").toPath(), "1\n00:00:03,000 --> 00:00:04,000\nHi there\n\n".getBytes());
        helpSeen();
        PlayerPreferences.addNewVideo(a.getAbsolutePath());
        // Starts at 2000 ms inside a folder; after 500 ms of idle the position is in [2000, 3000),
        // so the 3–4 s cue is not yet due.
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, extras(a, a.getParent(), 2000)).setup();
        idle(500);
        MyVideoView v = view(c.get());
        GiraffePlayer pl = v.getPlayer();
        assertTrue(pl.isPlaying());
        assertTrue(pl.getCurrentPosition() + "", pl.getCurrentPosition() >= 2000 && pl.getCurrentPosition() < 3000);
        assertEquals(GiraffePlayer.DISPLAY_FULL_WINDOW, pl.getDisplayModel());
        // Playing a removes it from the new list.
        assertFalse(PlayerPreferences.getNewVideos().contains(a.getAbsolutePath()));
        assertEquals("", v.getSubView().getText().toString());
        // One more second moves playback to about 3500 ms, inside the cue from 00:03,000 to
        // 00:04,000.
        idle(1000);
        assertEquals("Hi there", v.getSubView().getText().toString().trim());
        // Pausing stores the exact current position, which is past 3000 ms.
        c.pause();
        assertTrue(pl.getCurrentPosition() > 3000);
        assertEquals(pl.getCurrentPosition(), PlayerPreferences.getPosition(a));
        c.resume();
        // 8000 ms more runs past the 10000 ms end, and a finished video is saved at 0.
        idle(8000);
        c.pause();
        assertEquals(0, PlayerPreferences.getPosition(a));
        // A plain ACTION_VIEW file URI with no extras also plays.
        VideoPlayerActivity p = play(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)));
        assertEquals(b.getAbsolutePath(), path(p));
        assertTrue(view(p).getPlayer().isPlaying());
        Files.write(new File(root, "Movies/clip.srt").toPath(), "1\n00:00:00,000 --> 00:00:09,000\nNo dot\n".getBytes());
        // The video file has no extension; its subtitles are in clip.srt, whose only cue lacks the
        // trailing blank line, and they still show from the start.
        MyVideoView clip = view(play(extras(video("Movies/clip", 10000), null, 0)));
        assertTrue(clip.getPlayer().isPlaying());
        assertEquals("No dot", clip.getSubView().getText().toString());
        // A content URI with no provider behind it makes the player finish during create.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://none/1"))).create().get().isFinishing());
    }

    // a, b, c in one folder, scanned, newest first; the help was seen
    private File[] scannedFolderOfThree() throws Exception {
        File[] abc = {video("Movies/a.mp4", 9000), video("Movies/b.mp4", 9000), video("Movies/c.mp4", 9000)};
        // Modified times of 3000000, 2000000 and 1000000 ms make a the newest and c the oldest, so
        // the folder order is a, b, c; startMain runs the scan that records this order.
        for (int i = 0; i < 3; i++) abc[i].setLastModified(3000000 - i * 1000000);
        startMain();
        helpSeen();
        return abc;
    }

    // Open a file
    @Test
    public void openItemPicksVideoThatReplacesCurrentOne() throws Exception {
        File[] abc = scannedFolderOfThree();
        File a = abc[0], b = abc[1], c = abc[2];
        VideoPlayerActivity p = play(extras(a, a.getParent(), 4000));
        settings(p, R.id.menu_open);
        ShadowActivity.IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("video/*", r.intent.getType());
        assertEquals(MyMediaController.PICK_REQUEST, r.requestCode);
        // Returning b from the picker replaces a: b plays from near 0, not from a's start position
        // of 4000 ms.
        shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(b)));
        idle(500);
        assertEquals(b.getAbsolutePath(), path(p));
        int pos = view(p).getPlayer().getCurrentPosition();
        assertTrue(pos + "", view(p).getPlayer().isPlaying() && pos < 1000);
        // After a pick, next and previous both leave b playing.
        for (int id : new int[]{R.id.app_video_next, R.id.app_video_previous}) {
            p.findViewById(id).performClick();
            assertEquals(b.getAbsolutePath(), path(p));
        }
    }

    // Decoders screen
    @Test
    public void decodersItemOpensDecodersScreen() throws Exception {
        helpSeen();
        VideoPlayerActivity p = play(extras(video("Movies/a.mp4", 9000), null, 0));
        settings(p, R.id.menu_decoders);
        // The decoders screen opens from the menu with its action bar hidden.
        assertFalse(startNext(DecodersActivity.class).getSupportActionBar().isShowing());
    }

    // Rule: next/previous step through the folder from 0 and stop at its ends
    @Test
    public void nextAndPreviousStepThroughFolder() throws Exception {
        File[] abc = scannedFolderOfThree();
        File a = abc[0], b = abc[1], c = abc[2];
        // c is last in folder order, so next on c stays on c; three previous steps reach b, then
        // a, then stay on a; the final next returns to b.
        VideoPlayerActivity p = play(extras(c, c.getParent(), 0));
        StringBuilder titles = new StringBuilder();
        for (int id : new int[]{R.id.app_video_next, R.id.app_video_previous, R.id.app_video_previous,
                R.id.app_video_previous, R.id.app_video_next}) {
            p.findViewById(id).performClick();
            // Each step appends the shown title and the playing file's name, so both must agree at
            // every step.
            titles.append(text(p.getWindow().getDecorView(), R.id.app_video_title)).append(new File(path(p)).getName()).append(' ');
        }
        assertEquals("c.mp4c.mp4 b.mp4b.mp4 a.mp4a.mp4 a.mp4a.mp4 b.mp4b.mp4 ", titles.toString());
        for (int id : new int[]{R.id.app_video_next, R.id.app_video_previous}) {
            // Whichever direction is taken from b at 4000 ms, the new video must start near 0
            // rather than keep that position.
            VideoPlayerActivity q = play(extras(b, b.getParent(), 4000));
            q.findViewById(id).performClick();
            idle(500);
            assertTrue(view(q).getPlayer().getCurrentPosition() < 1000);
        }
    }
}
