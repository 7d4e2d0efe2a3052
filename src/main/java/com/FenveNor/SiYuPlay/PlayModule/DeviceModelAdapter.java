/*
 * Shows a flat list of PublicDataModel entries in a RecyclerView: entries flagged as groups become
 * header rows showing a group name, and all others become mode tiles, each half the screen wide.
 * getItemViewType reads isGroup() to pick one of two type codes. onCreateViewHolder inflates the
 * layout for that code, and onBindViewHolder casts the holder back by the same code before filling
 * it. A tile's picture and label come from matching its title against a fixed set of keys. Taps on
 * tiles go to the listener set through setOnItemClickListener, together with the row's position.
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
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;

import java.util.List;

public class DeviceModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Held by reference, not copied, and read directly by getItemCount and the binders, so the
     * caller's changes to this list show up once the adapter is notified.
     */
    private List<PublicDataModel> mItemList;
    private Context context;

    /**
     * Type codes returned by getItemViewType; onCreateViewHolder and onBindViewHolder both branch
     * on them, so the two values must stay distinct.
     */
    public static final int CHILD_ITEM_TYPE=0;
    public static final int GROUP_ITEM_TYPE=1;


    /**
     * Null until a setter is called; the tap handler checks for null, so taps made before a
     * listener is registered are ignored.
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
        TextView itemName;

        public ChildViewHolder(View view) {
            super(view);
            itemImage = view.findViewById(R.id.device_image);
            itemName = view.findViewById(R.id.device_name);
        }
    }

    public  DeviceModelAdapter(Context context, List<PublicDataModel> itemList) {
        mItemList = itemList;
        this.context=context;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the isGroup flag decides the row kind; a non-group entry becomes a tile whatever
        // its title.
        if(mItemList.get(position).isGroup()){
            return GROUP_ITEM_TYPE;
        }
        else {
            return CHILD_ITEM_TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType==GROUP_ITEM_TYPE){
            View view = LayoutInflater.from(context).inflate(R.layout.classic_group_item, parent, false);
            return new DeviceModelAdapter.GroupViewHolder(view);
        }

        else {
            View view = LayoutInflater.from(context).inflate(R.layout.model_item, parent, false);

            // Layout params exist here because inflate was given the parent with attachToRoot
            // false, which lets the width be overridden before the view is attached.
            ViewGroup.LayoutParams lp=view.getLayoutParams();
            // 每个条目宽度为屏幕宽度的一半
            lp.width=PreferenceUtil.getMobileWidth(context)/2;
            view.setLayoutParams(lp);


            return new DeviceModelAdapter.ChildViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Uses the holder's own type rather than re-reading the list, so the cast below always
        // matches the layout the holder was created with.
        final int viewType=holder.getItemViewType();
        PublicDataModel publicDataModel=mItemList.get(position);

        if(viewType==GROUP_ITEM_TYPE){
            GroupViewHolder groupViewHolder=(GroupViewHolder)holder;
            groupViewHolder.groupName.setText(publicDataModel.getGroupName());
        }

        else {
            DeviceModelAdapter.ChildViewHolder childViewHolder = (DeviceModelAdapter.ChildViewHolder) holder;
            // Titles are compared exactly and case-sensitively against fixed keys, and at most one
            // branch matches; a title matching none leaves the image and name as they were. The
            // keys voice_control_mode and sound_control_mode share one picture but get different
            // labels.
            if(publicDataModel.getTitle().equals("ai_mode")){
                childViewHolder.itemImage.setImageResource(R.mipmap.ai_mode);
                childViewHolder.itemName.setText(context.getString(R.string.ai_pattern));
            }
            if(publicDataModel.getTitle().equals("classic_mode")){
                childViewHolder.itemImage.setImageResource(R.mipmap.classic_mode);
                childViewHolder.itemName.setText(context.getString(R.string.classic_pattern));
            }
            if(publicDataModel.getTitle().equals("video_mode")){
                childViewHolder.itemImage.setImageResource(R.mipmap.video_mode);
                childViewHolder.itemName.setText(context.getString(R.string.video_pattern));
            }
            if(publicDataModel.getTitle().equals("campaign")){
                childViewHolder.itemImage.setImageResource(R.mipmap.campaign_mode);
                childViewHolder.itemName.setText(context.getString(R.string.campaign_pattern));
            }
            if(publicDataModel.getTitle().equals("voice_control_mode")){
                childViewHolder.itemImage.setImageResource(R.mipmap.sound_control_mode);
                childViewHolder.itemName.setText(context.getString(R.string.speech_pattern));
            }
            if(publicDataModel.getTitle().equals("shake")){
                childViewHolder.itemImage.setImageResource(R.mipmap.shake);
                childViewHolder.itemName.setText(context.getString(R.string.shake_pattern));
            }
            if(publicDataModel.getTitle().equals("draw_a_stroke")){
                childViewHolder.itemImage.setImageResource(R.mipmap.draw_a_stroke);
                childViewHolder.itemName.setText(context.getString(R.string.swipe_pattern));
            }
            if(publicDataModel.getTitle().equals("sound_control_mode")){
                childViewHolder.itemImage.setImageResource(R.mipmap.sound_control_mode);
                childViewHolder.itemName.setText(context.getString(R.string.voice_pattern));
            }

            //设置item点击事件

            childViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the view and the position captured at bind time; header rows never
                    // get this handler, so only tiles respond to taps.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });

        }


    }

    @Override
    public int getItemCount() {
        // Counts headers and tiles together, matching the positions passed to the other methods.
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

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener){
        this.onItemLongClickListener=onItemLongClickListener;
    }


}
