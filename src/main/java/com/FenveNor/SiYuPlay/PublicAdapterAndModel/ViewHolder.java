/*
 * Caches one inflated row layout and its child views so ListView rows can be recycled without
 * repeated inflation or id searches. PublicListViewAdapter.getView calls get() with the recycled
 * row, hands the holder to convert(), and returns getConvertView(). The setters return the holder
 * so calls can be chained.
 */
package com.FenveNor.SiYuPlay.PublicAdapterAndModel;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.R;
import com.bumptech.glide.Glide;

/**
 * Row holder for PublicListViewAdapter: inflates the row once, keeps it in the row's tag and
 * caches the child views by id.
 */
public class ViewHolder {

    /**
     * Maps view id to child view for this one row; each recycled row has its own cache.
     */
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving it to the ListView to add the row.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // Storing the holder in the tag is what lets get() find it again when the row comes back
        // as convertView.
        mConvertView.setTag(this);
    }

    /** 复用 convertView 的 holder，没有时新建 */
    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // Assumes every recycled row was built by this class with the same layout, because the tag
        // is cast without a check.
        return (ViewHolder) convertView.getTag();
    }

    View getConvertView() {
        return mConvertView;
    }

    /** 通过 id 取控件，调用方自行转型 */
    public View getView(int viewId) {
        View view = mViews.get(viewId);
        // A null lookup result is stored too, but it reads as a miss and is searched again on the
        // next call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView view = (TextView) getView(viewId);
        view.setText(text);
        return this;
    }

    /** 网络图片，url 为空时显示默认头像 */
    public ViewHolder setImageByUrl(int viewId, String url) {
        ImageView view = (ImageView) getView(viewId);
        // Glide is bound to the view, so the request follows that view's lifecycle; the mipmap is
        // shown until the image arrives.
        Glide.with(view).load(url).placeholder(R.mipmap.default_icon).into(view);
        return this;
    }
}
