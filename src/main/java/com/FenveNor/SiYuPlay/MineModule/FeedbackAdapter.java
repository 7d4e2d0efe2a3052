/*
 * RecyclerView adapter for a list of PublicDataModel items that mixes group headers and image
 * cells. getItemViewType marks an item as a header when isGroup() is true, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. A header shows its group name. A
 * cell shows either a bundled image or, when it has a URL, a Glide-loaded picture with a remove
 * button. Taps on cells and remove buttons are reported through listener fields that may stay
 * null. The adapter keeps the caller's list object itself, so changes to that list must be
 * followed by RecyclerView's notify calls.
 */
package com.FenveNor.SiYuPlay.MineModule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * @description 反馈图片列表
 */
public class FeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PublicDataModel> mItemList;
    private Context context;

    //定义两种布局的Type
    public static final int CHILD_ITEM_TYPE = 0;
    /**
     * These are the only two view types; onCreateViewHolder treats anything other than
     * GROUP_ITEM_TYPE as a cell.
     */
    public static final int GROUP_ITEM_TYPE = 1;

    public FeedbackAdapter(Context context, List<PublicDataModel> myDataSet){
        this.mItemList = myDataSet;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        if (mItemList.get(position).isGroup())
            return GROUP_ITEM_TYPE;
        return CHILD_ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == GROUP_ITEM_TYPE){
            View view = LayoutInflater.from(context).
                    inflate(R.layout.classic_group_item, parent, false);
            return new FeedbackAdapter.GroupViewHolder(view);
        }else{
            View view = LayoutInflater.from(context).
                    inflate(R.layout.feedback_item, parent, false);
            return new FeedbackAdapter.ChildViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type is the one getItemViewType gave when the holder was created, so the
        // cast below matches the inflated layout.
        int type = holder.getItemViewType();

        PublicDataModel item = mItemList.get(position);

        if(type == GROUP_ITEM_TYPE){
            FeedbackAdapter.GroupViewHolder groupViewHolder = (FeedbackAdapter.GroupViewHolder) holder;
            groupViewHolder.groupName.setText(item.getGroupName());
        }else{
            FeedbackAdapter.ChildViewHolder childViewHolder = (FeedbackAdapter.ChildViewHolder) holder;
            String imageUrl = item.getPics() ;
            // A null URL means a local image: the remove button is hidden and getImageId()
            // supplies the drawable.
            if (imageUrl == null){
                childViewHolder.remove_image.setVisibility(View.GONE);
                childViewHolder.itemImage.setImageResource(item.getImageId());
            } else {
                childViewHolder.remove_image.setVisibility(View.VISIBLE);
                // default_icon is shown in the cell while the URL loads.
                Glide.with(context).load(imageUrl).placeholder(R.mipmap.default_icon).into(childViewHolder.itemImage);
                childViewHolder.remove_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onRemoveBtnClickListener!=null){
                            // The position reported is the one captured when this cell was bound.
                            onRemoveBtnClickListener.onItemClick(v,position);
                        }
                    }
                });
            }
            // Both kinds of cell get the item click listener, including local-image cells.
            childViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(onItemClickListener!=null){
                        onItemClickListener.onItemClick(v,position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * 分组头部布局
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView groupName;

        public GroupViewHolder(View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.group_name);
        }
    }

    /**
     * 分组里面的子项布局.
     */
    static class ChildViewHolder extends RecyclerView.ViewHolder {

        ImageView itemImage;
        ImageButton remove_image;

        /**
         * The layout must contain device_image and remove_image, or these fields are null and
         * binding throws.
         */
        public ChildViewHolder(View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.device_image);
            remove_image= itemView.findViewById(R.id.remove_image);
        }

    }


    private OnItemClickListener onItemClickListener=null;

    /**
     * Each listener field starts null and each shown callback checks for null first, so an unset
     * listener just ignores the tap.
     */
    private OnRemoveBtnClickListener onRemoveBtnClickListener=null;

    private OnItemLongClickListener onItemLongClickListener=null;

    public void setOnItemClickListener(FeedbackAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(FeedbackAdapter.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnRemoveBtnClickListener(FeedbackAdapter.OnRemoveBtnClickListener onRemoveBtnClickListener){
        this.onRemoveBtnClickListener=onRemoveBtnClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Reports a remove-button tap with the bound position; its method shares the name onItemClick
     * with OnItemClickListener, but the two types are separate.
     */
    public interface OnRemoveBtnClickListener {
        void onItemClick(View view, int position);
    }
}
