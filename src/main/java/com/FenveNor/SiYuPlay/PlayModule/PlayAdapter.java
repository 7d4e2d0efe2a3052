/*
 * Lists PublicDataModel entries in a RecyclerView as group header rows and image tiles.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all choose the row kind from isGroup()
 * in the same way. Tiles load their picture with Glide from getPics() and show a default icon
 * until it arrives. Taps and long presses on tiles are forwarded, with the bound position, to
 * listeners registered through the two setters.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class PlayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; entries are read by position in getItemViewType and on each bind.
     */
    private List<PublicDataModel> mItemList;
    public Context context;

    public static final int CHILD_ITEM_TYPE=0;
    public static final int GROUP_ITEM_TYPE=1;


    /**
     * Both listeners start null and are checked before use, so an event with no registered
     * listener is dropped.
     */
    private OnItemClickListener onItemClickListener=null;
    private OnItemLongClickListener onItemLongClickListener=null;


    static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        public GroupViewHolder(View view){
            super(view);
            groupName=view.findViewById(R.id.group_name);
        }
    }

    class ChildViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;

        public ChildViewHolder(View view){
            super(view);
            itemImage = view.findViewById(R.id.device_image);
        }
    }

    public  PlayAdapter(Context context, List<PublicDataModel> itemList) {
        mItemList = itemList;
        this.context=context;
    }

    @Override
    public int getItemViewType(int position){
        if(mItemList.get(position).isGroup()){
            return GROUP_ITEM_TYPE;
        }
        else {
            return CHILD_ITEM_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Headers use device_group_item and tiles use play_item; unlike the mode grid, tiles are
        // not resized here.
        if(viewType==GROUP_ITEM_TYPE){
            View view = LayoutInflater.from(context).inflate(R.layout.device_group_item, parent, false);
            return new GroupViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(context).inflate(R.layout.play_item, parent, false);
            return new PlayAdapter.ChildViewHolder(view);
        }


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final int viewType=holder.getItemViewType();
        PublicDataModel publicDataModel=mItemList.get(position);

        if(viewType==GROUP_ITEM_TYPE){
            GroupViewHolder groupViewHolder=(GroupViewHolder)holder;
            groupViewHolder.groupName.setText(publicDataModel.getGroupName());

        }else {
            ChildViewHolder childViewHolder = (ChildViewHolder) holder;
            // Glide.with(context) ties the request to that context's lifecycle, and the
            // placeholder shows while loading. Because into() on a reused ImageView replaces that
            // view's earlier request, a recycled tile does not keep loading the previous entry's
            // picture.
            Glide.with(context).load(publicDataModel.getPics()).placeholder(R.mipmap.default_icon).into(childViewHolder.itemImage);

            //设置item点击事件

            childViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            //设置item长按事件
            childViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(v, position);
                    }
                    // Returning true consumes the long press even when no listener is set, so a
                    // long press never also fires the tap handler.
                    return true;
                }
            });

        }


    }

    @Override
    public int getItemCount() {
        // Counts headers and tiles together, so positions here match those used by the binders.
        return mItemList.size();
    }


    //条目点击监听
    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }
    //条目长按监听
    public interface OnItemLongClickListener{
        void onItemLongClick(View view, int position);
    }
    //编辑按钮点击监听
    public interface OnEditBtnClickListener{
        void onEditBtnClick(View view, int position);
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener){
        this.onItemLongClickListener=onItemLongClickListener;
    }


}
