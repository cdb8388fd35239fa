/*
 * Finds each existing video that the MediaStore lists on external storage, groups the files by
 * parent folder and shows the folders in a RecyclerView, with an autocomplete search over all of
 * them. onCreate binds the views and calls initVideos, which scans only once read-storage
 * permission is held and otherwise waits for onPermissionResult to retry. Each scan runs on the
 * static single-thread executor, builds a fresh map, swaps it into the static videosByFolder and
 * posts its view updates through the main-looper handler. The static loading flag and instance are
 * shared across the class.
 */
package com.player.activities;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

import com.anyshare.topplayer.R;
import com.player.adapters.FoldersAdapter;
import com.player.dialogs.ConnectingDialog;
import com.player.models.FileModel;
import com.player.storage.PlayerPreferences;
import com.pelmera.image.PermissionHelper;
import com.pelmera.util.ImageLoader;
import com.pelmera.utils.PermissionUtils;
import com.pelmera.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity implements PermissionHelper.OnPermissionResult{
    /**
     * Set by initVideos only after permission is granted, and cleared in both finish and
     * onDestroy, so getInstance returns null before the first scan and after teardown.
     */
    private static MainActivity instance;
    /**
     * One worker thread, so scan tasks run one after another in the order loadVideos submits them.
     */
    private static final Executor executor= Executors.newSingleThreadExecutor();
 /**
  * True while a scan task is between its wait loop and its finally block; a task entering
  * loadVideos polls it every 100 ms before starting.
  */
 private static boolean loading=false;
    /**
     * Replaced as a whole by each scan that reaches the assignment, not mutated, so code holding
     * an old reference keeps the old folder lists.
     */
    public static ConcurrentHashMap<String,ArrayList<FileModel>> videosByFolder=new ConcurrentHashMap<>();
    private RecyclerView lv;
    private AutoCompleteTextView searchView;
    private ImageButton searchButton,refreshButton;
    /**
     * Bound to the main looper, so runnables posted from the executor thread touch views on the UI
     * thread.
     */
    private Handler handler=new Handler(Looper.getMainLooper());

    /**
     * When permission is missing it asks for it and returns false; the answer comes back through
     * onPermissionResult, which runs initVideos again once it is granted.
     */
    private boolean checkPermission(String permission){
        if(!PermissionUtils.hasPermission(this,permission)){
            Log.i("eeee","not granted for "+permission);
            PermissionUtils.requestPermission(this,permission);
            return false;
        }
        return true;
    }

    /**
     * Posts its work, so it can be called from the executor thread. Showing spins the refresh
     * button and opens ConnectingDialog; hiding only closes the dialog.
     */
    private void showProgress(boolean show){
        if(show){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RotateAnimation rotate=new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
                    // A repeat count of 1 plays the animation twice, so the button makes two 1000
                    // ms turns, about 2 s, however long the scan takes.
                    rotate.setRepeatCount(1);
                    rotate.setDuration(1000);
                    rotate.setRepeatMode(Animation.RESTART);
                    rotate.setInterpolator(new LinearInterpolator());
                    refreshButton.startAnimation(rotate);
                    ConnectingDialog.show();
                }
            });
        }else{
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectingDialog.hide();
                }
            });
        }
    }

    public static MainActivity getInstance(){
        return instance;
    }

    private boolean initVideos(){
        // instance is set before the scan starts, and Pushe is initialized only on this path; a
        // false return means a permission request is pending.
        if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            instance=this;
            loadVideos(null,false);
            Pushe.initialize(this, true);
            return true;
        }
        return false;
    }
    /**
     * done runs on the main thread after the scan ends, whether it succeeded or threw. background
     * only skips showing the progress dialog; the hide at the end is posted either way.
     */
    public void loadVideos(final Runnable done,boolean background){
        if(!background) showProgress(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try{
                    while (loading) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    loading=true;
                    // Results go into a local map so videosByFolder changes only after the whole
                    // cursor is read; a failure midway leaves the previous map in place.
                    ConcurrentHashMap<String, ArrayList<FileModel>> scannedByFolder = new ConcurrentHashMap<>();
                    String[] projection = {MediaStore.Video.Media.DATA};
                    // Only the DATA path column is read, newest first by DATE_ADDED, so each
                    // folder's list is filled in that order before markNewAndSort receives it.
                    cursor = getContentResolver().query(MediaStore.Video.Media.getContentUri("external"), projection, null, null,
                            MediaStore.Video.Media.DATE_ADDED + " DESC");
                    while (cursor.moveToNext()) {
                        File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                        // Rows whose path no longer exists or names a directory are skipped. The
                        // files /a/x.mp4 and /a/y.mp4 both end up in the list under key /a.
                        if(!file.isDirectory()&&file.exists()) {
                            if (!scannedByFolder.containsKey(file.getParentFile().getAbsolutePath())) {
                                scannedByFolder.put(file.getParentFile().getAbsolutePath(), new ArrayList<FileModel>());
                            }
                            FileModel model = new FileModel(file);
                            scannedByFolder.get(file.getParentFile().getAbsolutePath()).add(model);
                        }
                    }
                    videosByFolder=PlayerPreferences.markNewAndSort(scannedByFolder);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long time=System.currentTimeMillis();
                            // A new adapter is built over the new map on every scan; a folder tap
                            // opens VideosListActivity with the folder path in the parent extra.
                            lv.setAdapter(new FoldersAdapter(videosByFolder) {
                                @Override
                                public void onFolderClick(String path, ArrayList<FileModel> videos) {
                                    Intent intent = new Intent(MainActivity.this, VideosListActivity.class);
                                    intent.putExtra("parent", path);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            });
                            // The empty layout shows only when the scan found no folder at all.
                            findViewById(R.id.empty_layout).setVisibility(videosByFolder.isEmpty()?View.VISIBLE:View.GONE);
                            Log.i("eeee","set adapter took "+(System.currentTimeMillis()-time));
                        }
                    });
                }catch (Exception e){
                    // Any exception during the scan is logged and dropped; callers see no failure,
                    // and done still runs.
                    e.printStackTrace();
                }finally {
                    // Closed here so that a scan that fails midway does not leak it.
                    if(cursor!=null) cursor.close();
                    // Cleared before done is posted, so done may start another scan without
                    // waiting on the flag.
                    loading=false;
                    if(done!=null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                done.run();
                            }
                        });
                    }
                    showProgress(false);
                    // Rebuilt from the current videosByFolder even after a failed scan, which then
                    // means the previous map; it is posted after the folder adapter runnable.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<FileModel> models=new ArrayList<>();
                            for(ArrayList<FileModel> list:MainActivity.videosByFolder.values()){
                                models.addAll(list);
                            }
                            ArrayAdapter<FileModel> adapter=new ArrayAdapter<FileModel>(MainActivity.this,R.layout.search_row,models);
                            searchView.setAdapter(adapter);
                        }
                    });
                }
            }
        });
    }
    @Override
    public void onPermissionResult(String permission, boolean granted) {
        // Only a grant retries initVideos; after a denial, instance stays unset and Pushe
        // uninitialized.
        if (granted) initVideos();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        getSupportActionBar().hide();
        ImageLoader.setThreadPoolSize(8);
        lv= (RecyclerView) findViewById(R.id.lv);
        searchButton=(ImageButton)findViewById(R.id.search_btn);
        refreshButton=(ImageButton)findViewById(R.id.refresh_btn);
        searchView=(AutoCompleteTextView)findViewById(R.id.actv);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the Done action is consumed with no further action, which stops the
                // system's default handling of it; other actions fall through.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    return true; //ok is pressed
                }
                return false; //let system handle this
            }
        });
        lv.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button toggles the field: closing clears the text and hides it, while
                // opening slides it in.
                if(searchView.getVisibility()==View.VISIBLE){
                    searchView.setText("");
                    searchView.setVisibility(View.GONE);
                }else{
                    ViewUtils.runOnPreDraw(searchView, new Runnable() {
                        @Override
                        public void run() {
                            // Starts offset to the right by the field's own width and moves to 0
                            // over 500 ms; the width is read inside the runOnPreDraw callback,
                            // which is registered before the field is made visible.
                            TranslateAnimation translate=new TranslateAnimation(searchView.getWidth(),0,0,0);
                            translate.setDuration(500);
                            searchView.startAnimation(translate);
                        }
                    });
                    searchView.setVisibility(View.VISIBLE);
                }
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVideos(null,false);
            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position refers to the adapter's current filtered items, so the item is read
                // back from the adapter rather than from videosByFolder.
                VideoPlayerActivity.launch(((FileModel) searchView.getAdapter().getItem(position)).getFile().getAbsolutePath(),null);
            }
        });
        // Called last because a scan posts updates to lv and searchView, which must already be
        // bound.
        initVideos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance=null;
    }

    @Override
    public void finish() {
        super.finish();
        instance=null;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search field and clears its text; only a second press leaves.
        if(searchView.getVisibility()==View.VISIBLE){
            searchView.setText("");
            searchView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }
}
