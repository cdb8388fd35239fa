/*
 * Lists one RecyclerView row per folder key of the map it is given, showing the folder name, its
 * video count and a new badge, and hands taps to onFolderClick for subclasses to override. The
 * keys are copied and sorted once in the constructor, while each bind reads the video list for a
 * key from the live map.
 */
package com.player.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.player.activities.MyApplication;
import com.player.models.FileModel;
import com.pelmera.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class FoldersAdapter extends RecyclerView.Adapter{
    private LayoutInflater inflater;
    private ArrayList<String> folderPaths = new ArrayList<>();
    private ConcurrentHashMap<String, ArrayList<FileModel>> videosByFolder;
    public FoldersAdapter(ConcurrentHashMap<String, ArrayList<FileModel>> videosByFolder){
        inflater = LayoutInflater.from(MyApplication.getInstance());
        this.folderPaths.addAll(videosByFolder.keySet());
        this.videosByFolder=videosByFolder;
        // sorted by display name, the storage root folder "0" showing as "Internal Memory"
        Collections.sort(folderPaths, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                File lhsFile = new File(lhs);
                File rhsFile = new File(rhs);
                lhs=lhsFile.getName().equals("0")?"Internal Memory":lhsFile.getName();
                rhs=rhsFile.getName().equals("0")?"Internal Memory":rhsFile.getName();
                // Compared case-insensitively on display names: /s/0 sorts as Internal Memory,
                // before /s/0/Movies, since i comes before m; two folders with the same name in
                // different parents compare equal.
                return lhs.compareToIgnoreCase(rhs);
            }
        });
    }
    @Override
    public int getItemCount() {
        return folderPaths.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FolderViewHolder holder = new FolderViewHolder(inflater.inflate(R.layout.folders_row,parent,false));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FolderViewHolder viewHolder = (FolderViewHolder) holder;
        final String folderPath=folderPaths.get(position);
        File f=new File(folderPath);
        viewHolder.nameView.setText(f.getName().equals("0") ? "Internal Memory" : f.getName());
        // The count text has no singular form: a folder with one video shows 1 Videos.
        viewHolder.countView.setText(videosByFolder.get(folderPath).size() + " Videos");
        boolean show=false;
        // The badge shows when at least one video in the folder is new; the loop stops at the
        // first one.
        for(FileModel model:videosByFolder.get(folderPath)){
            if(model.isNew){
                show=true;
                break;
            }
        }
        viewHolder.newView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Without the badge, 10000 px leaves the name effectively uncapped; with it, the cap is
        // the screen width minus 154 dp in total, e.g. 1080 px minus 462 px is 618 px where dpToPx
        // turns 1 dp into 3 px.
        int maxNameWidth=10000;
        if(show) {
            maxNameWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels
                    - ViewUtils.dpToPx(50+40+10)
                    - ViewUtils.dpToPx(20)
                    - ViewUtils.dpToPx(34));
        }
        viewHolder.nameView.setMaxWidth(maxNameWidth);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the list read from the map at tap time, not at bind time.
                onFolderClick(folderPath, videosByFolder.get(folderPath));
            }
        });
    }
    public void onFolderClick(String path,ArrayList<FileModel> videos){

    }

    private class FolderViewHolder extends RecyclerView.ViewHolder{
        private TextView nameView,countView,newView;
        private View rootView;
        public FolderViewHolder(View root) {
            super(root);
            rootView=root;
            nameView= (TextView) root.findViewById(R.id.name_tv);
            countView= (TextView) root.findViewById(R.id.count_tv);
            newView=(TextView)root.findViewById(R.id.new_tv);
        }
    }
}
