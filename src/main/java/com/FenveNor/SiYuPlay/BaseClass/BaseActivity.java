package com.FenveNor.SiYuPlay.BaseClass;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's pages. onCreate sets the layout and then runs the hooks in a fixed order:
 * findView, init, initEvents, loadData.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView runs before findView, so subclasses can look up views there, and the
        // later hooks can use those views.
        setContentView(setViewId());
        findView();
        init(savedInstanceState);
        initEvents();
        loadData();
    }

    /** 页面布局 */
    protected abstract int setViewId();

    /** 查找控件 */
    protected abstract void findView();

    /** 初始化 */
    protected abstract void init(Bundle savedInstanceState);

    /** 设置监听 */
    protected abstract void initEvents();

    /** 加载数据 */
    protected abstract void loadData();
}
