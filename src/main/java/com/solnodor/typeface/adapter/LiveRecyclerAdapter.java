/*
 * Shows LiveAppBean items as rows inflated from item_live_app, each with the bean's icon resource
 * and name. A tap on a row reports that row's position to the listener from setListener; with no
 * listener set, taps do nothing. The list is kept by reference, so a change to it needs a notify
 * call on the adapter before the rows show it.
 */
package com.solnodor.typeface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solnodor.typeface.R;
import com.solnodor.typeface.javabean.LiveAppBean;
import com.solnodor.typeface.listener.IOnItemClickListener;

import java.util.List;

/**
 * 直播应用列表: one row per app with its icon and name; a tap on a row reports its position.
 */
public class LiveRecyclerAdapter extends RecyclerView.Adapter<LiveRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private List<LiveAppBean> mList;
    private IOnItemClickListener mListener;

    public LiveRecyclerAdapter(Context context, List<LiveAppBean> list) {
        mContext = context;
        mList = list;
    }

    public void setListener(IOnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_live_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveAppBean bean = mList.get(position);
        holder.appIconIv.setImageResource(bean.getIcon());
        holder.appNameTv.setText(bean.getName());
        // A new click listener is set on each bind. It reads getAdapterPosition at tap time rather
        // than the bound position, so the reported index follows later inserts and removals;
        // during a pending removal it can be RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClickListener(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIconIv;
        TextView appNameTv;

        ViewHolder(View itemView) {
            super(itemView);
            appIconIv = itemView.findViewById(R.id.appIconIv);
            appNameTv = itemView.findViewById(R.id.appNameTv);
        }
    }
}
