package com.FenveNor.SiYuPlay.BaseClass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's tabs. Each time the view is made the hooks run in a fixed order: findView,
 * init, initEvents, loadData. loadData runs whether the tab is visible or not.
 */
public abstract class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With attachToRoot false the returned view is the layout root, and the fragment manager
        // adds it to the container itself.
        View rootView = inflater.inflate(setViewId(), container, false);
        findView(rootView);
        init(savedInstanceState);
        initEvents();
        // The whole sequence runs again each time the view is recreated, for example on return
        // from the back stack, so loadData must tolerate repeated calls.
        loadData();
        return rootView;
    }

    /** 页面布局 */
    protected abstract int setViewId();

    /** 查找控件 */
    protected abstract void findView(View rootView);

    /** 初始化 */
    protected abstract void init(Bundle savedInstanceState);

    /** 设置监听 */
    protected abstract void initEvents();

    /** 加载数据 */
    protected abstract void loadData();
}
