package com.solnodor.typeface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solnodor.typeface.R;
import com.solnodor.typeface.javabean.PictureBean;
import com.solnodor.typeface.widget.MyVideoView;

import java.util.List;

/**
 * 相册页面: one full-screen page per picture or video. A picture shows through Glide; a video page
 * shows its cover and a play control, and a tap on the control plays the file in the page's
 * MyVideoView. A page that is bound again or recycled stops its video and shows the cover again.
 */
public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder> {

    private Context mContext;
    private List<PictureBean> mList;
    /**
     * Position of the playing video, -1 when none.
     */
    private int mPlayIndex = -1;
    /**
     * Player of the page that is playing; null (and the index -1) once it completes or its page
     * is reset.
     */
    private MyVideoView mPlayingView;

    public PictureAdapter(Context context, List<PictureBean> list) {
        mContext = context;
        mList = list;
    }

    /**
     * @return true while a video page is playing
     */
    public boolean getState() {
        return mPlayingView != null;
    }

    /**
     * @return position of the playing video, -1 when none
     */
    public int getIndex() {
        return mPlayIndex;
    }

    public void setPlayIndex(int playIndex) {
        mPlayIndex = playIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_picture, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // 播放完成: back to the cover and the play control
        holder.videoView.setOnCompletionListener(mp -> {
            resetPage(holder);
            holder.picPlay.setVisibility(View.VISIBLE);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PictureBean bean = mList.get(position);
        resetPage(holder);
        // A video's cover is its first frame, which Glide decodes from the same path.
        Glide.with(mContext).load(bean.getPath()).into(holder.picImage);
        holder.picPlay.setVisibility(bean.getType() == PictureBean.VIDEO ? View.VISIBLE : View.GONE);
        holder.picPlay.setOnClickListener(v -> {
            mPlayIndex = holder.getAdapterPosition();
            mPlayingView = holder.videoView;
            holder.picPlay.setVisibility(View.GONE);
            holder.picImage.setVisibility(View.GONE);
            holder.videoView.setVisibility(View.VISIBLE);
            holder.videoView.setVideoPath(bean.getUrlPath());
            holder.videoView.start();
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // The page left the screen or was redrawn: its video must not keep playing.
        resetPage(holder);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * Stops the page's video and shows its picture or cover again.
     */
    private void resetPage(ViewHolder holder) {
        if (holder.videoView == mPlayingView) {
            mPlayingView = null;
            mPlayIndex = -1;
        }
        holder.videoView.stopPlayback();
        holder.videoView.setVisibility(View.GONE);
        holder.picImage.setVisibility(View.VISIBLE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView picImage;
        MyVideoView videoView;
        ImageView picPlay;

        ViewHolder(View itemView) {
            super(itemView);
            picImage = itemView.findViewById(R.id.picImage);
            videoView = itemView.findViewById(R.id.picVideoView);
            picPlay = itemView.findViewById(R.id.picPlay);
        }
    }
}
