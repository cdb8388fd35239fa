/*
 * Wraps a file for display, caching its name and formatted size in the constructor and filling in
 * a formatted duration later from a background task. The constructor uses AsyncTask.execute, so
 * getDuration can return null until that task has run, and the duration field is written from
 * another thread. getLength and exists query the file on each call rather than using cached
 * values.
 */
package com.player.models;

import android.os.AsyncTask;

import com.pelmera.utils.FileUtils;
import com.pelmera.utils.VideoUtils;
import com.pelmera.utils.ViewUtils;

import java.io.File;

public class FileModel {
    private File file;
    private String name;
    private String duration;
    private String fileSize;

    public boolean isNew = false;

    private String artist;

    public FileModel(File file) {
        this.file = file;
        setName(file.getName());
        setFileSize(file.length());
        // Reading the duration may be slow, so it is done off the calling thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                setDuration(VideoUtils.getVideoDuration(file));
            }
        });
    }

    public String getArtist() {
        return artist;
    }

    public String getDuration() {
        return duration;
    }

    public File getFile() {
        return file;
    }

    public String getFileSize() {
        return fileSize;
    }

    /**
     * Reads the current length from disk, so it can differ from the size string cached when the
     * model was built.
     */
    public long getLength() {
        return file.length();
    }

    public String getName() {
        return name;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Formats with FileUtils, then passes the text through ViewUtils.toEnglishDigits so the stored
     * string is ready to display; setFileSize does the same.
     */
    public void setDuration(long duration) {
        this.duration = ViewUtils.toEnglishDigits(FileUtils.formatDuration(duration));
    }

    public void setFileSize(long fileSize) {
        this.fileSize = ViewUtils.toEnglishDigits(FileUtils.formatFileSize(fileSize));
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getName();
    }

    public boolean exists() {
        return file.exists();
    }
}
