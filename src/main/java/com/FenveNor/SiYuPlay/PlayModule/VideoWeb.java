/*
 * Lets the user open a typed web address in an embedded WebView while device frequency readings
 * are relayed and charted. A LocalReceiver registered on the app-wide localBroadcastManager takes
 * each "MusicFrequencyValue" broadcast. While no page is loading and the curve toggle is on, it
 * re-sends the value as "SendCustomizeData" and appends it to the line chart. Two panels share the
 * screen: startSearch swaps from the link panel to the web panel and saves the address as
 * "LastWebUrl", which init restores later, and switchLinkTap empties the WebView and swaps back.
 * Fullscreen video is shown by adding a black holder to the window's decor view, and customView is
 * the flag the back key checks. On destroy the screen clears "IsToLinkVideo", sends the fixed
 * "20,0,0" payload on "SendClassicData" and unregisters the receiver.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.ChartUtils;
import com.FenveNor.SiYuPlay.ToolView.MyEditText;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.tencent.qcloud.tuicore.TUIThemeManager;

import java.util.Locale;

public class VideoWeb extends BaseActivity {

    private MyEditText search_id;
    private WebView webView;
    private LineChart lineChart;
    private ProgressBar pg1;
    private ImageButton curveBtn;
    private ImageView videoLinkage;
    private LinearLayout video_link_layout;
    private LinearLayout web_layout;
    private ChartUtils chartUtils;
    /**
     * X position of the next chart point; it starts at 0, rises by one for each value that is
     * plotted, and nothing in this class resets it.
     */
    private int count = 0;
    /**
     * Gates both chart plotting and the "SendCustomizeData" relay in LocalReceiver; only
     * curveBtnTap flips it.
     */
    private boolean isShowCurve = true;
    /**
     * Set from the orientation of each configuration change.
     */
    private boolean isPortrait = true;
    /**
     * Registered in init and unregistered in onDestroy; both calls must stay paired on the same
     * localBroadcastManager.
     */
    private LocalReceiver localReceiver;
    private IntentFilter intentFilter;

    @Override
    protected int setViewId() {
        return R.layout.video_web;
    }

    @Override
    protected void findView() {
        lineChart = findViewById(R.id.lineChart);
        search_id = findViewById(R.id.search_id);
        webView = findViewById(R.id.webview1);
        curveBtn = findViewById(R.id.curveBtn);
        videoLinkage = findViewById(R.id.video_linkage);
        video_link_layout = findViewById(R.id.video_link_layout);
        web_layout = findViewById(R.id.web_layout);
        pg1 = findViewById(R.id.progressBar1);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        search_id.setMainLayout(this,R.id.feedback_main_layout);
        initWebView();
        chartUtils = new ChartUtils();
        chartUtils.initStateChart(lineChart);

        intentFilter = new IntentFilter();
        intentFilter.addAction("MusicFrequencyValue");
        localReceiver = new LocalReceiver();
        // The receiver hears only the "MusicFrequencyValue" action added to intentFilter just
        // above.
        SiYuPlayApplication.localBroadcastManager.registerReceiver(localReceiver, intentFilter);

        // The empty default means nothing was saved yet, and the field is then left as the layout
        // set it.
        if(!PreferenceUtil.getString("LastWebUrl","").isEmpty()){
            search_id.setText(PreferenceUtil.getString("LastWebUrl",""));
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, so the stored "IsToLinkVideo" flag reads false once this screen
        // is gone.
        PreferenceUtil.commitBoolean("IsToLinkVideo",false);
        Intent intent = new Intent("SendClassicData");
        intent.putExtra("DeviceBluData","20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
        // Without this the receiver would keep updating views and sending broadcasts for a
        // destroyed activity.
        SiYuPlayApplication.localBroadcastManager.unregisterReceiver(localReceiver);
    }

    /**
     * Runs on the main thread for each broadcast, so it can touch pg1, lineChart and count
     * directly.
     */
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Values that arrive while the progress bar is visible (a page is loading) or while
            // the curve is off are dropped entirely: they are not relayed, not plotted, and count
            // does not advance.
            if(pg1.getVisibility()==View.GONE && isShowCurve){
                // A broadcast with no "FrequencyValue" extra is treated as 0.
                int frequencyValue = intent.getIntExtra("FrequencyValue",0);
                // Re-shows the chart if it was hidden, so the new point is visible.
                if(lineChart.getVisibility()==View.GONE){
                    lineChart.setVisibility(View.VISIBLE);
                }
                // The value goes out unchanged as an int extra under "DeviceBluData".
                Intent intent1 = new Intent("SendCustomizeData");
                intent1.putExtra("DeviceBluData",frequencyValue);
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent1);
                // Example: with count at 0 and a value of 35, the point (0, 35) is added and count
                // becomes 1, so the next value lands at x = 1.
                chartUtils.addEntry(count,frequencyValue);
                count++;
            }
        }
    }

    //设置WebView
    private void initWebView(){
        WebSettings webSettings = webView.getSettings();
        // A wide viewport plus overview mode makes pages lay out at their own width and then scale
        // down to fit the screen.
        webSettings.setUseWideViewPort(true);//关键点
        webSettings.setLoadWithOverviewMode(true);//自适应屏幕
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setBuiltInZoomControls(true);//内置缩放机制
        webSettings.setDisplayZoomControls(false);//隐藏缩放控件
        webSettings.setJavaScriptEnabled(true);//设置js能用

        webSettings.setDomStorageEnabled(true);//自我储存
        webSettings.setAllowFileAccess(true);//支持加载本地图片
        webSettings.setLoadsImagesAutomatically(true);//图片加载

        //设置WebChromeClient类
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
            {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hiding the bar at 100 is also what lets LocalReceiver begin plotting, because it
                // checks for pg1 being GONE.
                if (newProgress == 100) {
                    pg1.setVisibility(View.GONE);//加载完网页进度条消失
                } else {
                    pg1.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                    pg1.setProgress(newProgress);//设置进度值
                }
            }

            @Override
            public View getVideoLoadingProgressView() {
                // Supplies an empty full-size frame as the loading view for video, in place of the
                // default one.
                FrameLayout frameLayout = new FrameLayout(VideoWeb.this);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Fullscreen requests from page video are routed to showCustomView, and their end
                // to hideCustomView.
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });

        //设置WebViewClient类
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                //根据协议的参数，判断是否是所需要的url
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);

        //DownloadListener监听，处理页面下载文件的情况
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) { //调用系统的浏览器处理下载
                // Downloads are not handled in-app; the URL is handed to whichever browsable
                // activity resolves it, and is dropped when none does.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. It leaves fullscreen first; otherwise it closes
        // the screen from the link panel, steps back through page history when it can, and closes
        // the screen once history is empty.
        if(keyCode ==  KeyEvent.KEYCODE_BACK){  //返回键
            if (customView != null) {  // 全屏播放状态下按下返回键先退出全屏
                hideCustomView();
            }else{
                if(video_link_layout.getVisibility()==View.VISIBLE){
                    finish();
                }else{
                    if(webView.canGoBack()){
                        webView.goBack();
                    }else{
                        finish();
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Non-null exactly while fullscreen video is shown; showCustomView sets it and hideCustomView
     * clears it.
     */
    private View customView;
    private FrameLayout fullscreenContainer;
    /**
     * Kept so hideCustomView can tell the WebView that fullscreen ended.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * One shared match-parent params object, used for both the video inside the holder and the
     * holder on the decor view.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // The decor view is cast to FrameLayout so the holder can be stacked over the entire
        // window, status bar area included.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        FrameLayout.LayoutParams layoutParams = COVER_SCREEN_PARAMS;
        layoutParams.setMargins(0, 0, 0, 0);
        FullscreenHolder fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, layoutParams);
        decorView.addView(fullscreenContainer, layoutParams);
        this.fullscreenContainer = fullscreenContainer;
        this.customView = view;
        // Hides the status bar so the video covers the whole screen.
        setStatusBarVisibility(false);
        this.customViewCallback = callback;
    }

    private void hideCustomView(){
        // Returns at once when not fullscreen, so the back key and onHideCustomView can call it at
        // any time.
        if (customView == null) {
            return;
        }
        setStatusBarVisibility(true);
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        decorView.removeView(fullscreenContainer);
        this.fullscreenContainer = null;
        this.customView = null;
        // The fields are cleared before the callback runs, so a new showCustomView triggered from
        // it is not rejected as a duplicate.
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }

    private void setStatusBarVisibility(boolean visible) {
        // setFlags changes only the bits in the mask: passing 0 clears FLAG_FULLSCREEN and shows
        // the status bar, and passing the flag sets it.
        int newVisibility = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(newVisibility, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** 全屏容器 */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down event is shown to MyEditText, and every event then goes through normal
        // dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            search_id.editTextEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void initEvents() {

        search_id.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done hides the keyboard if it is active and then loads the text; returning false
                // leaves the editor's default handling in place.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {//如果开启
                        inputMethodManager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //关闭软键盘
                    }
                    startSearch();
                }
                return false;
            }
        });
    }

    /**
     * Does the same thing as the keyboard Done action.
     */
    public void searchBtnTap(View view){
        startSearch();
    }

    private void startSearch(){
        // An empty field only shows a toast. Any other text is given to loadUrl exactly as typed,
        // with no scheme added.
        if(search_id.getText().toString().isEmpty()){
            Toast.makeText(VideoWeb.this,R.string.video_control_tip7,Toast.LENGTH_SHORT).show();
        }else{
            webView.loadUrl(search_id.getText().toString());
            video_link_layout.setVisibility(View.GONE);
            web_layout.setVisibility(View.VISIBLE);
            // Saved after the load call, so init will prefill this address next time.
            PreferenceUtil.commitString("LastWebUrl",search_id.getText().toString());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Re-derives the app language from the current locale. ja, de, fr, it, ru, es, pt, ko and
        // zh are kept as they are, and any other language becomes English. Only zh also sets
        // nowLanguage to "Chinese".
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        SiYuPlayApplication.systemLang = configuration.locale.getLanguage();
        if(SiYuPlayApplication.systemLang.equals("ja")) {
            configuration.locale = new Locale("ja");
            TUIThemeManager.getInstance().changeLanguage(this,"ja");
        }else if(SiYuPlayApplication.systemLang.equals("de")) {
            configuration.locale = new Locale("de");
            TUIThemeManager.getInstance().changeLanguage(this,"de");
        }else if(SiYuPlayApplication.systemLang.equals("fr")) {
            configuration.locale = new Locale("fr");
            TUIThemeManager.getInstance().changeLanguage(this,"fr");
        }else if(SiYuPlayApplication.systemLang.equals("it")) {
            configuration.locale = new Locale("it");
            TUIThemeManager.getInstance().changeLanguage(this,"it");
        }else if(SiYuPlayApplication.systemLang.equals("ru")) {
            configuration.locale = new Locale("ru");
            TUIThemeManager.getInstance().changeLanguage(this,"ru");
        } else if (SiYuPlayApplication.systemLang.equals("es")) {
            configuration.locale = new Locale("es");
            TUIThemeManager.getInstance().changeLanguage(this,"es");
        } else if (SiYuPlayApplication.systemLang.equals("pt")) {
            configuration.locale = new Locale("pt");
            TUIThemeManager.getInstance().changeLanguage(this,"pt");
        }else if (SiYuPlayApplication.systemLang.equals("ko")) {
            configuration.locale = new Locale("ko");
            TUIThemeManager.getInstance().changeLanguage(this,"ko");
        }else{
            if(SiYuPlayApplication.systemLang.equals("zh")) {
                configuration.locale = new Locale("zh");
                TUIThemeManager.getInstance().changeLanguage(this,"zh");
                SiYuPlayApplication.nowLanguage = "Chinese";
            }else{
                // Example: a locale language of "sv" matches no branch above and ends here as
                // English.
                configuration.locale = Locale.ENGLISH;
                TUIThemeManager.getInstance().changeLanguage(this,"en");
            }
        }
        // Applies the chosen locale to this activity's resources.
        resources.updateConfiguration(configuration, dm);

        // Re-read after the update, so an unsupported language such as "sv" is stored as "en".
        SiYuPlayApplication.systemLang = configuration.locale.getLanguage();
        // The linkage icon follows the new orientation: hidden in landscape, shown in portrait.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            isPortrait = false;
            videoLinkage.setVisibility(View.GONE);
        }else{
            isPortrait = true;
            videoLinkage.setVisibility(View.VISIBLE);
        }
        // The base class is called last, after language and orientation are applied.
        super.onConfigurationChanged(newConfig);
    }

    public void switchLinkTap(View view){
        // Does nothing while the link panel is already visible. Otherwise it stops loading, blanks
        // the page and wipes history and form data before showing the link panel again.
        if(video_link_layout.getVisibility()==View.GONE){
            // 停止加载
            webView.stopLoading();
            // 加载空白页
            webView.loadUrl("about:blank");
            // 移除子视图
            webView.removeAllViews();
            // 清除历史记录
            webView.clearHistory();
            // 清除表单数据
            webView.clearFormData();

            video_link_layout.setVisibility(View.VISIBLE);
            web_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Turning the curve off hides the chart and also stops LocalReceiver from relaying values;
     * turning it on shows the chart at once.
     */
    public void curveBtnTap(View view){
        if(isShowCurve){
            isShowCurve = false;
            curveBtn.setBackgroundResource(R.mipmap.curve_n);
            lineChart.setVisibility(View.GONE);
        }else{
            isShowCurve = true;
            curveBtn.setBackgroundResource(R.mipmap.curve_h);
            lineChart.setVisibility(View.VISIBLE);
        }
    }

}
