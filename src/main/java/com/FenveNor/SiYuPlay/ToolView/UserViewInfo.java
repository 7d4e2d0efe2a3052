/*
 * Holds one image for the preview library: its url, the thumbnail's bounds on screen and a video
 * url. It moves between components as a Parcelable, and the parcel constructor reads the fields in
 * the same order writeToParcel writes them (url, bounds, video url), so those two methods must
 * change together.
 */
package com.FenveNor.SiYuPlay.ToolView;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.previewlibrary.enitity.IThumbViewInfo;

/**
 * 大图预览的一张图片：地址和缩略图在屏幕上的位置。
 */
public class UserViewInfo implements IThumbViewInfo {

    private String url;
    private Rect mBounds;
    /**
     * Only filled in when rebuilt from a parcel; the url constructor leaves it null.
     */
    private String videoUrl;

    public UserViewInfo(String url) {
        this.url = url;
    }

    protected UserViewInfo(Parcel in) {
        url = in.readString();
        // Rect's class loader is passed so the nested parcelable can be created on the reading
        // side.
        mBounds = in.readParcelable(Rect.class.getClassLoader());
        videoUrl = in.readString();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Rect getBounds() {
        return mBounds;
    }

    /**
     * Bounds stay null until set; a null rect is written and read back as null.
     */
    public void setBounds(Rect bounds) {
        mBounds = bounds;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeParcelable(mBounds, flags);
        dest.writeString(videoUrl);
    }

    public static final Parcelable.Creator<UserViewInfo> CREATOR = new Parcelable.Creator<UserViewInfo>() {
        @Override
        public UserViewInfo createFromParcel(Parcel source) {
            return new UserViewInfo(source);
        }

        @Override
        public UserViewInfo[] newArray(int size) {
            return new UserViewInfo[size];
        }
    };
}
