package com.FenveNor.SiYuPlay.MutualModule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Adapter for two row kinds: group header rows and child rows. It holds the caller's list, so the
 * caller must notify it after any change.
 */
public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<PublicDataModel> mItemList;
    private Context context;
    private OnItemClickListener onItemClickListener=null;
    private OnRemoveBtnClickListener onRemoveBtnClickListener=null;
    private OnItemLongClickListener onItemLongClickListener=null;
    public static final int GROUP_ITEM_TYPE = 1;
    public static final int CHILD_ITEM_TYPE = 0;
    public FriendsAdapter(Context c,List<PublicDataModel> itemList){
        mItemList=itemList;
        context=c;
    }

    /**
     * isGroup picks the type: 1 for a group row, 0 for a child row. onCreateViewHolder and
     * onBindViewHolder must agree on these values.
     */
    @Override
    public int getItemViewType(int position) {
        return mItemList.get(position).isGroup() ? GROUP_ITEM_TYPE : CHILD_ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP_ITEM_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.classic_group_item, parent, false);
            return new GroupViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.friends_item, parent, false);
            return new ChildViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's own type decides the cast. It matches the type returned for this position
        // when the holder was created.
        int itemViewType = holder.getItemViewType();
        PublicDataModel model = mItemList.get(position);

        if (itemViewType == GROUP_ITEM_TYPE) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.groupName.setText(model.getGroupName());
        } else {
            ChildViewHolder childViewHolder = (ChildViewHolder) holder;
            String pics = model.getPics();
            // A null pics means a local resource image. Any pending Glide load is cleared first,
            // so a recycled row's earlier URL load cannot overwrite the resource.
            if (pics == null) {
                Glide.with(context).clear(childViewHolder.itemImage);
                childViewHolder.itemImage.setImageResource(model.getImageId());
            } else {
                // Any non-null value, including "", goes through Glide, with default_icon shown
                // until the load finishes.
                Glide.with(context).load(pics).placeholder(R.mipmap.default_icon).into(childViewHolder.itemImage);
            }
            childViewHolder.device_title.setText(model.getTitle());
            // The listener is read at click time, so one set after binding still applies. A null
            // listener means clicks are ignored. Group rows get no click handler.
            childViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (onItemClickListener!=null){
                        onItemClickListener.onItemClick(view,position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    static class ChildViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView device_title;
        public ChildViewHolder(@NonNull View itemView) {
            super(itemView);
            itemImage=itemView.findViewById(R.id.device_image);
            device_title=itemView.findViewById(R.id.device_title);
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            groupName=itemView.findViewById(R.id.group_name);
        }
    }

    public void setOnItemClickListener(OnItemClickListener lis){
        this.onItemClickListener=lis;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener lis){
        this.onItemLongClickListener=lis;
    }

    public void setOnRemoveBtnClickListener(OnRemoveBtnClickListener lis){
        this.onRemoveBtnClickListener=lis;
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(View view, int position);
    }

    public interface OnRemoveBtnClickListener{
        void onItemClick(View view, int position);
    }
}
