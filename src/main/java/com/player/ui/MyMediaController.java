/*
 * Drives the on-screen controls of a video player: the seek bar, play and pause, the top and
 * bottom bars, a lock overlay, a settings popup with subtitle and speed panels, and touch gestures
 * for seeking, volume, brightness and pinch zoom. Player callbacks such as onPreparing, onInfo,
 * onError and onCompletion go through statusChange, which switches the loading, error and replay
 * views. A handler loop refreshes the UI: show() posts MESSAGE_SHOW_PROGRESS, handleMessage
 * re-posts it every 300 ms while the bars are visible and no drag is active, and a delayed
 * MESSAGE_FADE_OUT hides the bars. The slide methods keep gesture baselines in fields that
 * endGesture resets when the finger lifts. The host activity must pass activity results to
 * handleActivityResult for a picked subtitle to be applied.
 */
package com.player.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.madrapps.pikolo.HSLColorPicker;
import com.player.activities.DecodersActivity;
import com.player.storage.PlayerPreferences;
import com.pelmera.util.ContentPicker;
import com.pelmera.utils.FileUtils;
import com.pelmera.utils.StringResourceCache;

import java.io.File;

import tcking.github.com.giraffeplayer2.BaseMediaController;
import tcking.github.com.giraffeplayer2.GiraffePlayer;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;

/**
 * Relies on fields and message codes it does not declare (videoView, handler, audioManager,
 * context, defaultTimeout, MESSAGE_SHOW_PROGRESS and others), so they come from
 * BaseMediaController.
 */
public class MyMediaController extends BaseMediaController
{
    /**
     * Both zoom codes share the handler with the inherited message codes in one switch in
     * handleMessage, so their values must not clash with those codes.
     */
    private static final int MESSAGE_FADE_ZOOM = 7;
    private static final int MESSAGE_SHOW_ZOOM = 6;
    /**
     * handleActivityResult returns false for this code, so the host handles the result of the
     * video picker opened from the settings menu.
     */
    public static final int PICK_REQUEST = 4123;
    /**
     * The subtitle button's chooser is started with this code, and handleActivityResult matches on
     * it.
     */
    private static final int SUBTITLE_REQUEST = 8894;
    /**
     * These statuses belong to this controller and are separate from the GiraffePlayer STATE_
     * constants; statusChange stores them and switches views for each one.
     */
    private static final int STATUS_ERROR = -1;
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_PLAYING = 2;
    private static final int STATUS_PAUSE = 3;
    private static final int STATUS_COMPLETED = 4;
    /**
     * The bar runs from 0 to 1000 (set in initView), so progress is in thousandths of the
     * duration. Example: a 200000 ms video at progress 250 gives 50000 ms, shown as "00:50".
     */
    protected final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Changes made by setProgress are not from the user; without this return, each refresh
            // would seek the player to where it already is.
            if (!fromUser)
            {
                return;
            }
            if (!videoView.isCurrentActivePlayer())
            {
                return;
            }
            $.id(R.id.app_video_status).gone();
            GiraffePlayer player = videoView.getPlayer();
            // The cast to long comes before the multiply. An int product of duration and progress
            // would overflow for videos longer than about 35.8 minutes, which is 2147483 ms times
            // 1000.
            long newPosition = (long) player.getDuration() * progress / 1000L;
            Log.i("oooo", player.getDuration() + "*" + progress + "/1000=" + newPosition);
            String time = generateTime(newPosition);
            // With instant seeking on (the default), every move of the thumb seeks. With it off,
            // only onStopTrackingTouch seeks.
            if (instantSeeking)
            {
                player.seekTo((int) newPosition);
            }
            $.id(R.id.app_video_currentTime).text(time);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            // isDragging stops setProgress from moving the thumb under the finger. The one-hour
            // timeout keeps the bars up during the drag, and removing MESSAGE_SHOW_PROGRESS halts
            // the refresh loop.
            isDragging = true;
            show(3600000);
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            //对seekbar的拖动进行优化
            if (instantSeeking)
            {
                // The many seeks of an instant drag would each play a burst of sound, so the music
                // stream stays muted until onStopTrackingTouch.
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Only the active player seeks, but every release unmutes and ends the drag.
            GiraffePlayer player = videoView.getPlayer();
            if (!instantSeeking && videoView.isCurrentActivePlayer())
            {
                long newPosition = (long) player.getDuration() * seekBar.getProgress() / 1000L;
                player.seekTo((int) newPosition);
            }
            show(defaultTimeout);
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            // Unmuting is unconditional, so a drag with instant seeking off also unmutes the music
            // stream.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isDragging = false;
            // The refresh loop restarts after one second instead of at once, so its first read
            // comes after the seek has had time to take effect.
            handler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
        }
    };
    /**
     * One listener serves the six buttons registered in initView and picks the action by view id.
     */
    protected final View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            GiraffePlayer player = videoView.getPlayer();
            if (v.getId() == R.id.app_video_fullscreen)
            {
                player.toggleFullScreen();
            }
            else if (v.getId() == R.id.app_video_play)
            {
                if (player.isPlaying())
                {
                    player.pause();
                }
                else
                {
                    player.start();
                }
            }
            else if (v.getId() == R.id.app_video_replay_icon)
            {
                // Replay restarts from 0 ms and then starts playback.
                player.seekTo(0);
                player.start();
            }
            else if (v.getId() == R.id.app_video_finish)
            {
                // When the player does not take the back action, the activity is finished instead;
                // the video view's context must be an Activity for this cast.
                if (!player.onBackPressed())
                {
                    ((Activity) videoView.getContext()).finish();
                }
            }
            else if (v.getId() == R.id.app_video_float_close)
            {
                // Closing the floating window stops playback before the display returns to the
                // normal model.
                player.stop();
                player.setDisplayModel(GiraffePlayer.DISPLAY_NORMAL);
            } else if(v.getId() == R.id.app_video_float_full){
                player.setDisplayModel(GiraffePlayer.DISPLAY_FULL_WINDOW);
            }
        }
    };
    protected SeekBar seekBar;
    /**
     * -1 means no seek is pending. onProgressSlide sets it, and MESSAGE_SEEK_NEW_POSITION seeks to
     * it and resets it.
     */
    protected long newPosition = -1;
    /**
     * -1 means the position at the start of the drag has not been read yet; endGesture sets it
     * back to -1.
     */
    protected long slideStartPosition = -1;
    protected boolean instantSeeking = true;
    /**
     * Like volume below, -1 means no baseline has been read for the current gesture; endGesture
     * resets both.
     */
    protected float brightness = -1;
    protected int volume = -1;
    /**
     * Read once, in a field initializer that runs after super(), so the inherited audioManager
     * must already be set by the base constructor.
     */
    protected final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; setProgress and the refresh loop
     * both check it.
     */
    protected boolean isDragging;
    private int status = STATUS_IDLE;
    /**
     * Kept in step by onDisplayModelChange. The touch listener and showBottomControl read it to
     * turn off gestures and the bottom bar in float mode.
     */
    private int displayModel = GiraffePlayer.DISPLAY_NORMAL;
    /**
     * Video scale relative to the screen size, changed by the pinch handler in steps of 0.005 and
     * held between 0.2 and 2.0.
     */
    private float zoom = 1.0f;
    private long lastScaleTouch;// Track last touch event to prevent zoom/drag collision events

    public MyMediaController(Context context)
    {
        super(context);
    }

    /**
     * Milliseconds are cut down to whole seconds. Hours appear only when nonzero: 3725000 ms gives
     * "01:02:05", and 125000 ms gives "02:05".
     */
    private String generateTime(long time)
    {
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The bottom box stands for all the controls. In float mode showBottomControl keeps it gone,
     * so this reports false there.
     */
    private boolean isShowing()
    {
        return $.id(R.id.app_video_bottom_box).view().getVisibility() == View.VISIBLE;
    }

    /**
     * Protected so a subclass can supply its own listener. initView passes the result to the
     * GestureDetector.
     */
    protected GestureDetector.OnGestureListener createGestureListener()
    {
        return new PlayerGestureListener();
    }

    /**
     * 亮度
     */
    private void onBrightnessSlide(float percent)
    {
        final Window window = ((Activity) context).getWindow();
        // The baseline is read once per gesture, and each scroll adds its percent to that baseline
        // rather than to the last value set.
        if (brightness < 0)
        {
            brightness = window.getAttributes().screenBrightness;
            // A value of zero or less, including the -1 a window reports when it follows the
            // system setting, starts from 0.5.
            if (brightness <= 0.00f)
            {
                brightness = 0.50f;
            }
            else if (brightness < 0.01f)
            {
                brightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        $.id(R.id.app_video_brightness_box).visible();
        WindowManager.LayoutParams lpa = window.getAttributes();
        // percent is the vertical drag from touch start over the view height, positive when moving
        // up. Example: baseline 0.5 plus 0.3 gives 0.8, shown as "80%".
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f)
        {
            lpa.screenBrightness = 1.0f;
        }
        else if (lpa.screenBrightness < 0.01f)
        {
            lpa.screenBrightness = 0.01f;
        }
        $.id(R.id.app_video_brightness).text(((int) (lpa.screenBrightness * 100)) + "%");
        window.setAttributes(lpa);

    }

    /**
     * percent is the horizontal drag from touch start over the view width, positive to the right.
     */
    private void onProgressSlide(float percent)
    {
        GiraffePlayer player = videoView.getPlayer();
        // The drag is measured from the position at gesture start, as brightness and volume are
        // from their baselines, so the seeks made during the drag do not compound.
        if (slideStartPosition < 0)
        {
            slideStartPosition = player.getCurrentPosition();
        }
        long position = slideStartPosition;
        long duration = player.getDuration();
        // A full-width drag covers at most 100 s, and less near the end. Example: at 60 s of a 120
        // s video, deltaMax is 60000, so percent 0.5 gives +30 s to 90 s. At 115 s, deltaMax is
        // only 5000, which also limits backward drags to 5 s.
        long deltaMax = Math.min(100 * 1000, duration - position);
        long delta = (long) (deltaMax * percent);
        newPosition = delta + position;
        if (newPosition > duration)
        {
            newPosition = duration;
        }
        else if (newPosition <= 0)
        {
            newPosition = 0;
            delta = -position;
        }
        // The cast applies to delta before the division, and the result is whole seconds rounded
        // toward zero. A move under one second neither shows the box nor seeks.
        int showDelta = (int) delta / 1000;
        if (showDelta != 0)
        {
            $.id(R.id.app_video_fastForward_box).visible();
            String text = showDelta > 0 ? ("+" + showDelta) : "" + showDelta;
            $.id(R.id.app_video_fastForward).text(text + "s");
            $.id(R.id.app_video_fastForward_target).text(generateTime(newPosition) + "/");
            $.id(R.id.app_video_fastForward_all).text(generateTime(duration));
            // Each scroll event with a whole-second change seeks at once. newPosition stays set,
            // so endGesture also posts a final seek to it.
            videoView.getPlayer().seekTo((int) newPosition);
        }
    }

    /**
     * percent is scaled by maxVolume and added to the volume read at gesture start. Example: max
     * 15, baseline 5, percent 0.4 gives index 11, shown as 73 percent.
     */
    private void onVolumeSlide(float percent)
    {
        if (volume == -1)
        {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0)
                volume = 0;
        }
        // Forced hide keeps the control bars down for the whole volume drag, since every scroll
        // event comes back here.
        hide(true);
        int index = (int) (percent * maxVolume) + volume;
        if (index > maxVolume)
        {
            index = maxVolume;
        }
        else if (index < 0)
        {
            index = 0;
        }
        // 变更声音
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int i = (int) (index * 1.0 / maxVolume * 100);
        String s = i + "%";
        // A level of 0 percent shows "off" with the muted icon rather than "0%".
        if (i == 0)
        {
            s = "off";
        }
        // 显示
        $.id(R.id.app_video_volume_icon).image(i == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        // Hiding the brightness box leaves only the volume box in the center.
        $.id(R.id.app_video_brightness_box).gone();
        $.id(R.id.app_video_volume_box).visible();
        $.id(R.id.app_video_volume_box).visible();
        $.id(R.id.app_video_volume).text(s).visible();
    }

    /**
     * Returns true for the subtitle request code whatever the result, so the host can stop
     * looking. Only a resolved path ending in .srt or .ass that exists is applied, and videoView
     * must be a MyVideoView for the cast.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SUBTITLE_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String path = FileUtils.getPath(data.getData(), context);
                if (path != null && (path.endsWith(".srt") || path.endsWith(".ass")))
                {
                    File file = new File(path);
                    if (file.exists())
                        ((MyVideoView) videoView).setSubTitle(file);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Every message, known or not, is reported as handled.
        switch (msg.what)
        {
            case MESSAGE_FADE_ZOOM:
                $.id(R.id.zoom_tv).gone();
                break;
            case MESSAGE_SHOW_ZOOM:
                $.id(R.id.zoom_tv).visible();
                break;
            // This is the refresh loop: each pass updates the bar and labels and re-posts itself
            // after 300 ms, but only while not dragging and while the bars show, so hiding the
            // bars ends it.
            case MESSAGE_SHOW_PROGRESS:
                setProgress();
                if (!isDragging && isShowing())
                {
                    Message msg2 = handler.obtainMessage(MESSAGE_SHOW_PROGRESS);
                    handler.sendMessageDelayed(msg2, 300);
                    updatePausePlay();
                }
                break;
            case MESSAGE_FADE_OUT:
                hide(false);
                break;
            // The reset to -1 means a repeated message does not seek a second time.
            case MESSAGE_SEEK_NEW_POSITION:
                if (newPosition >= 0)
                {
                    videoView.getPlayer().seekTo((int) newPosition);
                    newPosition = -1;
                }
                break;
            case MESSAGE_RESTART_PLAY:
                break;
            // Posted 500 ms after the finger lifts by endGesture; it clears all three center
            // boxes, whichever one the gesture used.
            case MESSAGE_HIDE_CENTER_BOX:
                $.id(R.id.app_video_volume_box).gone();
                $.id(R.id.app_video_brightness_box).gone();
                $.id(R.id.app_video_fastForward_box).gone();
                break;
        }
        return true;
    }

    /**
     * Returns the position in ms. It returns 0 while dragging, when inactive, or while the player
     * is idle, preparing or in error; in those cases only the inactive case resets the bar.
     * Example: 30 s of 120 s sets progress 250, and a buffer of 40 percent becomes secondary
     * progress 400 on the same scale. A duration of 0 leaves the bar unchanged and shows the live label.
     */
    protected long setProgress()
    {
        if (isDragging)
        {
            return 0;
        }
        if (!videoView.isCurrentActivePlayer())
        {
            seekBar.setProgress(0);
            return 0;
        }
        GiraffePlayer player = videoView.getPlayer();
        int state = player.getCurrentState();
        // Idle and preparing players report no usable position, so nothing on the bar or labels
        // changes.
        if (state == GiraffePlayer.STATE_IDLE || state == GiraffePlayer.STATE_PREPARING)
        {
            return 0;
        }
        if (state == GiraffePlayer.STATE_ERROR)
        {
            return 0;
        }
        long position = player.getCurrentPosition();
        int duration = player.getDuration();
        // seekBar is set in initView; before that only the time labels are updated.
        if (seekBar != null)
        {
            if (duration > 0)
            {
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = player.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }
        $.id(R.id.app_video_currentTime).text(generateTime(position));
        if (duration == 0)
        {
            $.id(R.id.app_video_endTime).text(R.string.giraffe_player_live);
        }
        else
        {
            $.id(R.id.app_video_endTime).text(generateTime(duration));
        }
        return position;
    }

    /**
     * force skips the visibility check; onVolumeSlide and the previous and next buttons use it.
     * Removing MESSAGE_SHOW_PROGRESS stops the refresh loop along with the bars.
     */
    protected void hide(boolean force)
    {
        if (force || isShowing())
        {
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            showBottomControl(false);
            $.id(R.id.app_video_top_box).gone();
        }
    }

    @Override
    protected void initView(final View v)
    {
        // Max 1000 sets the thousandths scale that seekListener and setProgress both use.
        seekBar = ((SeekBar) $.id(R.id.app_video_seekBar).view());
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(seekListener);

        // Unlocking puts the bars back and removes the overlay and unlock button.
        $.id(R.id.app_video_unlock).view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomControl(true);
                $.id(R.id.lock_layout).gone();
                $.id(R.id.app_video_unlock).gone();
                $.id(R.id.app_video_top_box).visible();
            }
        });

        // Locking hides the bars and shows an overlay, leaving the unlock button as the way back.
        $.id(R.id.app_video_lock).view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomControl(false);
                $.id(R.id.lock_layout).visible();
                $.id(R.id.app_video_unlock).visible();
                $.id(R.id.app_video_top_box).gone();
            }
        });

        // The popup menu and its item listener are built anew on each tap of the settings button.
        $.id(R.id.app_video_settings).view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu;
                // The PopupMenu constructor that takes a gravity exists only from API 19.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    popupMenu = new PopupMenu(context, $.id(R.id.app_video_settings).view(), Gravity.RIGHT);
                } else {
                    popupMenu = new PopupMenu(context, $.id(R.id.app_video_settings).view());
                }
                //inflate menu
                popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_open:
                                // The context must be an AppCompatActivity; the result comes back
                                // under PICK_REQUEST.
                                ContentPicker.openPicker((AppCompatActivity) context, "video/*", PICK_REQUEST);
                                return true;

                            case R.id.menu_decoders:
                                Intent i = new Intent(context, DecodersActivity.class);
                                // NEW_TASK lets the activity start from the controller's context.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                                return true;

                            case R.id.menu_subtitle:
                                // Each time this item is chosen, the panel toggles and its color
                                // and size listeners are set again, replacing the previous ones.
                                if($.id(R.id.sub_gap_ctrl_layout).view().getVisibility() == View.VISIBLE)
                                    $.id(R.id.sub_gap_ctrl_layout).gone();
                                else
                                    $.id(R.id.sub_gap_ctrl_layout).visible();
                                ((HSLColorPicker) $.id(R.id.color_picker).view()).setColor(((MyVideoView) videoView).getSubView().getTextColor());
                                ((HSLColorPicker) $.id(R.id.color_picker).view()).setColorSelectionListener(new com.madrapps.pikolo.listeners.SimpleColorSelectionListener() {
                                    @Override
                                    public void onColorSelected(int color) {
                                        ((MyVideoView) videoView).getSubView().setTextColor(color);
                                    }
                                });
                                ((EditText)$.id(R.id.et).view()).setText(""+ PlayerPreferences.getPrefs().getInt("sub_ts", 17));

                                $.id(R.id.ts_increase).view().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Reads the stored size, so the preference stays the one
                                        // source: 17 becomes 18, is saved, applied to the subtitle
                                        // view and shown.
                                        int val = PlayerPreferences.getPrefs().getInt("sub_ts", 17) + 1;

                                        PlayerPreferences.getPrefs().edit().putInt("sub_ts", val).apply();

                                        ((MyVideoView) videoView).getSubView().setTextSize(val);

                                        ((EditText)$.id(R.id.et).view()).setText(""+val);
                                    }
                                });

                                $.id(R.id.ts_decrease).view().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Same steps as the increase button, one lower: 17 becomes
                                        // 16.
                                        int val = PlayerPreferences.getPrefs().getInt("sub_ts", 17) - 1;

                                        PlayerPreferences.getPrefs().edit().putInt("sub_ts", val).apply();

                                        ((MyVideoView) videoView).getSubView().setTextSize(val);

                                        ((EditText)$.id(R.id.et).view()).setText(""+val);
                                    }
                                });
                                return true;

                            case R.id.menu_speed:
                                // Like the subtitle item, the speed panel toggles and its three
                                // button listeners are set again on each choice.
                                if($.id(R.id.speed_layout).view().getVisibility() == View.VISIBLE)
                                    $.id(R.id.speed_layout).gone();
                                else
                                    $.id(R.id.speed_layout).visible();

                                $.id(R.id.speed_layout_decrease).view().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Speed changes by 0.2 per tap, down to 0.2, as a zero or
                                        // negative speed pauses or throws. Only on API 23 and
                                        // later, where PlaybackParams exist. The object returned
                                        // by getMediaPlayer() must be an AndroidMediaPlayer for this cast to
                                        // hold. Setting params with a nonzero speed on a paused
                                        // MediaPlayer starts playback, so a paused player is
                                        // paused again right after.
                                        MediaPlayer internalPlayer = ((AndroidMediaPlayer) videoView.getPlayer().getMediaPlayer()).getInternalMediaPlayer();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if(internalPlayer.isPlaying())
                                                internalPlayer.setPlaybackParams(internalPlayer.getPlaybackParams().setSpeed(Math.max(0.2f, internalPlayer.getPlaybackParams().getSpeed() - 0.2f)));
                                            else
                                            {
                                                PlaybackParams params = internalPlayer.getPlaybackParams().setSpeed(Math.max(0.2f, internalPlayer.getPlaybackParams().getSpeed() - 0.2f));
                                                internalPlayer.setPlaybackParams(params); // update speed
                                                internalPlayer.pause(); // prevent auto-play
                                            }
                                            ((TextView) $.id(R.id.speed_tv).view()).setText(internalPlayer.getPlaybackParams().getSpeed() + "x");
                                        }
                                    }
                                });

                                $.id(R.id.speed_layout_increase).view().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same steps as the decrease handler, upward and without a
                                        // floor: a speed of 1.0 becomes 1.2.
                                        MediaPlayer internalPlayer = ((AndroidMediaPlayer) videoView.getPlayer().getMediaPlayer()).getInternalMediaPlayer();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if(internalPlayer.isPlaying())
                                                internalPlayer.setPlaybackParams(internalPlayer.getPlaybackParams().setSpeed(internalPlayer.getPlaybackParams().getSpeed() + 0.2f));
                                            else
                                            {
                                                PlaybackParams params = internalPlayer.getPlaybackParams().setSpeed(internalPlayer.getPlaybackParams().getSpeed() + 0.2f);
                                                internalPlayer.setPlaybackParams(params); // update speed
                                                internalPlayer.pause(); // prevent auto-play
                                            }
                                            ((TextView) $.id(R.id.speed_tv).view()).setText(internalPlayer.getPlaybackParams().getSpeed() + "x");
                                        }
                                    }
                                });

                                $.id(R.id.speed_close_btn).view().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        $.id(R.id.speed_layout).gone();
                                    }
                                });
                                return true;
                        }
                        // Menu items not matched above are still reported as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Setting any click listener makes the overlay clickable, so taps on the locked screen are
        // consumed by it.
        $.id(R.id.lock_layout).view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Steps the subtitle view's gap down by 1 and shows the new value with an "s" suffix; the
        // right button steps it up the same way.
        $.id(R.id.sub_gap_left).view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptionsView sub = (((MyVideoView) videoView).getSubView());
                sub.setGap(sub.getGap()-1);
                $.id(R.id.sub_gap_text).text(sub.getGap() + "s");
            }
        });

        $.id(R.id.sub_gap_right).view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptionsView sub = (((MyVideoView) videoView).getSubView());
                sub.setGap(sub.getGap() + 1);
                $.id(R.id.sub_gap_text).text(sub.getGap() + "s");
            }
        });

        $.id(R.id.sub_close_btn).view().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $.id(R.id.sub_gap_ctrl_layout).gone();
            }
        });

        // The six buttons share onClickListener, which picks the action by view id.
        $.id(R.id.app_video_play).clicked(onClickListener);
        $.id(R.id.app_video_fullscreen).clicked(onClickListener);
        $.id(R.id.app_video_finish).clicked(onClickListener);
        $.id(R.id.app_video_replay_icon).clicked(onClickListener);
        $.id(R.id.app_video_float_close).clicked(onClickListener);
        $.id(R.id.app_video_float_full).clicked(onClickListener);

        // Opens a file chooser for any file type under SUBTITLE_REQUEST; handleActivityResult
        // filters the pick to .srt or .ass.
        $.id(R.id.subtitle_btn).view().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Intent chooserIntent;

                // Devices whose manufacturer matches this string get the vendor file manager's
                // pick action, and the rest get ACTION_GET_CONTENT for openable content.
                if (Build.MANUFACTURER.toLowerCase().equals("samsung"))
                {
                    chooserIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                    chooserIntent.putExtra("CONTENT_TYPE", "*/*");
                    chooserIntent.addCategory(Intent.CATEGORY_DEFAULT);
                }
                else
                {
                    chooserIntent = new Intent();
                    chooserIntent.setAction(Intent.ACTION_GET_CONTENT);
                    chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    chooserIntent.setType("*/*");
                }

                ((Activity) context).startActivityForResult(Intent.createChooser(chooserIntent, "Select Subtitle"), SUBTITLE_REQUEST);
            }
        });

        // Pinch zoom moves zoom by a fixed 0.005 per scale event rather than in proportion to the
        // pinch; the direction comes from comparing the factor with the previous one. Example: 40
        // widening events take 1.0 to 1.2, shown as "120%".
        final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            private float increment = 0.005f;
            private float minimum = 0.2f;
            private float maximum = 2.0f;
            private float lastFactor = 1.0f;
            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                int width;
                int height;

                // The base size comes from screen metrics: as is in the full-window model, and
                // with width and height swapped otherwise. Example: 1080 by 1920 at zoom 1.2 in
                // full window gives 1296 by 2304.
                if(videoView.getPlayer().getDisplayModel() == GiraffePlayer.DISPLAY_FULL_WINDOW)
                {
                    width = Resources.getSystem().getDisplayMetrics().widthPixels;
                    height = Resources.getSystem().getDisplayMetrics().heightPixels;
                }
                else
                {
                    width = Resources.getSystem().getDisplayMetrics().widthPixels;
                    height = Resources.getSystem().getDisplayMetrics().heightPixels;

                    int t = width;
                    width = height;
                    height = t;
                }


                // onScroll ignores single-finger pans within 300 ms of this stamp, so a lifted
                // pinch finger does not start a seek or slide.
                lastScaleTouch=System.currentTimeMillis();

                int w;
                int h;

                if (detector.getScaleFactor() > lastFactor) {
                    zoom += increment;
                } else {
                    zoom -= increment;
                }

                lastFactor = detector.getScaleFactor();

                if (zoom > maximum) {
                    zoom = maximum;
                } else if (zoom < minimum) {
                    zoom = minimum;
                }

                w = (int) (width * zoom);
                h = (int) (height * zoom);

                Log.d("onScale", "scale=" + detector.getScaleFactor() + ", w=" + w + ", h=" + h + " zoom=" + zoom + " perc=" + (int)(zoom*100f));

                // The new size is set on the display and written into its layout params, which are
                // then applied again so the layout takes the new size.
                videoView.getPlayer().getCurrentDisplay().setVideoSize(w, h);
                videoView.getPlayer().getCurrentDisplay().getLayoutParams().width = w;
                videoView.getPlayer().getCurrentDisplay().getLayoutParams().height = h;
                videoView.getPlayer().getCurrentDisplay().setLayoutParams(videoView.getPlayer().getCurrentDisplay().getLayoutParams());

                showZoom(defaultTimeout);
                $.id(R.id.zoom_tv).text((int)(zoom * 100f) + "%");

                // Returning false means the detector keeps adding to the factor from the start of
                // the pinch, so lastFactor is compared with a running total rather than with
                // per-event ratios.
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastScaleTouch=System.currentTimeMillis();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                lastScaleTouch=System.currentTimeMillis();
            }
        });


        final GestureDetector gestureDetector = new GestureDetector(context, createGestureListener());
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);



        // In the float model the view gets no gestures. The gesture detector sees each event
        // first, and an event it reports as handled does not reach the scale detector.
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // no gestures in the popup window
                if (displayModel == GiraffePlayer.DISPLAY_FLOAT)
                {
                    return false;
                }
                if (gestureDetector.onTouchEvent(event))
                {
                    return true;
                }
                mScaleDetector.onTouchEvent(event);
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    // Lifting or cancelling ends the gesture, which resets the baselines and
                    // queues the final seek and the hiding of the center boxes.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        endGesture();
                        break;
                }
                // Returning true keeps the rest of the touch stream coming to this listener.
                return true;
            }
        });

    }

    @Override
    protected View makeControllerView()
    {
        // Inflated with videoView as parent for layout params but not attached to it.
        return LayoutInflater.from(context).inflate(R.layout.my_video_controller, videoView, false);
    }

    /**
     * Ends a gesture. The volume, brightness and seek baselines are reset so the next drag
     * re-reads them. Any queued seek is replaced with one that runs now, and the 500 ms delay before
     * the center boxes hide restarts.
     */
    protected void endGesture()
    {
        volume = -1;
        brightness = -1f;
        slideStartPosition = -1;
        if (newPosition >= 0)
        {
            handler.removeMessages(MESSAGE_SEEK_NEW_POSITION);
            handler.sendEmptyMessage(MESSAGE_SEEK_NEW_POSITION);
        }
        handler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 500);
    }

    @Override
    public void onPrepared(GiraffePlayer player)
    {
        // A duration of 0 marks a live stream, so the seek bar is turned off; setProgress shows
        // the live label in that case too.
        boolean isLive = player.getDuration() == 0;//直播
        $.id(R.id.app_video_seekBar).enabled(!isLive);
        int len = player.getTrackInfo().length;

    }

    @Override
    public void onTargetStateChange(int oldState, int newState)
    {

        if (newState != GiraffePlayer.STATE_IDLE)
        {
            // The cover is hidden as soon as the player aims for any state other than idle.
            $.id(R.id.app_video_cover).gone();
        }
    }

    public View getFullScreenButton()
    {
        return $.id(R.id.app_video_fullscreen).view();
    }

    @Override
    public void onPreparing(GiraffePlayer player)
    {
        statusChange(STATUS_LOADING);
    }

    @Override
    public void onDisplayModelChange(int oldModel, int newModel)
    {
        displayModel = newModel;
        if (displayModel == GiraffePlayer.DISPLAY_FLOAT)
        {
            $.id(R.id.app_video_float_close).visible();
            $.id(R.id.app_video_float_full).visible();
            $.id(R.id.app_video_bottom_box).gone();
        }
        else
        {
            $.id(R.id.app_video_float_close).gone();
            $.id(R.id.app_video_float_full).gone();
            $.id(R.id.app_video_bottom_box).visible();
        }
    }

    @Override
    public boolean onInfo(GiraffePlayer player, int what, int extra)
    {
        // Rendering start and buffering end both show playback; buffering start shows loading
        // again.
        switch (what)
        {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                statusChange(STATUS_PLAYING);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                statusChange(STATUS_LOADING);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                statusChange(STATUS_PLAYING);
                break;
        }
        return true;
    }

    @Override
    public boolean onError(GiraffePlayer player, int what, int extra)
    {
        statusChange(STATUS_ERROR);
        return true;
    }

    @Override
    public void onRelease(GiraffePlayer player)
    {
        // Clearing all messages stops the refresh loop, pending fades and any queued seek once the
        // player is released.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart(GiraffePlayer player)
    {
        // A restart hides the replay view left by completion and brings the bars back.
        $.id(R.id.app_video_replay).gone();
        show(defaultTimeout);
    }

    @Override
    public void onTimedText(GiraffePlayer player, IjkTimedText text)
    {
        // A null text clears the subtitle line.
        if (text == null)
        {
            $.id(R.id.app_video_subtitle).gone();
        }
        else
        {
            $.id(R.id.app_video_subtitle).visible().text(text.getText());
        }
    }

    @Override
    public void onCompletion(GiraffePlayer player)
    {
        statusChange(STATUS_COMPLETED);
    }

    protected void show(int timeout)
    {
        if (!isShowing())
        {
            $.id(R.id.app_video_top_box).visible();
            // The title is the part of the URI string after its last slash; for example,
            // ".../videos/clip.mp4" gives "clip.mp4".
            $.id(R.id.app_video_title).text(new File(videoView.getVideoInfo().getUri().toString()).getName());
            showBottomControl(true);
        }
        updatePausePlay();
        // Each call starts a refresh pass at once and moves the fade-out; a timeout of 0 leaves
        // the bars up until something hides them.
        handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        handler.removeMessages(MESSAGE_FADE_OUT);
        if (timeout != 0)
        {
            Message msg = handler.obtainMessage(MESSAGE_FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    protected void showZoom(int timeout)
    {
        // Same pattern as show(): the label appears at once and its fade moves back by the
        // timeout.
        handler.sendEmptyMessage(MESSAGE_SHOW_ZOOM);
        handler.removeMessages(MESSAGE_FADE_ZOOM);
        if (timeout != 0)
        {
            Message msg = handler.obtainMessage(MESSAGE_FADE_ZOOM);
            handler.sendMessageDelayed(msg, timeout);
        }
    }


    /**
     * In the float display model the bottom controls always stay hidden, whatever is asked.
     */
    protected void showBottomControl(boolean show)
    {
        if (displayModel == GiraffePlayer.DISPLAY_FLOAT)
        {
            show = false;
        }
        $.id(R.id.app_video_bottom_box).visibility(show ? View.VISIBLE : View.GONE);
        $.id(R.id.app_video_fullscreen).visibility(show ? View.VISIBLE : View.GONE);
    }

    public void updatePausePlay()
    {
        // With no player yet, the icon is left as it is.
        if (videoView.getPlayer() == null)
        {
            return;
        }
        // The pause icon shows only when this view holds the active player and it is playing;
        // otherwise the play icon shows.
        if (videoView.isCurrentActivePlayer() && videoView.getPlayer().isPlaying())
        {
            $.id(R.id.app_video_play).image(R.drawable.pause_icon);
        }
        else
        {
            $.id(R.id.app_video_play).image(R.drawable.play_icon);
        }

    }

    private void statusChange(int newStatus)
    {
        status = newStatus;
        switch (newStatus)
        {
            case STATUS_IDLE:
                break;
            case STATUS_LOADING:
                $.id(R.id.app_video_loading).visible();
                $.id(R.id.app_video_status).gone();
                break;
            // An error shows the message and stops the refresh loop, so the bar freezes where it
            // was.
            case STATUS_ERROR:
                $.id(R.id.app_video_status).visible().text(StringResourceCache.getString(R.string.small_problem));
                handler.removeMessages(MESSAGE_SHOW_PROGRESS);
                $.id(R.id.app_video_loading).gone();
                break;
            case STATUS_COMPLETED:
                // On completion the refresh stops, the bottom bar hides and only the replay view
                // stays.
                handler.removeMessages(MESSAGE_SHOW_PROGRESS);
                showBottomControl(false);
                $.id(R.id.app_video_replay).visible();
                $.id(R.id.app_video_loading).gone();
                $.id(R.id.app_video_status).gone();
                break;
            case STATUS_PLAYING:
                $.id(R.id.app_video_loading).gone();
                $.id(R.id.app_video_status).gone();
                break;
            case STATUS_PAUSE:
                break;
        }
    }

    /**
     * Sets the previous button callback.
     */
    public void setPreviousClickListener(final Runnable callBack)
    {
        $.id(R.id.app_video_previous).view().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After the callback switches the video, the title and bar are read again and the
                // bars are forced down.
                callBack.run();
                $.id(R.id.app_video_title).text(new File(videoView.getVideoInfo().getUri().toString()).getName());
                setProgress();
                hide(true);
            }
        });
    }

    /**
     * Sets the next button callback.
     */
    public void setNextClickListener(final Runnable callBack)
    {
        $.id(R.id.app_video_next).view().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same refresh as the previous button, after the callback has switched the video.
                callBack.run();
                $.id(R.id.app_video_title).text(new File(videoView.getVideoInfo().getUri().toString()).getName());
                setProgress();
                hide(true);
            }
        });
    }

    /**
     * The first scroll of each touch picks the mode for the rest of it: horizontal seeks, and
     * vertical sets volume on the right half and brightness on the left.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private boolean firstTouch;
        private boolean volumeControl;
        private boolean toSeek;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Marks a new touch so the next onScroll picks the mode again.
            firstTouch = true;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // A double tap is consumed with no action.
            return true;
        }

        /**
         * A single tap toggles the bars; a shown bar set hides only if still visible.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if (isShowing())
            {
                hide(false);
            }
            else
            {
                show(defaultTimeout);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Multi-finger moves return false, which lets the touch listener pass them on to the
            // scale detector.
            if (e2.getPointerCount() == 1)
            {//single finger pan
                if (e1.getPointerCount() != 1)
                {
                    return false;
                }
                if (System.currentTimeMillis()-lastScaleTouch<=300)
                {//避免误触发
                    return false;
                }
                // Pans on an inactive player are consumed without effect.
                if (!videoView.isCurrentActivePlayer())
                {
                    return true;
                }
                float mOldX = e1.getX(), mOldY = e1.getY();
                // Both offsets are totals from the touch start, not the per-event distances: x is
                // positive for a leftward drag, so -x is positive to the right. Example: a 250 px
                // drag right on a 1000 px view gives 0.25.
                float y = mOldY - e2.getY();
                float x = mOldX - e2.getX();
                if (firstTouch)
                {
                    // Chosen from the first scroll event only; equal movement counts as seeking.
                    toSeek = Math.abs(distanceX) >= Math.abs(distanceY);
                    volumeControl = mOldX > videoView.getWidth() * 0.5f;
                    firstTouch = false;
                }

                GiraffePlayer player = videoView.getPlayer();
                if (toSeek)
                {
                    // Seeking, forward or back, happens only when the player reports it can seek
                    // forward.
                    if (player.canSeekForward())
                    {
                        onProgressSlide(-x / videoView.getWidth());
                    }
                }
                else
                {
                    // A normal-model view inside a list lets vertical drags pass through with no
                    // volume or brightness change.
                    if (displayModel == GiraffePlayer.DISPLAY_NORMAL && videoView.inListView())
                    {//如果是窗口模式，滑动窗口
                        return true;
                    }
                    float percent = y / videoView.getHeight();
                    if (volumeControl)
                    {
                        onVolumeSlide(percent);
                    }
                    else
                    {
                        onBrightnessSlide(percent);
                    }
                }
                return true;
            }
            return false;
        }

    }
}
