/*
 * Gear values arrive as local "DelimitValue" broadcasts; each is forwarded at once as a
 * "SendCustomizeData" broadcast and recorded into frequencyArr, while a MySurfaceView sized to the
 * full display runs alongside. A -1 gear that arrives after a recording has started ends a run: it
 * makes preserveBtn visible and starts the animation. Saving asks for a name, then stores the run
 * under a timestamp key in a map. That map is persisted as the single element of the
 * "AllFrequency" list. Leaving sends "RefuseDelimit" once anything has been saved, and destruction
 * sends a fixed "SendClassicData" payload before unregistering the receiver.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FenveNor.SiYuPlay.CustomDialog.EditDialog;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.ListDataSave;
import com.gyf.immersionbar.ImmersionBar;
import com.lihang.ShadowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.libpag.PAGFile;
import org.libpag.PAGView;

public class DelimitBoard extends Activity {

    private PAGView frequencyIcon;
    private ShadowLayout preserveBtn;

    /**
     * Becomes true after any successful save; the exit paths use it to decide whether to broadcast
     * "RefuseDelimit".
     */
    private Boolean isSaveData = false;//是否保存过频率

    /**
     * Gear values of the current run in arrival order, -1 entries included; it never starts with
     * -1 because the receiver skips -1 while the list is empty.
     */
    private List<Integer> frequencyArr = new ArrayList<>();//存储频率划定值的数组

    /**
     * After a save this list holds exactly one element, the map below, because saves clear it and
     * add that map back.
     */
    private List<Map<String, Map<String, List<Integer>>>> AllFrequency;
    /**
     * Keys are save times formatted to the second; values map the user-entered name to that run's
     * gear list.
     */
    private Map<String, Map<String, List<Integer>>> allFrequencyArr;
    private ListDataSave dataSave;

    private Timer bluetoothRadioTimer; // 连续蓝牙发送数据定时器

    /*局部广播*/
    private LocalBroadcastManager localBroadcastManager;//实例化本地广播管理器
    private IntentFilter intentFilter;//意图过滤器
    private DelimitBoard.LocalReceiver localReceiver;

    private MySurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).init();
        setContentView(R.layout.delimit_layout);

        preserveBtn = findViewById(R.id.preserveBtn);
        frequencyIcon = findViewById(R.id.frequencyIcon);

        mGLSurfaceView = findViewById(R.id.mGLSurfaceView);
        mGLSurfaceView.requestFocus();
        mGLSurfaceView.setFocusableInTouchMode(true);

        DisplayMetrics dm;//获取屏幕数据
        dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;//获取屏幕宽度
        int screenHeight = dm.heightPixels;//获取屏幕高度
        mGLSurfaceView.setScreenSize(screenWidth,screenHeight);//适配屏幕大小

        // The animation is played and paused by the receiver and the save paths, so it runs only
        // while a finished run waits to be saved.
        PAGFile pagFile = PAGFile.Load(getAssets(), "slip_animation.pag");
        frequencyIcon.setPath(pagFile.path());
        frequencyIcon.setRepeatCount(-1);
        frequencyIcon.setScaleMode(1);

        //实例化本地广播管理器
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //设置自定义广播到意图过滤器
        intentFilter = new IntentFilter();
        intentFilter.addAction("DelimitValue");
        //注册广播接收器，设置当前的广播接收器和意图过滤器
        localReceiver = new DelimitBoard.LocalReceiver();
        // Registered here and unregistered in onDestroy; its receiver is the only place that adds
        // to frequencyArr.
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);

        //保存数据
        dataSave = new ListDataSave(this, "mu_se");
        // Only element 0 is read; if nothing is stored yet, a fresh empty map is used, so the
        // first save starts from scratch.
        AllFrequency = dataSave.getDataList("AllFrequency");
        if(AllFrequency.isEmpty()){
            allFrequencyArr = new HashMap<>();
        }else{
            allFrequencyArr = AllFrequency.get(0);
        }
    }

    /*重开意识观察，退出当前界面*/
    public void exitTap(View view){
        // With no unsaved run the screen closes directly; otherwise the user is asked for a name
        // so the pending run can be kept.
        if(frequencyArr.isEmpty()){
            if(isSaveData){
                Intent newIntent = new Intent("RefuseDelimit");
                localBroadcastManager.sendBroadcast(newIntent);
            }
            finish();
        }
        else{
            EditDialog dialog = new EditDialog(this);
            dialog.mTitleTv.setText(R.string.rename_delimit_title);
            dialog.mMsgEt.setHint(R.string.rename_delimit_tip);
            // Names are capped at 12 characters.
            dialog.mMsgEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});//设置输入长度
            dialog.show();
            dialog.setOnPosNegClickListener(new EditDialog.OnPosNegClickListener() {
                @Override
                public void posClickListener(String msg) {
                    if(TextUtils.isEmpty(msg)){
                        Toast.makeText(DelimitBoard.this, R.string.rename_delimit_error, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // frequencyArr itself is stored here, not a copy, because the activity
                        // finishes right after and nothing clears it.
                        Map<String, List<Integer>> frequencyValue = new HashMap<>();
                        frequencyValue.put(msg, frequencyArr);

                        //to Date
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date =new Date(System.currentTimeMillis());
                        // Keys have one-second resolution, so two saves within the same second
                        // replace the earlier entry.
                        allFrequencyArr.put(sdf.format(date), frequencyValue);

                        // Rebuilds the list as [allFrequencyArr] and writes it under
                        // "AllFrequency" in the "mu_se" store.
                        AllFrequency.clear();
                        AllFrequency.add(allFrequencyArr);
                        dataSave.setDataList("AllFrequency", AllFrequency);
                        isSaveData = true;

                        Toast.makeText(DelimitBoard.this, R.string.preserve_success, Toast.LENGTH_SHORT).show();
                        if(isSaveData){
                            Intent newIntent = new Intent("RefuseDelimit");
                            localBroadcastManager.sendBroadcast(newIntent);
                        }
                        finish();
                    }
                }

                @Override
                public void negClickListener(String msg) {
                    // Cancel discards the pending run but still reports earlier saves before
                    // closing.
                    if(isSaveData){
                        Intent newIntent = new Intent("RefuseDelimit");
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                    finish();
                }
            });
        }
    }

    /*返回键与左上角返回按钮相同*/
    @Override
    public void onBackPressed() {
        // Passes null because exitTap never reads its view argument.
        exitTap(null);
    }

    /*保存意识强度*/
    public void preserveTap(View view){
        // Unlike exitTap, saving here keeps the screen open: the run is copied, frequencyArr is
        // cleared and the save prompt is hidden, so the next run can be recorded.
        EditDialog dialog = new EditDialog(this);
        dialog.mTitleTv.setText(R.string.rename_delimit_title);
        dialog.mMsgEt.setHint(R.string.rename_delimit_tip);
        dialog.mMsgEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});//设置输入长度
        dialog.show();
        dialog.setOnPosNegClickListener(new EditDialog.OnPosNegClickListener() {
            @Override
            public void posClickListener(String msg) {
                if(TextUtils.isEmpty(msg)){
                    Toast.makeText(DelimitBoard.this, R.string.rename_delimit_error, Toast.LENGTH_SHORT).show();
                }
                else {
                    Map<String, List<Integer>> frequencyValue = new HashMap<>();
                    //存副本，下面会清空原数组
                    frequencyValue.put(msg, new ArrayList<>(frequencyArr));

                    //to Date
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date =new Date(System.currentTimeMillis());
                    allFrequencyArr.put(sdf.format(date), frequencyValue);

                    AllFrequency.clear();
                    AllFrequency.add(allFrequencyArr);
                    dataSave.setDataList("AllFrequency", AllFrequency);
                    //新增慢后 清空
                    frequencyArr.clear();
                    preserveBtn.setVisibility(View.GONE);
                    frequencyIcon.pause();
                    isSaveData = true;

                    Toast.makeText(DelimitBoard.this, R.string.preserve_success, Toast.LENGTH_SHORT).show();
                }
            }

            // Cancel leaves the run and the visible save button as they are.
            @Override
            public void negClickListener(String msg) {
            }
        });
    }

    /*不保存意识强度*/
    public void noPreserveTap(View view){
        // Discards the pending run without saving and hides the save prompt; entries saved earlier
        // stay untouched.
        frequencyArr.clear();
        preserveBtn.setVisibility(View.GONE);
        frequencyIcon.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //重开意识观察，停止引导同步
        Intent newIntent = new Intent("SendClassicData");
        // This fixed payload is sent on every destroy, whether or not anything was saved.
        newIntent.putExtra("DeviceBluData", "20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(newIntent);
        //销毁广播
        localBroadcastManager.unregisterReceiver(localReceiver);
    }

    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -2 is the fallback when the extra is missing; only -1 is treated specially, so -2 is
            // forwarded and recorded like any gear.
            int nowGear = intent.getIntExtra("NowGear", -2);
            // Every value other than -1 is forwarded at once; -1 is never forwarded and only marks
            // the end of a run.
            if(nowGear != -1){
                //通知发送自定义数据挡位
                Intent newIntent = new Intent("SendCustomizeData");
                newIntent.putExtra("DeviceBluData", nowGear);
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(newIntent);
            }
            // Trace: 3, 5, -1 gives [3, 5, -1] and shows the save button after -1; a following 4
            // gives [3, 5, -1, 4] and hides it again, so one run can hold several -1 markers.
            if(frequencyArr.isEmpty()){
                //新的频率数据
                if(nowGear != -1){
                    frequencyArr.add(nowGear);
                }
            }
            else{
                frequencyArr.add(nowGear);
                if(nowGear != -1){
                    preserveBtn.setVisibility(View.GONE);
                    frequencyIcon.pause();
                }
                else {
                    preserveBtn.setVisibility(View.VISIBLE);//重见
                    frequencyIcon.play();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //surface
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //surface
        mGLSurfaceView.onPause();
    }
}
