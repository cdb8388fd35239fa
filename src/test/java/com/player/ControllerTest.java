/*
 * Drives VideoPlayerActivity through its on-screen controls. play builds the activity for a video
 * with a start position and runs 500 ms of looper time. After that, cv, the parent of the lock
 * layout, takes the synthetic touches sent by tap, drag and the pinch loop. Looper time moves
 * forward with idleFor, so timed behaviour such as controls hiding happens without real waiting. t
 * carries the event time, so each MotionEvent comes 20 ms after the last, and small helpers read
 * views, icons, the player, the caption view and the audio manager for the assertions.
 */
package com.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.player.activities.VideoPlayerActivity;
import com.player.storage.PlayerPreferences;
import com.player.ui.CaptionsView;
import com.player.ui.MyVideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import tcking.github.com.giraffeplayer2.GiraffePlayer;
import tcking.github.com.giraffeplayer2.PlayerManager;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;

public class ControllerTest extends AppTest {
    /**
     * The player activity from the latest play call; v, tx, on, click and icon all look views up
     * in it.
     */
    VideoPlayerActivity a;
    /**
     * The view that touches are sent to, taken in play as the parent of lock_layout.
     */
    View cv;
    /**
     * Event time in uptime milliseconds; tap and drag reset it, and ev adds 20 per event.
     */
    long t;

    /**
     * The preference flag is written before the activity is built, so its creation reads it. The
     * intent carries the path, the parent folder and the start position in milliseconds.
     */
    void play(File f, int start) {
        PlayerPreferences.getPrefs().edit().putBoolean("first_time_play", true).apply();
        a = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class)
                .putExtra("file_path", f.getAbsolutePath()).putExtra("parent", f.getParent()).putExtra("start_position", start)).setup().get();
        // 500 ms of looper time covers the 10 ms preparation delay that video registers.
        idle(500);
        cv = (View) v(R.id.lock_layout).getParent();
    }

    void idle(int ms) {
        // idleFor moves the looper clock forward and runs each message due within that span, so
        // delayed hides and seeks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    GiraffePlayer p() {
        // The player behind the video view; tests compare its position and playing state with the
        // controls.
        return ((MyVideoView) v(R.id.video_view)).getPlayer();
    }

    CaptionsView sub() {
        // The caption view that the subtitle tests read text, gap, size and colour from.
        return ((MyVideoView) v(R.id.video_view)).getSubView();
    }

    <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    String tx(int id) {
        // Trims the text, so padding spaces in labels do not affect comparisons.
        return ((TextView) v(id)).getText().toString().trim();
    }

    boolean on(int id) {
        return v(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        v(id).performClick();
    }

    int icon(int id) {
        // Compares icons by the resource id the drawable was created from, not by pixels.
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    File file(String name, String text) throws Exception {
        // Writes the text in the platform default charset and returns the file; parent folders are
        // created first.
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes()).toFile();
    }

    void ev(View to, int action, float x, float y) {
        // Arguments are evaluated left to right, so the down time is the old t and the event time
        // is t plus 20. Action codes are raw: 0 down, 1 up, 2 move.
        to.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, action, x, y, 0));
    }

    void tap() {
        // A down and an up at the same point 20 ms apart, then the looper runs messages already
        // due without moving time.
        t = SystemClock.uptimeMillis();
        ev(cv, 0, 160, 235);
        ev(cv, 1, 160, 235);
        idle(0);
    }

    /**
     * Down, a move to the midpoint, then the final move and up; drag(80, 300, 80, 206) puts the
     * middle move at (80, 253).
     */
    void drag(float x0, float y0, float x1, float y1) {
        t = SystemClock.uptimeMillis();
        ev(cv, 0, x0, y0);
        ev(cv, 2, (x0 + x1) / 2, (y0 + y1) / 2);
        idle(0); // the app's messages run between the events, as on a device
        ev(cv, 2, x1, y1);
        ev(cv, 1, x1, y1);
    }

    void menu(int item) {
        click(R.id.app_video_settings);
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the menu item, as a tap on that entry
        // would.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(item));
    }

    /**
     * The drag is centred on x 160, so slide(60000, 240) drags from 40 to 280. The label is read
     * while the fast-forward box shows, then 600 ms lets the seek land and the box hide; an empty
     * string means the box never showed.
     */
    String slide(int from, float dx) {
        p().seekTo(from);
        idle(100);
        drag(160 - dx / 2, 235, 160 + dx / 2, 235);
        String s = on(R.id.app_video_fastForward_box) ? tx(R.id.app_video_fastForward) : "";
        idle(600);
        return s;
    }

    String cue(int ms) {
        // 400 ms of looper time after the seek lets the caption view choose the cue for the new
        // position.
        p().seekTo(ms);
        idle(400);
        return sub().getText().toString().trim();
    }

    AudioManager audio() {
        return (AudioManager) app.getSystemService(Activity.AUDIO_SERVICE);
    }

    // Tap shows/hides the controls; play/pause and its icon; time labels; the seek bar; lock/unlock
    @Test
    public void tapPlayPauseTimesSeekBarAndLock() throws Exception {
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 01:02:05; the 65,000 ms start shows as 01:05,
        // without hours.
        play(video("v/a.mp4", 3725000), 65000);
        assertEquals("01:02:05", tx(R.id.app_video_endTime));
        assertEquals("01:05", tx(R.id.app_video_currentTime));
        // Three seconds with no touch hide the bottom bar.
        idle(3000);
        assertFalse(on(R.id.app_video_bottom_box));
        tap();
        assertTrue(on(R.id.app_video_bottom_box) && on(R.id.app_video_top_box));
        assertEquals("a.mp4", tx(R.id.app_video_title));
        idle(400);
        tap();
        assertFalse(on(R.id.app_video_bottom_box) || on(R.id.app_video_top_box));
        tap();
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.pause_icon, icon(R.id.app_video_play));
        click(R.id.app_video_play);
        idle(300);
        assertFalse(p().isPlaying());
        assertEquals(R.drawable.play_icon, icon(R.id.app_video_play));
        View bar = v(R.id.app_video_seekBar);
        t = SystemClock.uptimeMillis();
        // A tap a quarter of the way along the seek bar; the expected 819,500 ms is 13 min 39.5 s,
        // shown as 13:39.
        ev(bar, 0, bar.getWidth() / 4f, 5);
        ev(bar, 1, bar.getWidth() / 4f, 5);
        idle(100);
        assertEquals(819500, p().getCurrentPosition());
        assertEquals("13:39", tx(R.id.app_video_currentTime));
        click(R.id.app_video_play);
        assertTrue(p().isPlaying());
        assertEquals(R.drawable.pause_icon, icon(R.id.app_video_play));
        // Locking hides both bars and shows only the unlock control.
        click(R.id.app_video_lock);
        assertTrue(on(R.id.lock_layout) && on(R.id.app_video_unlock));
        assertFalse(on(R.id.app_video_bottom_box) || on(R.id.app_video_top_box));
        click(R.id.app_video_unlock);
        assertFalse(on(R.id.lock_layout) || on(R.id.app_video_unlock));
        assertTrue(on(R.id.app_video_bottom_box) && on(R.id.app_video_top_box));
        // Pressing the seek bar mutes the music stream while the finger is down.
        ev(bar, 0, bar.getWidth() / 2f, 5);
        assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
        set(PlayerManager.class, PlayerManager.getInstance(), "currentPlayer", null); // another player took over
        // The release still unmutes, even though PlayerManager no longer reports this player as
        // current.
        ev(bar, 1, bar.getWidth() / 2f, 5);
        assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
    }

    // Replay after completion plays from 0; finish closes the screen
    @Test
    public void replayAfterCompletionAndFinish() throws Exception {
        // A 2 s video played for 2 s of looper time reaches completion and shows the replay layer.
        play(video("v/a.mp4", 2000), 0);
        idle(2000);
        assertTrue(on(R.id.app_video_replay));
        assertFalse(on(R.id.app_video_bottom_box));
        click(R.id.app_video_replay_icon);
        idle(100);
        assertTrue(p().isPlaying());
        // After replay the position is back near the start, under 500 ms.
        assertTrue(p().getCurrentPosition() < 500);
        assertFalse(on(R.id.app_video_replay));
        click(R.id.app_video_finish); // the first press leaves full window (GiraffePlayer.onBackPressed)
        click(R.id.app_video_finish);
        assertTrue(a.isFinishing());
    }

    // The live label for a zero duration; the error text for an unplayable file
    @Test
    public void liveLabelAndUnplayableFile() throws Exception {
        // No file is written; only the shadow player knows this path.
        File f = new File(root, "live.ts");
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(0, 10);
        // With the default events cleared and one info event scheduled an hour in, the player
        // keeps a zero duration and has no other events.
        live.events.clear();
        live.scheduleInfoAtOffset(3600000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), live);
        play(f, 0);
        // A zero duration shows the live label instead of an end time and disables the seek bar.
        assertEquals(a.getString(R.string.giraffe_player_live), tx(R.id.app_video_endTime));
        assertFalse(v(R.id.app_video_seekBar).isEnabled());
        // bad.mp4 is neither written nor registered with the shadow player, so it cannot play and
        // the status text shows the problem message.
        play(new File(root, "bad.mp4"), 0);
        assertTrue(on(R.id.app_video_status));
        assertEquals(a.getString(R.string.small_problem), tx(R.id.app_video_status));
    }

    // Vertical drags set the brightness (left half) and the volume (right half); a horizontal drag seeks; a pinch zooms
    @Test
    public void dragsSetBrightnessVolumeSeekAndPinchZooms() throws Exception {
        play(video("v/a.mp4", 600000), 0);
        // A 94 px upward drag in the left half.
        drag(80, 300, 80, 206);
        assertTrue(on(R.id.app_video_brightness_box));
        assertEquals("70%", tx(R.id.app_video_brightness));
        assertEquals(0.7f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        // From volume 5 out of a maximum of 15, the 188 px upward drag in the right half ends at
        // 11, and 11 / 15 shows as 73%.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        drag(240, 300, 240, 112);
        assertTrue(on(R.id.app_video_volume_box));
        assertEquals("73%", tx(R.id.app_video_volume));
        assertEquals(11, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.app_video_play);
        // p0 is read after pausing, so the position does not move on its own.
        int p0 = p().getCurrentPosition();
        // A 160 px drag to the right asks for +50 s; in dragSeekBounds a 240 px drag gets +75 s,
        // the same 50 s per 160 px.
        drag(40, 235, 200, 235);
        assertTrue(on(R.id.app_video_fastForward_box));
        assertEquals("+50s", tx(R.id.app_video_fastForward));
        assertEquals("00:50/10:00", tx(R.id.app_video_fastForward_target) + tx(R.id.app_video_fastForward_all));
        idle(600);
        // The seek lands only once the 600 ms have passed, exactly 50 s past p0.
        assertEquals(p0 + 50000, p().getCurrentPosition());
        assertFalse(on(R.id.app_video_fastForward_box));
        t = SystemClock.uptimeMillis();
        PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
        // The second pointer gets id 1; the first keeps the default id 0.
        pp[1].id = 1;
        for (int i = 0; i < 6; i++) {
            PointerCoords c0 = new PointerCoords(), c1 = new PointerCoords();
            c0.x = 100 - i * 15; c0.y = 150 - i * 20; c1.x = 220 + i * 15; c1.y = 320 + i * 20;
            // Event 0 is a one-pointer down, event 1 a pointer-down for index 1 (action 5 with the
            // index shifted by 8 bits), and the rest are moves of both pointers. Each step moves
            // both points outward, 15 px across and 20 px down or up.
            int act = i == 0 ? 0 : i == 1 ? 5 | 1 << 8 : 2;
            cv.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, act, i == 0 ? 1 : 2, pp, new PointerCoords[]{c0, c1}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle(0);
        assertTrue(on(R.id.zoom_tv));
        assertEquals("101%", tx(R.id.zoom_tv));
        assertEquals(323, p().getCurrentDisplay().getLayoutParams().width);
    }

    // Rule: a drag seek jumps at most 100 s and the time left, stops at 0 going back, and shows nothing under 1 s
    @Test
    public void dragSeekBounds() throws Exception {
        play(video("v/a.mp4", 600000), 0);
        click(R.id.app_video_play);
        // From 60 s, a 240 px drag shows +75 s and lands at 135 s.
        assertEquals("+75s", slide(60000, 240));
        assertEquals(135000, p().getCurrentPosition());
        // From 560 s, 40 s before the end, a 160 px drag shows +20 s and lands at 580 s.
        assertEquals("+20s", slide(560000, 160));
        assertEquals(580000, p().getCurrentPosition());
        // From 20 s, a 160 px drag to the left shows -20 s and stops at 0.
        assertEquals("-20s", slide(20000, -160));
        assertEquals(0, p().getCurrentPosition());
        // Only 500 ms remain, under one second, so no label shows.
        assertEquals("", slide(599500, 160));
    }

    // Rule: the volume stays within 0..max, and 0 shows "off" with the off icon
    @Test
    public void volumeClamps() throws Exception {
        play(video("v/a.mp4", 600000), 0);
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        // A 470 px upward drag starting from 11 goes past the range and stops at the maximum of
        // 15.
        drag(240, 470, 240, 0);
        assertEquals(15, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", tx(R.id.app_video_volume));
        assertEquals(R.drawable.ic_volume_up_white_36dp, icon(R.id.app_video_volume_icon));
        // Dragging back down the same distance stops at 0, which shows "off".
        drag(240, 0, 240, 470);
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("off", tx(R.id.app_video_volume));
        assertEquals(R.drawable.ic_volume_off_white_36dp, icon(R.id.app_video_volume_icon));
    }

    // Rule: brightness starts from the window's value (at least 0.01) and stays within 0.01..1
    @Test
    public void brightnessClamps() throws Exception {
        play(video("v/a.mp4", 600000), 0);
        // A 470 px upward drag clamps the brightness at 1.0.
        drag(80, 470, 80, 0);
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("100%", tx(R.id.app_video_brightness));
        // The same drag downward stops at 0.01, shown as 1%.
        drag(80, 0, 80, 470);
        assertEquals(0.01f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("1%", tx(R.id.app_video_brightness));
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        // A window value below the floor starts from 0.01 instead, so the 94 px upward drag ends
        // at 21%, 20 points above the floor.
        lp.screenBrightness = 0.005f;
        a.getWindow().setAttributes(lp);
        drag(80, 300, 80, 206);
        assertEquals("21%", tx(R.id.app_video_brightness));
    }

    // The .srt beside the video shows in time; the picker loads another; the menu's panel shifts the gap, sizes and colours the text
    @Test
    public void subtitlesShowPickShiftSizeAndColour() throws Exception {
        // The .srt sits beside the video with the same base name before play; its one cue runs
        // from 1 s to 2 s.
        file("v/m.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        play(video("v/m.mp4", 600000), 0);
        // At 0 ms, before the cue starts, the caption is empty; one second of looper time reaches
        // it.
        assertEquals("", sub().getText().toString());
        idle(1000);
        assertEquals("Hello", sub().getText().toString().trim());
        click(R.id.subtitle_btn);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The picker's request code; the intent checked is the one held in EXTRA_INTENT of the
        // started intent.
        assertEquals(8894, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) r.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File o = file("o.srt", "1\n00:00:00,000 --> 00:10:00,000\nOther\n");
        // The result returns a file Uri for the chosen .srt, whose one cue spans the first ten
        // minutes, so it shows at once.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(o)));
        idle(300);
        assertEquals("Other", sub().getText().toString().trim());
        menu(R.id.menu_subtitle);
        assertTrue(on(R.id.sub_gap_ctrl_layout));
        // Each press moves the gap by one second, shown as "1s" and then "-1s".
        click(R.id.sub_gap_right);
        assertEquals("1s", tx(R.id.sub_gap_text));
        assertEquals(1, sub().getGap());
        click(R.id.sub_gap_left);
        click(R.id.sub_gap_left);
        assertEquals("-1s", tx(R.id.sub_gap_text));
        assertEquals(-1, sub().getGap());
        // The size is kept in preferences under sub_ts: one press up gives 18, one press down
        // gives 17, also shown in the et field.
        click(R.id.ts_increase);
        assertEquals(18, PlayerPreferences.getPrefs().getInt("sub_ts", 0));
        assertEquals(18f, sub().getTextSize(), 0.01f);
        click(R.id.ts_decrease);
        assertEquals("17", tx(R.id.et));
        assertEquals(17f, sub().getTextSize(), 0.01f);
        View cp = v(R.id.color_picker);
        t = SystemClock.uptimeMillis();
        // A touch at the picker's right edge, halfway down, picks red.
        ev(cp, 0, cp.getWidth(), cp.getHeight() / 2f);
        ev(cp, 1, cp.getWidth(), cp.getHeight() / 2f);
        assertEquals(Color.RED, sub().getCurrentTextColor());
    }

    // Rule: SRT parsing and timing: the later-started unfinished cue wins, a bad time line is dropped, multi-line text, a gap shows cues earlier
    @Test
    public void srtParsingAndTiming() throws Exception {
        play(video("v/a.mp4", 600000), 0);
        click(R.id.app_video_play);
        // Four cues: a from 1 to 3 s, b from 2 to 2.5 s, one whose time line uses "->", and a
        // two-line cue from 6 to 7 s.
        sub().setCaptionsSource(file("x.srt", "1\n00:00:01,000 --> 00:00:03,000\na\n\n2\n00:00:02,000 --> 00:00:02,500\nb\n\n"
                + "3\n00:00:04,000 -> 00:00:05,000\nbad\n\n4\n00:00:06,000 --> 00:00:07,000\nline1\nline2\n"), CaptionsView.CMime.SUBRIP);
        // At 2.2 s both a and b are running; b started later, so it shows.
        assertEquals("b", cue(2200));
        // At 2.7 s b has ended and a shows again; at 3.5 s no cue runs.
        assertEquals("a", cue(2700));
        assertEquals("", cue(3500));
        // At 4.5 s the cue with the bad time line would run, but it was dropped.
        assertEquals("", cue(4500));
        assertEquals("line1\nline2", cue(6500));
        sub().setGap(1);
        // A gap of 1 s shows cues one second early: a, which starts at 1 s, already shows at 0.5
        // s.
        assertEquals("a", cue(500));
    }

    // The menu's speed panel changes the playback speed by 0.2 and shows it
    @Test
    public void speedPanel() throws Exception {
        play(video("v/a.mp4", 600000), 0);
        menu(R.id.menu_speed);
        assertTrue(on(R.id.speed_layout));
        // The platform MediaPlayer inside the AndroidMediaPlayer wrapper, whose playback params
        // carry the speed.
        MediaPlayer mp = ((AndroidMediaPlayer) p().getMediaPlayer()).getInternalMediaPlayer();
        // One press raises the speed from 1.0 to 1.2, and playback keeps going.
        click(R.id.speed_layout_increase);
        assertEquals("1.2x", tx(R.id.speed_tv));
        assertEquals(1.2f, mp.getPlaybackParams().getSpeed(), 0.001f);
        assertTrue(mp.isPlaying());
        // Pausing first shows that a speed change does not restart playback.
        click(R.id.app_video_play);
        click(R.id.speed_layout_decrease);
        assertEquals("1.0x", tx(R.id.speed_tv));
        assertEquals(1f, mp.getPlaybackParams().getSpeed(), 0.001f);
        assertFalse(mp.isPlaying());
        // Four presses reach 0.2, and the other two leave it there.
        for (int i = 0; i < 6; i++) click(R.id.speed_layout_decrease);
        assertEquals(0.2f, mp.getPlaybackParams().getSpeed(), 0.001f);
        assertEquals("0.2x", tx(R.id.speed_tv));
    }
}
