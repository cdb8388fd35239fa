/*
 * Keeps PlayerPreferences current with the MediaStore video tables: it registers one observer for
 * internal and one for external video content in onCreate, and removes both in onDestroy. The two
 * observers run the same steps against their own table: query rows added since the last recorded
 * update, pass each existing file path to addNewVideo, ask for a refresh when no row matched, then
 * record the update time.
 */
package com.player.activities;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.player.storage.PlayerPreferences;

import java.io.File;

public class MediaListenerService extends Service{
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handler() with no argument takes the looper of the thread creating the service, the main
     * thread, so onChange is delivered there.
     */
    private final ContentObserver internalObserver=new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.i("eeee","change "+uri);
            // The >= test means a row added at exactly the last recorded time is returned again on
            // the next change.
            Cursor cursor=getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI,new String[]{MediaStore.Video.Media.DATA,MediaStore.Video.Media.DATE_ADDED},MediaStore.Video.Media.DATE_ADDED+">=?",new String[]{PlayerPreferences.getLastUpdate()+""},MediaStore.Video.Media.DATE_ADDED+" DESC");
            int count=0;
            while (cursor.moveToNext()){
                File file=new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                if(file.exists()&&!file.isDirectory()){
                    PlayerPreferences.addNewVideo(file.getAbsolutePath());
                }
                // count includes rows whose file is missing, so refreshVideoLists runs only when
                // the query returned no rows at all, for example after a change that removed
                // videos.
                count++;
            }
            cursor.close();
            if(count==0) PlayerPreferences.refreshVideoLists();
            // Recorded after the rows are handled, so the next query starts from this point.
            PlayerPreferences.recordLastUpdate();
        }
    };
    private final ContentObserver externalObserver=new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.i("eeee","change "+uri);
            Cursor cursor=getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Video.Media.DATA,MediaStore.Video.Media.DATE_ADDED},MediaStore.Video.Media.DATE_ADDED+">=?",new String[]{PlayerPreferences.getLastUpdate()+""},MediaStore.Video.Media.DATE_ADDED+" DESC");
            int count=0;
            while (cursor.moveToNext()){
                File file=new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                if(file.exists()&&!file.isDirectory()){
                    PlayerPreferences.addNewVideo(file.getAbsolutePath());
                }
                count++;
            }
            cursor.close();
            if(count==0) PlayerPreferences.refreshVideoLists();
            PlayerPreferences.recordLastUpdate();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // true also delivers changes to item URIs beneath each table.
        getContentResolver().registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI,true,internalObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,true,externalObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(internalObserver);
        getContentResolver().unregisterContentObserver(externalObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it, which registers
        // the observers again.
        return START_STICKY;
    }
}
