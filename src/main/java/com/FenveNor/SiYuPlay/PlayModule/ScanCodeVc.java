/*
 * An activity that adds a device by its code, which is typed into a six-box field, scanned as a QR
 * code by the camera, or read from a QR code in a gallery photo. Two tabs switch the screen
 * between camera scanning (startScan) and typed input (stopScan). loadData opens it in typed-input
 * mode. Each path ends in addDeviceCode, which posts the code to the server and closes the screen
 * once any reply or failure arrives. mCameraScan is built in init, so init must run before either
 * tab method, and the executor serves photo parsing until onDestroy shuts it down.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.GlideEngine;
import com.gyf.immersionbar.ImmersionBar;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.BaseCameraScan;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.config.ResolutionCameraConfig;
import com.king.view.viewfinderview.ViewfinderView;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.util.CodeUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.tuo.customview.VerificationCodeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * 扫码
 */
public class ScanCodeVc extends BaseActivity implements CameraScan.OnScanResultCallback {

    private TextView chat_title;
    private ImageView chat_line;
    private TextView friend_title;
    private ImageView friend_line;
    private ImageButton flashlightBtn;
    private PreviewView previewView;
    private ViewfinderView viewfinderView;
    private ImageButton backBtn;
    private VerificationCodeView codeView;
    private LinearLayout codeInputView;
    private RelativeLayout bottomView;

    /**
     * Mirrors the torch state set last by flashlightBtnTap. It starts false, and neither tab
     * method resets it when the camera is stopped or started.
     */
    private boolean flashlightState=false;          //闪光灯状态
    /**
     * Written only by inputComplete, and only with content of exactly six characters.
     */
    private String codeStr;
    private CameraScan mCameraScan;
    private Vibrator mVibrator;//震动器
    /**
     * A single thread, so photo parses run one at a time in the order they are submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected int setViewId() {
        return R.layout.scan_code;
    }

    @Override
    protected void findView() {
        chat_title=findViewById(R.id.chat_title);
        chat_line=findViewById(R.id.chat_line);
        friend_title=findViewById(R.id.friend_title);
        friend_line=findViewById(R.id.friend_line);
        flashlightBtn=findViewById(R.id.flashlightBtn);
        previewView=findViewById(R.id.previewView);
        viewfinderView=findViewById(R.id.viewfinderView);
        backBtn=findViewById(R.id.backBtn);
        codeView=findViewById(R.id.codeView);
        codeInputView=findViewById(R.id.codeInputView);
        bottomView=findViewById(R.id.bottomView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        DecodeConfig decodeConfig = new DecodeConfig();
        // QR_CODE_HINTS limits decoding to QR codes, and full-area scan decodes a code anywhere in
        // the frame, not only inside the viewfinder box.
        decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)
                .setFullAreaScan(true);
        mCameraScan = new BaseCameraScan<>(this, previewView);
        // Library vibration is off because each result path calls mVibrator.vibrate(100) itself,
        // so typed, scanned and photo codes give the same 100 ms buzz.
        mCameraScan.setOnScanResultCallback(this)
                .setAnalyzer(new MultiFormatAnalyzer(decodeConfig))
                .setVibrate(false)
                .setCameraConfig(new ResolutionCameraConfig(this, ResolutionCameraConfig.IMAGE_QUALITY_720P));
        mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void initEvents() {
        codeView.setInputCompleteListener(new VerificationCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                // Fires only on a full code: content shorter or longer than six characters sends
                // nothing, and deleteContent does nothing.
                if (codeView.getInputContent().length()==6) {
                    codeStr=codeView.getInputContent();
                    // Focus is cleared and the keyboard hidden before the request, because the
                    // screen closes as soon as the reply arrives.
                    codeView.getEditText().clearFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(codeView.getEditText().getWindowToken(), 0);
                    }
                    addDeviceCode(codeStr);
                    mVibrator.vibrate(100);
                }
            }

            @Override
            public void deleteContent() {

            }
        });
    }

    @Override
    protected void loadData() {
        // The screen opens in typed-input mode with the camera stopped, and the camera only starts
        // when the chat_btn tab is chosen.
        stopScan();
    }

    public void selectTab(View theView){
        // Click handler for both tabs: chat_btn starts camera scanning, friend_btn shows code
        // input, and any other view id does nothing.
        int id = theView.getId();
        if (id == R.id.chat_btn) {
            startScan();
        } else if (id == R.id.friend_btn) {
            stopScan();
        }
    }

    /**
     * Switches the screen to typed input: dark status-bar text, a bold 20 sp friend tab with its
     * underline, a plain 18 sp chat tab, the camera stopped and hidden, and the input field
     * focused.
     */
    private void stopScan(){
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();

        backBtn.setImageResource(R.mipmap.back_btn);

        friend_title.setTypeface(Typeface.DEFAULT_BOLD);
        friend_title.setTextSize(20);
        friend_title.setTextColor(getResources().getColor(R.color.black));
        friend_line.setVisibility(View.VISIBLE);

        chat_title.setTypeface(Typeface.DEFAULT);
        chat_title.setTextSize(18);
        chat_title.setTextColor(getResources().getColor(R.color.black));
        chat_line.setVisibility(View.GONE);

        // The camera is stopped before its preview is hidden, so it does not keep running behind
        // the input form.
        mCameraScan.stopCamera();
        previewView.setVisibility(View.GONE);
        viewfinderView.setVisibility(View.GONE);
        codeInputView.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.GONE);
        // The edit text is made focusable first, because requestFocus on a view that cannot take
        // focus has no effect.
        codeView.getEditText().setFocusable(true);
        codeView.getEditText().setFocusableInTouchMode(true);
        codeView.getEditText().requestFocus();

        //使用定时任务 指定几秒钟后 弹出键盘，这里延时500毫秒
        // The timer is cancelled by its one task, so its thread ends after showing the keyboard.
        final Timer keyboardTimer = new Timer();
        // The task runs on the timer's own background thread rather than the UI thread.
        keyboardTimer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(codeView.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                }
                keyboardTimer.cancel();
            }
        }, 500);
    }

    /**
     * The reverse of stopScan: white text and the second back icon over the preview, a bold chat
     * tab, the camera started, and the input and keyboard put away.
     */
    private void startScan(){
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .init();

        backBtn.setImageResource(R.mipmap.back_btn2);

        chat_title.setTypeface(Typeface.DEFAULT_BOLD);
        chat_title.setTextSize(20);
        chat_title.setTextColor(getResources().getColor(R.color.white));
        chat_line.setVisibility(View.VISIBLE);

        friend_title.setTypeface(Typeface.DEFAULT);
        friend_title.setTextSize(18);
        friend_title.setTextColor(getResources().getColor(R.color.white));
        friend_line.setVisibility(View.GONE);

        mCameraScan.startCamera();
        previewView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
        codeInputView.setVisibility(View.GONE);
        bottomView.setVisibility(View.VISIBLE);
        codeView.getEditText().clearFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(codeView.getEditText().getWindowToken(), 0);
        }
    }

    @Override
    public void onScanResultCallback(AnalyzeResult result) {
        // Analysis is turned off first so further frames don't post the same code again. It is
        // never turned back on, since every reply to addDeviceCode closes the screen.
        mCameraScan.setAnalyzeImage(false);
        // The decoded result object is turned into its text form and sent like a typed code.
        addDeviceCode(result.getResult().toString());
        mVibrator.vibrate(100);
    }

    /**
     * Posts the code as product_code with the user's token and language. A network failure shows
     * an error and closes the screen. Any parsed reply shows the server's errmsg and closes it. A
     * reply that fails to parse shows the network error and closes it too.
     */
    private void addDeviceCode(String code){
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // The code goes as a single form field, product_code, and nothing checks its length here.
        final FormBody formBody=new FormBody.Builder()
                .add("product_code",code)
                .build();
        final Request request = new Request.Builder()
                .url("https://service.example:4403/users/addcode/")
                .addHeader("token", SiYuPlayApplication.tokenUser)
                .addHeader("language", SiYuPlayApplication.nowLanguage)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScanCodeVc.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response backData) throws IOException {
                // The body is read on OkHttp's callback thread, because reading it on the main
                // thread would block on the network. Only the parsed handling moves to the UI
                // thread.
                final String ret = backData.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(ret);
                            // Both keys must be present: a missing code or errmsg throws into the
                            // catch, which shows network_error. For example
                            // {"code":200,"errmsg":"ok"} toasts "ok", broadcasts and closes, while
                            // {"code":400,"errmsg":"x"} toasts "x" and closes.
                            int code = object.getInt("code");
                            String errmsg = object.getString("errmsg");
                            if (code == 200) {
                                Toast.makeText(ScanCodeVc.this, errmsg, Toast.LENGTH_SHORT).show();

                                // Only a 200 reply tells other screens, through the application's
                                // local broadcast manager, to refresh with WhichType 1.
                                Intent RefreshPlayPage = new Intent("RefreshPlayPage");
                                RefreshPlayPage.putExtra("WhichType", 1);
                                SiYuPlayApplication.localBroadcastManager.sendBroadcast(RefreshPlayPage);

                                finish();
                            } else {
                                Toast.makeText(ScanCodeVc.this, errmsg, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ScanCodeVc.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The camera and the photo executor are released before the superclass tears down the
        // activity. The status bar is then reset to dark text for the screen underneath.
        mCameraScan.release();
        executor.shutdown();
        super.onDestroy();
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .init();
    }

    /**
     * Finishes without sending anything; onDestroy then releases the camera and executor.
     */
    public void closeScanCode(View theView){
        finish();
    }

    /**
     * Queues work on the single photo thread shared with every other parse.
     */
    private void asyncThread(Runnable action) {
        executor.execute(action);
    }

    /**
     * The bitmap is decoded on the calling thread and the QR is parsed on the executor. A found code
     * goes to addDeviceCode on the UI thread; none toasts device_code_error and the page stays.
     */
    private void parsePhoto(String path) {
        // The catch covers decoding the bitmap and queueing the task. Anything thrown later inside
        // the lambda runs on the executor, outside this try.
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            asyncThread(() -> {
                // QR parsing runs on the executor thread, and the result goes back to the UI
                // thread before any toast or request.
                String result = CodeUtils.parseCode(bitmap);
                runOnUiThread(() -> {
                    if (result == null) {
                        Toast.makeText(ScanCodeVc.this, R.string.device_code_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    addDeviceCode(result);
                    mVibrator.vibrate(100);
                });
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void albumBtnTap(View theView){
        // Opens an image-only gallery with no camera entry and a limit of one picture. Luban
        // compresses the chosen file, and onResult then hands its path to parsePhoto.
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .isDisplayCamera(false)
                .setMaxSelectNum(1)
                .isMaxSelectEnabledMask(true)
                .setCompressEngine(new CompressFileEngine() {
                    @Override
                    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
                        // ignoreBy(1) sets the size threshold in kilobytes, so only files under 1
                        // KB are passed through uncompressed.
                        Luban.with(context).load(source).ignoreBy(1).setCompressListener(new OnNewCompressListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(String source, File compressFile) {
                                if (call != null) {
                                    // Reports the compressed file for this source. onError reports
                                    // null for it instead, and both are skipped when no callback
                                    // was given.
                                    call.onCallback(source, compressFile.getAbsolutePath());
                                }
                            }

                            @Override
                            public void onError(String source, Throwable e) {
                                if (call != null) {
                                    call.onCallback(source, null);
                                }
                            }
                        }).launch();
                    }
                }).forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> result) {
                // Only the first item is read, since setMaxSelectNum(1) allows one. Cancelling the
                // gallery does nothing.
                String photoPath=result.get(0).getAvailablePath();
                parsePhoto(photoPath);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void flashlightBtnTap(View theView){
        // Flips the flag, the icon and the torch together, so the button image always matches the
        // last torch request.
        if (flashlightState){
            flashlightState=false;
            flashlightBtn.setImageResource(R.mipmap.flashlight_n);
            mCameraScan.enableTorch(false);
        }else {
            flashlightState=true;
            flashlightBtn.setImageResource(R.mipmap.flashlight_h);
            mCameraScan.enableTorch(true);
        }
    }
}
