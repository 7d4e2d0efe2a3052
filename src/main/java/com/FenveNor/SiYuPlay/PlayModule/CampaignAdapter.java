/*
 * Feeds a RecyclerView from a list of PublicDataModel rows and shows each row either as a group
 * header or as a child item, chosen by the row's isGroup flag. getItemViewType picks the type, and
 * onCreateViewHolder inflates the matching layout into a GroupViewHolder or a ChildViewHolder.
 * onBindViewHolder then writes the group name or the item name. Only child rows get a tap handler,
 * which passes the tapped view and the bound position to the listener set through
 * setOnItemClickListener.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;

import java.util.List;

public class CampaignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These two codes are returned by getItemViewType and tested in onCreateViewHolder and
     * onBindViewHolder. They must stay distinct, or header rows would be inflated with the child
     * layout.
     */
    public static final int GROUP_ITEM_TYPE = 1;
    public static final int CHILD_ITEM_TYPE = 0;
    /**
     * The caller's list is stored by reference, not copied. Changes the caller makes to it show up
     * on later binds once the adapter is notified.
     */
    private List<PublicDataModel> mItemList;
    private Context context;
    private OnItemClickListener onItemClickListener = null;
    private OnRemoveBtnClickListener onRemoveBtnClickListener = null;
    private OnItemLongClickListener onItemLongClickListener = null;

    public CampaignAdapter(Context context, List<PublicDataModel> mItemList) {
        this.mItemList = mItemList;
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnRemoveBtnClickListener {
        void onItemClick(View v, int position);
    }

    public void setOnRemoveBtnClickListener(OnRemoveBtnClickListener onRemoveBtnClickListener) {
        this.onRemoveBtnClickListener = onRemoveBtnClickListener;
    }

    static class ChildViewHolder extends RecyclerView.ViewHolder {
        TextView shortcutsName;


        public ChildViewHolder(@NonNull View view) {
            super(view);
            shortcutsName = view.findViewById(R.id.shortcutsName);
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;

        public GroupViewHolder(@NonNull View view) {
            super(view);
            groupName = view.findViewById(R.id.group_name);
        }

    }

    public void setOnItemClickListener(CampaignAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View v, int position);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A row whose isGroup is true becomes a header, and every other row becomes a child.
        if (mItemList.get(position).isGroup()) {
            return GROUP_ITEM_TYPE;
        }
        return CHILD_ITEM_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Any view type other than GROUP_ITEM_TYPE falls through to the child layout and holder.
        if (viewType == GROUP_ITEM_TYPE) {
            View groupView = LayoutInflater.from(context).inflate(R.layout.classic_group_item, viewGroup, false);
            viewHolder = new GroupViewHolder(groupView);
        } else {
            View childView = LayoutInflater.from(context).inflate(R.layout.campaign_item, viewGroup, false);
            viewHolder = new ChildViewHolder(childView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is read from the holder, which onCreateViewHolder built for this same type.
        // That is why the casts below always match the holder class.
        int type = holder.getItemViewType();
        PublicDataModel item = mItemList.get(position);

        if (type == GROUP_ITEM_TYPE) {
            ((GroupViewHolder) holder).groupName.setText(item.getGroupName());
        } else {
            ((ChildViewHolder) holder).shortcutsName.setText(item.getName());
            // The listener field is read when the tap happens, not at bind time, so a listener set
            // after binding still gets taps. With no listener set, a tap does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }


}
