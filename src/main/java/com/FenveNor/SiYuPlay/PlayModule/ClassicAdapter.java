/*
 * Shows a flat list of PublicDataModel entries in a RecyclerView, where entries flagged as groups
 * become header rows and all others become button cells. getItemViewType maps each entry to one of
 * two view types, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it
 * from the entry. A button cell uses one of two inner layouts: the one with the slider when its
 * picture is a web address and it has button index 1 with intensity regulation on, and the second
 * otherwise; cells with non-web pictures use the first layout with drawable resources. Taps and
 * finished slider drags go to listeners the host registers through the setters, together with the
 * bound position.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.PublicAdapterAndModel.PublicDataModel;
import com.FenveNor.SiYuPlay.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class ClassicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held as passed, not copied: the fragment clears and refills this same list and then notifies
     * the adapter, so counts and entries here follow those changes.
     */
    private List<PublicDataModel> mItemList;
    private Context context;
    /**
     * The fragment's span lookup compares against GROUP_ITEM_TYPE to let header rows take the
     * whole grid width.
     */
    public static final int CHILD_ITEM_TYPE = 0;
    public static final int GROUP_ITEM_TYPE = 1;

    public ClassicAdapter(Context mContext, List<PublicDataModel> itemList) {
        mItemList = itemList;
        context = mContext;
    }

    @Override
    public int getItemViewType(int position) {
        // For a list of [group, button, button] this returns 1, 0, 0.
        return mItemList.get(position).isGroup() ? GROUP_ITEM_TYPE : CHILD_ITEM_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 根据不同的 viewType 创建不同的 ViewHolder
        if (viewType == GROUP_ITEM_TYPE) {
            // Passing the parent with false gives the row the parent's layout params while leaving
            // attachment to RecyclerView.
            View view = LayoutInflater.from(context).inflate(R.layout.classic_group_item, parent, false);
            return new GroupViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.classic_item, parent, false);
            return new ChildViewHolder(view);
        }
    }

    // 自定义点击事件的接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemSliderListener {
        /**
         * Receives the bound position and the slider progress at the moment the drag ends.
         */
        void onItemSlider(int position,int sliderValue);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Stays null until a setter is called; the bind-time callbacks check for null, so events
     * before registration are dropped.
     */
    private OnItemClickListener onItemClickListener = null;

    private OnItemSliderListener  onItemSliderListener = null;

    private OnItemLongClickListener onItemLongClickListener = null;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The holder was created for this same view type, so each cast below matches the holder's
        // class.
        int itemViewType = holder.getItemViewType();
        PublicDataModel item = mItemList.get(position);
        // 根据不同的 ViewHolder 类型设置不同的 Bean
        if (itemViewType == GROUP_ITEM_TYPE) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            groupHolder.groupName.setText(item.getGroupName());
        } else {
            ChildViewHolder childHolder = (ChildViewHolder) holder;
            // A picture string containing "http" is loaded from the web with Glide; any other
            // entry takes its images from drawable resource ids.
            if(item.getPics().contains("http")){
                //网络图片数据
                if(item.getBtnIndex() == 1 && item.getIntensityRegulationState() == 1){
                    childHolder.cellLayout1.setVisibility(View.VISIBLE);
                    childHolder.cellLayout2.setVisibility(View.GONE);
                    //显示灵敏度的滑块
                    childHolder.itemName.setText(item.getName());
                    // Selected cells load the selected picture, enable the slider, and use the
                    // theme background with white text.
                    if(item.isSelect()){
                        Glide.with(context)
                                .load(item.getPicsSelect())
                                .placeholder(R.mipmap.default_icon) // 占位符表示材质图未加载时图片的显示
                                .into(childHolder.itemImage);
                        childHolder.classicSlider.setEnabled(true);
                        // The progress drawable is swapped per state, and the new drawable is
                        // given the old one's bounds so it draws in the same area without waiting
                        // for another layout pass.
                        Rect bounds = childHolder.classicSlider.getProgressDrawable().getBounds();
                        childHolder.classicSlider.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_bg2));
                        childHolder.classicSlider.getProgressDrawable().setBounds(bounds);
                        childHolder.cellView.setBackgroundColor(context.getResources().getColor(R.color.kThemeColor));
                        childHolder.itemName.setTextColor(context.getResources().getColor(R.color.white));
                    }else{
                        //设置未选中的数据
                        Glide.with(context)
                                .load(item.getPics())
                                .placeholder(R.mipmap.default_icon) // 占位符表示材质图未加载时图片的显示
                                .into(childHolder.itemImage);
                        // Disabling the slider of an unselected cell means only the selected
                        // button's strength can be dragged.
                        childHolder.classicSlider.setEnabled(false);
                        Rect bounds = childHolder.classicSlider.getProgressDrawable().getBounds();
                        childHolder.classicSlider.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_bg));
                        childHolder.classicSlider.getProgressDrawable().setBounds(bounds);
                        childHolder.cellView.setBackgroundColor(context.getResources().getColor(R.color.BgColor3));
                        childHolder.itemName.setTextColor(context.getResources().getColor(R.color.black));
                    }
                    // Progress is set after the drawable swap, from the value that
                    // onStopTrackingTouch writes back into the entry.
                    childHolder.classicSlider.setProgress(item.getSliderValue());
                }else{
                    // Both visibilities are set on every bind because a recycled holder may last
                    // have shown the other layout.
                    childHolder.cellLayout1.setVisibility(View.GONE);
                    childHolder.cellLayout2.setVisibility(View.VISIBLE);
                    childHolder.itemName2.setText(item.getName());
                    if(item.isSelect()){
                        Glide.with(context)
                                .load(item.getPicsSelect())
                                .placeholder(R.mipmap.default_icon) // 占位符表示材质图未加载时图片的显示
                                .into(childHolder.itemImage2);
                        // Background and text colour are written in both branches, so a recycled
                        // holder never keeps the colours of its previous entry.
                        childHolder.cellView.setBackgroundColor(context.getResources().getColor(R.color.kThemeColor));
                        childHolder.itemName2.setTextColor(context.getResources().getColor(R.color.white));
                    }else{
                        Glide.with(context)
                                .load(item.getPics())
                                .placeholder(R.mipmap.default_icon) // 占位符表示材质图未加载时图片的显示
                                .into(childHolder.itemImage2);
                        childHolder.cellView.setBackgroundColor(context.getResources().getColor(R.color.BgColor3));
                        childHolder.itemName2.setTextColor(context.getResources().getColor(R.color.black));
                    }
                }
            }else{
                // The local-resource branch uses the first layout and colours only the text, so it
                // shows that layout and resets the cell background an earlier bind may have left.
                childHolder.cellLayout1.setVisibility(View.VISIBLE);
                childHolder.cellLayout2.setVisibility(View.GONE);
                childHolder.cellView.setBackgroundColor(context.getResources().getColor(R.color.BgColor3));
                // Selection swaps between two image resource ids and two text colours.
                if(item.isSelect()){
                    childHolder.itemImage.setImageResource(item.getImageIdSelect());
                    childHolder.itemName.setTextColor(context.getResources().getColor(R.color.kThemeColor));
                }else{
                    childHolder.itemImage.setImageResource(item.getImageId());
                    childHolder.itemName.setTextColor(context.getResources().getColor(R.color.text_color2));
                }
                childHolder.itemName.setText(item.getName());
            }
            // Listeners are replaced on every bind, so each one reports the position passed to the
            // bind that set it.
            childHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onItemClickListener != null){
                        onItemClickListener.onItemClick(view,position);
                    }
                }
            });
            // Set for every button cell, including ones whose slider is hidden; only the end of a
            // drag acts, giving one callback per drag instead of one per progress step.
            childHolder.classicSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int jindu = seekBar.getProgress();
                    // The value is stored in the entry before the callback, so a rebind shows it
                    // and a later tap sends it.
                    item.setSliderValue(jindu);
                    if(onItemSliderListener != null){
                        onItemSliderListener.onItemSlider(position,jindu);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts header entries and button entries together.
        return mItemList.size();
    }

    /**
     * Holds the views of both inner layouts, since onBindViewHolder chooses between them per
     * entry.
     */
    class ChildViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        ImageView itemImage2;
        TextView itemName;
        TextView itemName2;
        SeekBar classicSlider;
        RelativeLayout cellView;
        RelativeLayout cellLayout1;
        RelativeLayout cellLayout2;
        public ChildViewHolder(View view) {
            super(view);
            itemImage = view.findViewById(R.id.device_image);
            itemImage2 = view.findViewById(R.id.device_image2);
            itemName = view.findViewById(R.id.device_name);
            itemName2 = view.findViewById(R.id.device_name2);
            classicSlider = view.findViewById(R.id.classicSlider);
            cellView = view.findViewById(R.id.cellView);
            cellLayout1 = view.findViewById(R.id.cellLayout1);
            cellLayout2 = view.findViewById(R.id.cellLayout2);
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView groupName;
        public GroupViewHolder(View view) {
            super(view);
            groupName = view.findViewById(R.id.group_name);
        }
    }

    /**
     * Each setter replaces the previous listener; passing null turns that callback off.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setOnItemSliderListener(OnItemSliderListener onItemSliderListener) {
        this.onItemSliderListener = onItemSliderListener;
    }
}
