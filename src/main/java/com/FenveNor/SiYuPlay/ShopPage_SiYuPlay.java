/*
 * Shop tab that shows the current device's ad URL in a WebView and tells the home page which way
 * it scrolls, so the bottom menu can hide or show. init() sets up the WebView and registers a
 * local receiver for the phone back key. loadData() and onHiddenChanged() both go through
 * loadAdUrl(), which reloads only when the URL has changed. The receiver is unregistered in
 * onDestroyView().
 */
package com.FenveNor.SiYuPlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;

/**
 * 商城页：用网页打开当前设备的广告链接，滑动时通知首页显示或隐藏底部菜单。
 */
public class ShopPage_SiYuPlay extends BaseFragment {
    private WebView webView;
    private LocalReceiver localReceiver;
    /**
     * Starts empty, so on the first call any non-empty adUrl counts as new and loads.
     */
    private String loadedUrl = "";

    @Override
    protected int setViewId() {
        return R.layout.shop_page;
    }

    @Override
    protected void findView(View view) {
        webView = view.findViewById(R.id.webview1);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http/https 链接留在本页打开
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 上拉（往回滚）0 显示底部菜单，下滑 1 隐藏
                if (scrollY != oldScrollY) {
                    Intent intent = new Intent("ScrollDirection");
                    // For example, scrollY 300 with oldScrollY 450 is a scroll back up and sends
                    // 0; scrollY 450 with oldScrollY 300 sends 1.
                    intent.putExtra("Direction", scrollY < oldScrollY ? 0 : 1);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PhoneBackBtn");
        localReceiver = new LocalReceiver();
        // Registered here and unregistered in onDestroyView(), so the receiver lives exactly as
        // long as the fragment's view.
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {
        loadAdUrl();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 再次显示时，设备换了广告链接才重新加载
        if (!hidden && webView != null) {
            loadAdUrl();
        }
    }

    private void loadAdUrl() {
        if (SiYuPlayApplication.nowSelectDevice != null) {
            String adUrl = SiYuPlayApplication.nowSelectDevice.getAdUrl();
            // Compares the URL with the last one loaded, so showing the tab again for the same
            // device keeps the current page and its history; a null adUrl leaves the old page in
            // place.
            if (adUrl != null && !adUrl.equals(loadedUrl)) {
                loadedUrl = adUrl;
                webView.loadUrl(adUrl);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver);
    }

    //手机返回键：网页能后退就后退
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If there is no web history, the broadcast does nothing here.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    }
}
