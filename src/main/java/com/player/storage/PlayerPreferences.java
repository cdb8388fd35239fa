/*
 * Keeps player state in one SharedPreferences file: saved playback positions keyed by absolute
 * path, and the last-update time. A list of new video paths is serialized to a separate file
 * through FileUtils. That list is loaded lazily on first access and rewritten whole after each
 * change. Changes to it ask MainActivity to reload videos and then refresh an open
 * VideosListActivity. Loading the class starts MediaListenerService.
 */
package com.player.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.player.activities.MainActivity;
import com.player.activities.MediaListenerService;
import com.player.activities.MyApplication;
import com.player.activities.VideosListActivity;
import com.player.models.FileModel;
import com.pelmera.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPreferences {
    private static SharedPreferences prefs;
    private static ArrayList<String> newVideos;

    static {
        // Runs once, when the class is first used: starts the service and, on the very first run,
        // stores the current time as last_update.
        Intent intent = new Intent(MyApplication.getInstance(), MediaListenerService.class);
        MyApplication.getInstance().startService(intent);

        if (!getPrefs().contains("last_update")) {
            PlayerPreferences.recordLastUpdate();
        }
    }

    public static int getPosition(File file) {
        return getPrefs().getInt(file.getAbsolutePath(), 0);
    }

    public static SharedPreferences getPrefs() {
        if (prefs == null)
            prefs = MyApplication.getInstance().getSharedPreferences("topplayer_sp", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Marks each model new when its path is in the list. Then it drops list entries whose files no
     * longer exist, saving only if something was removed, and sorts every folder newest first. The
     * same map is returned, changed in place.
     */
    public static ConcurrentHashMap<String, ArrayList<FileModel>> markNewAndSort(ConcurrentHashMap<String, ArrayList<FileModel>> content) {
        for (ArrayList<FileModel> values : content.values())
            for (FileModel fm : values) {
                fm.isNew = getNewVideos().contains(fm.getFile().getAbsolutePath());
            }

        // remove not found
        Iterator<String> iterator = getNewVideos().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            if (!(new File(iterator.next())).exists()) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed)
            saveNewVideos();

        // sort
        for (ArrayList<FileModel> values : content.values())
            Collections.sort(values, new Comparator<FileModel>() {

                @Override
                public int compare(FileModel lhs, FileModel rhs) {
                    return compareByModified(lhs, rhs);
                }

                public int compareByModified(FileModel lhs, FileModel rhs) {
                    // Comparing the sign of the long difference avoids casting it to int, which
                    // could overflow. Example: lhs modified at 2000 and rhs at 1000 gives -1000,
                    // so -1 puts lhs first.
                    long difference = rhs.getFile().lastModified() - lhs.getFile().lastModified();
                    if (difference > 0)
                        return 1;
                    if (difference == 0)
                        return 0;
                    return -1;
                }
            });
        return content;
    }

    public static void savePosition(File file, int position) {
        getPrefs().edit().putInt(file.getAbsolutePath(), position).apply();
    }

    /**
     * Duplicate paths are ignored, but the video lists are reloaded on every call.
     */
    public static void addNewVideo(String file) {
        if (!getNewVideos().contains(file)) {
            getNewVideos().add(file);
            saveNewVideos();
        }

        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().loadVideos(new Runnable() {
                @Override
                public void run() {
                    if (VideosListActivity.getInstance() != null)
                        VideosListActivity.getInstance().refreshList();
                }
            }, true);
    }

    public synchronized static long getLastUpdate() {
        // Stored in milliseconds, returned in seconds: 1500000 ms gives 1500.
        return getPrefs().getLong("last_update", 0) / 1000L;
    }

    /**
     * Unlike addNewVideo, the lists are reloaded only when the path was actually in the list.
     */
    public static void removeNewVideo(String file) {
        if (getNewVideos().contains(file)) {
            getNewVideos().remove(getNewVideos().indexOf(file));
            saveNewVideos();

            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().loadVideos(new Runnable() {
                    @Override
                    public void run() {
                        if (VideosListActivity.getInstance() != null)
                            VideosListActivity.getInstance().refreshList();
                    }
                }, true);
        }
    }

    public synchronized static void recordLastUpdate() {
        PlayerPreferences.getPrefs().edit().putLong("last_update", Calendar.getInstance().getTime().getTime()).apply();
    }

    public static ArrayList<String> getNewVideos() {
        if (newVideos == null) {
            try {
                // A read failure or a null result both leave an empty list, so callers never get
                // null.
                newVideos = (ArrayList<String>) FileUtils.readObjectFromFile("new_videos", MyApplication.getInstance());
            } catch (Exception ex) {
                newVideos = new ArrayList<>();
            }
            if (newVideos == null)
                newVideos = new ArrayList<>();
        }
        return newVideos;
    }

    public static void refreshVideoLists() {
        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().loadVideos(new Runnable() {
                @Override
                public void run() {
                    if (VideosListActivity.getInstance() != null)
                        VideosListActivity.getInstance().refreshList();
                }
            }, true);
    }

    private static void saveNewVideos() {
        FileUtils.writeObjectToFile(getNewVideos(), "new_videos", MyApplication.getInstance());
    }
}
