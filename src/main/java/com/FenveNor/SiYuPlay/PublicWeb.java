/*
 * Full-screen web page whose title and address come from the static SiYuPlayApplication.webTitle
 * and webUrl, read once in init(). JavaScript and DOM storage are turned on, and http and https
 * links open inside the same WebView. The back button closes the page rather than stepping back
 * through web history.
 */
package com.FenveNor.SiYuPlay;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;

/**
 * 通用网页：打开 SiYuPlayApplication.webUrl，标题为 webTitle（启动前由调用方设置）。
 */
public class PublicWeb extends BaseActivity {
    private ImageButton backBtn;
    private TextView web_title;
    private WebView webView;

    @Override
    protected int setViewId() {
        return R.layout.public_web;
    }

    @Override
    protected void findView() {
        backBtn = findViewById(R.id.backBtn);
        web_title = findViewById(R.id.web_title);
        webView = findViewById(R.id.webview1);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Reads the static values when the page starts, so a caller must set both before starting
        // this activity; later changes are ignored.
        web_title.setText(SiYuPlayApplication.webTitle);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages that use localStorage need DOM storage as well as JavaScript.
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http/https 链接留在本页打开
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                }
                // Other schemes fall through to the default handling, which does not load them
                // here.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(SiYuPlayApplication.webUrl);
    }

    @Override
    protected void initEvents() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole page even when the WebView has history to go back through.
                finish();
            }
        });
    }

    @Override
    protected void loadData() {

    }
}
