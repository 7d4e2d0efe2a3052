package com.FenveNor.SiYuPlay.PublicAdapterAndModel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView adapter for one row layout. The list is kept by reference, so callers refill it and
 * call notifyDataSetChanged(). Subclasses fill each row in convert().
 * Fields stay private so they never hide the enclosing page's members inside anonymous subclasses.
 */
public abstract class PublicListViewAdapter<T> extends BaseAdapter {

    private Context mContext;
    private List<T> mData;
    private int mItemLayoutId;

    public PublicListViewAdapter(Context context, List<T> data, int itemLayoutId) {
        this.mContext = context;
        this.mData = data;
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        // Reads the list size on every call, so a refilled or emptied list shows after
        // notifyDataSetChanged(); a null list throws here.
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids move when items are inserted or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may still show an earlier item, so convert() must set every view it uses.
        ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
        convert(holder, position, getItem(position));
        return holder.getConvertView();
    }

    /** 填充一行 */
    public abstract void convert(ViewHolder holder, int position, T item);
}
