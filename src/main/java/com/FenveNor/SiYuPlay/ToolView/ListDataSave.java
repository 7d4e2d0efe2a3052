package com.FenveNor.SiYuPlay.ToolView;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 用 Gson 把 List 存进指定名字的 SharedPreferences 文件。
 * Read back without real element types: maps come back as mutable maps, lists as ArrayList and
 * numbers as Double, so callers read numbers through Number.
 */
public class ListDataSave {

    private SharedPreferences preferences;

    public ListDataSave(Context context, String preferenceName) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    /** 保存 List */
    public <T> void setDataList(String tag, List<T> datalist) {
        String strJson = new Gson().toJson(datalist);
        // commit() writes synchronously and blocks the calling thread until the file is written.
        preferences.edit().putString(tag, strJson).commit();
    }

    /** 获取 List，没有时返回新的空 ArrayList */
    public <T> List<T> getDataList(String tag) {
        String strJson = preferences.getString(tag, null);
        if (strJson == null) {
            // A new list each time, so callers may add to it without touching stored data.
            return new ArrayList<T>();
        }
        // T is erased at run time, so Gson builds elements from the JSON shape alone. A corrupted
        // stored value throws instead of returning an empty list.
        return new Gson().fromJson(strJson, new TypeToken<List<T>>() {
        }.getType());
    }
}
