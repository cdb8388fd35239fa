/*
 * Text view that shows SubRip subtitles timed to a GiraffePlayer's playback position. setSubSource
 * parses the file into cues keyed by start time. Once the view is attached, run reposts itself
 * every 300 ms and shows the cue at the player position shifted by gap seconds. Until both a
 * player and a track are set, the loop keeps running but leaves the text unchanged. Detaching
 * stops the loop.
 */
package com.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;

import com.pelmera.util.EncodingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tcking.github.com.giraffeplayer2.GiraffePlayer;

public class CaptionsView extends AppCompatTextView implements Runnable {
    private static final boolean DEBUG = false;
    private static final String TAG = "SubtitleView";
    private static final int UPDATE_INTERVAL = 300;
    private int gap;
    private GiraffePlayer player;
    /**
     * Start in milliseconds mapped to cue; null when no file exists or reading failed. A later cue
     * with the same start replaces the earlier one.
     */
    private TreeMap<Long, Line> track;

    public static class Line {
        long from;
        String text;
        long to;

        public Line(long from, long to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    public CaptionsView(Context context) {
        super(context);
        init();
    }

    public CaptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CaptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Scans cues in ascending start order and stops at the first that starts after ms; the last
     * earlier cue whose exclusive end is after ms wins, else empty. For cues 1000–3000 and
     * 2000–2500 at ms 2600, the result is the first cue's text.
     */
    private String getTimedText(long ms) {
        String text = "";
        for (Map.Entry<Long, Line> entry : this.track.entrySet()) {
            if (ms < entry.getKey()) {
                return text;
            }
            if (ms < entry.getValue().to) {
                text = entry.getValue().text;
            }
        }
        return text;
    }

    private void init() {
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setTextSize(16.0f);
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    // Converts an SRT timestamp "hh:mm:ss,mmm" to milliseconds.
    private static long parse(String timeStr) {
        // Each part is trimmed, so the spaces around "-->" are allowed; "01:02:03,004" gives
        // 3600000 + 120000 + 3000 + 4 = 3723004. Malformed input throws, and parseSrt catches that
        // per cue.
        return (((((Long.parseLong(timeStr.split(":")[0].trim()) * 60) * 60) * 1000) + ((Long.parseLong(timeStr.split(":")[1].trim()) * 60) * 1000)) + (Long.parseLong(timeStr.split(":")[2].split(",")[0].trim()) * 1000)) + Long.parseLong(timeStr.split(":")[2].split(",")[1].trim());
    }

    // Each SRT block: index line, "from --> to" line, text lines, blank line.
    private TreeMap<Long, Line> parseSrt(File subFile) {
        try {
            LineNumberReader r = new LineNumberReader(new InputStreamReader(new FileInputStream(subFile), EncodingDetector.detectFileEncoding(subFile)));
            TreeMap<Long, Line> track = new TreeMap<>();
            // The read in the loop condition consumes the index line. Text lines are joined with
            // trailing newlines up to a blank line or end of file. A block with a missing or
            // malformed timing line is dropped by the inner catch.
            while (r.readLine() != null) {
                String times = r.readLine();
                String text = "";
                while (true) {
                    String actLine = r.readLine();
                    if (actLine == null || actLine.trim().equals("")) {
                        break;
                    }
                    text = text + actLine + "\n";
                }
                try {
                    long from = parse(times.split("-->")[0]);
                    long to = parse(times.split("-->")[1]);
                    track.put(from, new Line(from, to, text));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            r.close();
            return track;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getGap() {
        return this.gap;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(this, UPDATE_INTERVAL);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }

    public void run() {
        // Gap is in seconds: with a gap of 2, the cue 2000 ms ahead of the player position is
        // shown.
        if (this.player != null && this.track != null) {
            // HTML collapses newlines, so each line break of a cue becomes <br>.
            setText(Html.fromHtml(getTimedText(this.player.getCurrentPosition() + this.gap * 1000).trim().replace("\n", "<br>")));
        }
        postDelayed(this, UPDATE_INTERVAL);
    }

    public String secondsToDuration(int secondsRemaining) {
        // Splits seconds into hours, minutes and seconds; 3725 gives "01:02:05".
        return String.format(Locale.US, "%02d:%02d:%02d", secondsRemaining / 3600, (secondsRemaining % 3600) / 60, secondsRemaining % 60);
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public void setPlayer(GiraffePlayer player) {
        this.player = player;
    }

    /**
     * Subtitle formats that setCaptionsSource accepts, with the MIME type setSubSource expects.
     */
    public enum CMime {
        SUBRIP("application/x-subrip");

        private final String mime;

        CMime(String mime) {
            this.mime = mime;
        }
    }

    public int getTextColor() {
        return getCurrentTextColor();
    }

    public void setCaptionsSource(File subFile, CMime mime) {
        setSubSource(subFile, mime.mime);
    }

    public void setSubSource(File subFile, String mime) {
        // Each new source resets the offset to zero. A missing file clears the track, while an
        // existing file with a non-SubRip MIME type throws and leaves the old track in place.
        this.gap = 0;
        if (subFile.exists()) {
            if (mime.equals("application/x-subrip")) {
                this.track = parseSrt(subFile);
            } else {
                throw new UnsupportedOperationException("Parser only built for SRT subs");
            }
        } else {
            this.track = null;
        }
    }
}
