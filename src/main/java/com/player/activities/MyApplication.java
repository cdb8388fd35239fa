/*
 * Sets up process-wide services when the app starts: a static instance, a crash handler that
 * appends each stack trace to a text file at the external storage root, the cached resources and
 * typeface, and OneSignal push handling that passes each received notification's additional data
 * to MyPusheListener. writeFile and writeStream are the file helpers the crash handler writes
 * through, and both write nothing without WRITE_EXTERNAL_STORAGE.
 */
package com.player.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.onesignal.OSNotification;
import com.osama.firecrasher.CrashInterface;
import com.player.services.MyPusheListener;
import com.pelmera.util.JobManagerHolder;
import com.pelmera.utils.StringResourceCache;
import com.pelmera.utils.TypefaceUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class MyApplication extends Application{
    public static Typeface appTypeface;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance returns this application to everything started below and to the
        // adapters that inflate with it.
        instance=this;
        JobManagerHolder.setAppContext(this);
        com.osama.firecrasher.FireCrasher.install(this, new CrashInterface() {
            @Override
            public void onCrash(Throwable th, Activity a) {
                final File crashFile=new File(Environment.getExternalStorageDirectory()+File.separator+"topplayer_crashes.txt");
                // printStackTrace hands text to this Writer in chunks; each chunk gets a newline
                // and is appended to the crash file at once, which is why close and flush have
                // nothing to do.
                th.printStackTrace(new PrintWriter(new Writer() {
                    @Override
                    public void write(char[] cbuf, int off, int len) throws IOException {
                        String str=new String(cbuf,off,len)+"\n";
                        writeFile(crashFile, str, true);
                    }

                    @Override
                    public void close() throws IOException {

                    }

                    @Override
                    public void flush() throws IOException {

                    }
                }));
            }
        });
        StringResourceCache.setResources(getResources());
        TypefaceUtils.overrideTypeface(this, "SERIF", "fonts/W_homa_fixed.ttf");
        appTypeface=Typeface.createFromAsset(getAssets(), "fonts/W_homa_fixed.ttf");
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    @Override
                    public void notificationReceived(OSNotification notification) {
                        // Only the payload's additionalData reaches MyPusheListener; opened
                        // notifications get no handling.
                        MyPusheListener.handleNotification(notification.payload.additionalData);
                    }
                })
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {

                    }
                })
                .init();
    }

    private static MyApplication instance=null;
    /**
     * Returns the instance set in onCreate; if called before that, it constructs and caches a
     * MyApplication of its own.
     */
    public static MyApplication getInstance(){
        if(instance==null){
            instance=new MyApplication();
        }
        return instance;
    }

    public void writeFile(File f, String content, boolean append){
        // String.getBytes uses the platform default charset.
        InputStream in=new ByteArrayInputStream(content.getBytes());
        writeStream(f, in, append);
    }

    /**
     * Returns false and writes nothing when the permission is missing or the file cannot be
     * opened, returns false after a read or write error, and returns true once the whole stream is
     * copied. After both copy outcomes, both streams are closed here.
     */
    public boolean writeStream(File f, InputStream in, boolean append){
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            return  false;
        }
        // Missing parent folders are created first so the FileOutputStream can open f.
        if(!f.getParentFile().exists()){
            f.getParentFile().mkdirs();
        }
        FileOutputStream fos=null;
        try {
            fos=new FileOutputStream(f, append);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Copied in 1024-byte chunks: a 2500-byte stream takes reads of 1024, 1024 and 452 bytes
        // before read returns -1.
        byte[] bytes=new byte[1024];
        int read=0;
        try {
            while ((read=in.read(bytes))!=-1){
                fos.write(bytes,0,read);
            }
        } catch (IOException e) {
            try {
                in.close();
                fos.close();
            }catch (Exception e1){
                e1.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }
        try {
            in.close();
            fos.close();
        }catch (Exception e1){
            e1.printStackTrace();
        }
        return true;
    }
}
