/*
 * Shows a list of FileModel videos in a RecyclerView with thumbnail, duration, name and size, plus
 * badges for new videos and for a matching .srt subtitle file, and passes taps to onVideoClick for
 * subclasses to override. The constructor sorts the given list and starts a thumbnail fetch for
 * each file before any row is bound.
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
import com.pelmera.util.ImageLoader;
import com.pelmera.utils.ViewUtils;
import com.pelmera.view.SmartRoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VideosAdapter extends RecyclerView.Adapter{
    private LayoutInflater inflater;
    private ArrayList<FileModel> videos;
    public VideosAdapter(ArrayList<FileModel> videos){
        inflater = LayoutInflater.from(MyApplication.getInstance());
        this.videos=videos;
        // Sorts the caller's own list in place, case-insensitively by file name, so the caller
        // sees the new order too.
        Collections.sort(this.videos, new Comparator<FileModel>() {
            @Override
            public int compare(FileModel lhs, FileModel rhs) {
                return lhs.getFile().getName().compareToIgnoreCase(rhs.getFile().getName());
            }
        });
        for(FileModel model:videos){
            // One fetch is started per video at construction, so a folder of 200 videos queues 200
            // loads up front.
            ImageLoader.with(MyApplication.getInstance()).load(model.getFile()).fetch();
        }
    }
    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VideoViewHolder holder = new VideoViewHolder(inflater.inflate(R.layout.video_row,parent,false));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        final FileModel model=videos.get(position);
        viewHolder.thumbnail.setImagePath(model.getFile().getAbsolutePath());
        viewHolder.durationView.setText(model.getDuration());
        viewHolder.nameView.setText(model.getName());
        viewHolder.sizeView.setText(model.getFileSize());
        // subtitle file next to the video, with the same base name
        File srtFile=new File(model.getFile().getParentFile().getAbsolutePath()+"/"+model.getFile().getName().replaceFirst("\\.[^.]*$","")+".srt");
        viewHolder.srtView.setVisibility(srtFile.exists()?View.VISIBLE:View.GONE);
        viewHolder.newView.setVisibility(model.isNew ? View.VISIBLE : View.GONE);
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoClick(model);
            }
        });
        // Each visible badge reserves another 34 dp beside the fixed 100 dp and 20 dp, so with
        // both badges the name may use the screen width minus 188 dp; unlike folder rows, a cap is
        // always set.
        int viewCount=0;
        if(model.isNew){
            viewCount++;
        }
        if(srtFile.exists()){
            viewCount++;
        }
        viewHolder.nameView.setMaxWidth((int)(Resources.getSystem().getDisplayMetrics().widthPixels
                - ViewUtils.dpToPx(50 + 40 + 10)
                - ViewUtils.dpToPx(20)
                - ViewUtils.dpToPx(34)*viewCount));
    }

    public void onVideoClick(FileModel model){

    }

    private class VideoViewHolder extends RecyclerView.ViewHolder{
        private TextView nameView,durationView,sizeView,newView,srtView;
        private SmartRoundedImageView thumbnail;
        private View rootView;
        public VideoViewHolder(View root) {
            super(root);
            thumbnail=(SmartRoundedImageView)root.findViewById(R.id.iv);
            nameView= (TextView) root.findViewById(R.id.name_tv);
            sizeView= (TextView) root.findViewById(R.id.size_tv);
            durationView= (TextView) root.findViewById(R.id.duration_tv);
            newView=(TextView)root.findViewById(R.id.new_tv);
            srtView=(TextView)root.findViewById(R.id.srt_tv);
            // Corner radius and shadow are set once per holder, not on each bind.
            thumbnail.setCornerPX(10);
            thumbnail.setShadowRadius(7);
            rootView=root;
        }
    }
}
