/*
 * Shows the videos of one folder, whose path arrives as the parent extra, as a list taken from
 * MainActivity.videosByFolder. A search field can be toggled over the same files. A static
 * instance reference is set in onCreate and cleared in finish and onDestroy, so outside code such
 * as PlayerPreferences can call refreshList only while a screen exists.
 */
package com.player.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.player.adapters.VideosAdapter;
import com.player.models.FileModel;
import com.pelmera.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public class VideosListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView titleView;
    private AutoCompleteTextView searchInput;
    private ImageButton searchButton;
    private String parentPath;
    /**
     * Set in onCreate before the first refreshList and reset to null by any finish or onDestroy.
     */
    private static VideosListActivity instance;

    public static VideosListActivity getInstance() {
        return instance;
    }

    @Override
    public void finish() {
        super.finish();
        instance = null;
    }

    /**
     * Rebuilds both adapters from the current map entry. When the folder has dropped out of the
     * map, the screen backs out instead.
     */
    public void refreshList() {
        ArrayList<FileModel> files = MainActivity.videosByFolder.get(parentPath);
        if (files == null) {
            onBackPressed();
            return;
        }

        final VideosAdapter videosAdapter = new VideosAdapter(files) {
            @Override
            public void onVideoClick(FileModel fileModel) {
                // Passing the folder path lets the player step to the next and previous files in
                // it.
                VideoPlayerActivity.launch(fileModel.getFile().getAbsolutePath(), parentPath);
            }
        };
        recyclerView.setAdapter(videosAdapter);

        ArrayAdapter<FileModel> arrayAdapter = new ArrayAdapter<>(this, R.layout.search_row, files);
        searchInput.setAdapter(arrayAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videos_list_activity);
        getSupportActionBar().hide();

        recyclerView = (RecyclerView) findViewById(R.id.lv);
        titleView = (TextView) findViewById(R.id.base_name);
        searchButton = (ImageButton) findViewById(R.id.search_btn);
        searchInput = (AutoCompleteTextView) findViewById(R.id.actv);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        parentPath = getIntent().getStringExtra("parent");
        // The title is only the folder's last path segment, e.g. /sdcard/Movies gives Movies.
        titleView.setText(new File(parentPath).getName());

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the field clears the query; showing it slides the field in from the
                // right.
                if (searchInput.getVisibility() == View.VISIBLE) {
                    searchInput.setText("");
                    searchInput.setVisibility(View.GONE);
                } else {
                    ViewUtils.runOnPreDraw(searchInput, new Runnable() {
                        @Override
                        public void run() {
                            // The start offset equals the field's width, which is known only after
                            // layout, hence the pre-draw hook and the visibility change right
                            // after it. For example, a 600 px field starts 600 px to the right and
                            // slides to 0 in 500 ms.
                            TranslateAnimation animation = new TranslateAnimation(searchInput.getWidth(), 0, 0, 0);
                            animation.setDuration(500);
                            searchInput.startAnimation(animation);
                        }
                    });
                    searchInput.setVisibility(View.VISIBLE);
                }
            }
        });

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileModel fileModel = (FileModel) searchInput.getAdapter().getItem(position);
                // Search results launch with no parent, so next and previous do nothing for them.
                VideoPlayerActivity.launch(fileModel.getFile().getAbsolutePath(), null);
            }
        });

        instance = this;

        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
