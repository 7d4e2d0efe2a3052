/*
 * Shows a MySurfaceView with a fixed 445dp height and relays each gear from local "DelimitValue"
 * broadcasts without recording it. When SiYuPlayApplication.isRemoteControl is set, gears and the
 * stop payload go as a JSON signal to the room friend through writeSignal; otherwise they go out
 * as local broadcasts. The surface view resumes when the fragment becomes visible. It pauses when
 * the fragment is hidden, and the fixed "SendClassicData" payload is sent then, as it is when the
 * view is destroyed.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.google.gson.Gson;

import java.util.HashMap;

public class DelimitBoard_Remote extends BaseFragment {

    private LocalBroadcastManager localBroadcastManager;//实例化本地广播管理器
    private IntentFilter intentFilter;//意图过滤器
    private LocalReceiver localReceiver;

    private MySurfaceView mGLSurfaceView;

    /**
     * Reused for every outgoing signal and cleared first, so each JSON object carries only userid,
     * data and mode.
     */
    HashMap<String,String> jsonMap = new HashMap<>();

    @Override
    protected int setViewId() {
        return R.layout.delimit_layout_remote;
    }

    @Override
    protected void findView(View view) {
        mGLSurfaceView = view.findViewById(R.id.mGLSurfaceView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        mGLSurfaceView.requestFocus();
        mGLSurfaceView.setFocusableInTouchMode(true);

        DisplayMetrics dm;//获取屏幕数据
        dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;//获取屏幕宽度
        // The height is fixed instead of taken from the display; at density 3.0, 445dp becomes
        // 1335 px.
        int screenHeight = dip2px(445);//固定高度445dp
        mGLSurfaceView.setScreenSize(screenWidth,screenHeight);//适配屏幕大小

        //实例化本地广播管理器
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext());
        //设置自定义广播到意图过滤器
        intentFilter = new IntentFilter();
        intentFilter.addAction("DelimitValue");
        //注册广播接收器，设置当前的广播接收器和意图过滤器
        localReceiver = new LocalReceiver();
        // Registered in init and unregistered in onDestroyView, so the receiver lives as long as
        // the view.
        localBroadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    @Override
    protected void initEvents() {

    }

    /**
     * Converts dp to pixels, rounded to the nearest value: 445dp at density 2.75 gives 1223.75 +
     * 0.5 = 1224.25, truncated to 1224.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is skipped; a missing extra yields -2, which is relayed like any gear.
            int nowGear = intent.getIntExtra("NowGear", -2);
            if(nowGear != -1){
                if(SiYuPlayApplication.isRemoteControl){
                    //向房间好友发送仙子码
                    jsonMap.clear();
                    jsonMap.put("userid",PreferenceUtil.getString("userid",""));
                    // The gear travels as a decimal string in the "data" field.
                    jsonMap.put("data", nowGear + "");
                    jsonMap.put("mode", "SendCustomizeData");
                    String jsonText = new Gson().toJson(jsonMap);
                    SiYuPlayApplication.writeSignal(jsonText,SiYuPlayApplication.roomFriendID);//通知好友，发送数据
                }
                else {
                    Intent newIntent = new Intent("SendCustomizeData");
                    newIntent.putExtra("DeviceBluData", nowGear);
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(newIntent);
                }
            }
        }
    }

    @Override
    protected void loadData() {
        // Resumes the surface only if this fragment is the visible one, matching the resume path
        // in setUserVisibleHint.
        if(getUserVisibleHint()){
            mGLSurfaceView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        // Sends the same stop payload as when the fragment is hidden, through whichever channel is
        // active, before releasing the receiver.
        super.onDestroyView();
        //重开意识观察，停止引导同步
        if(SiYuPlayApplication.isRemoteControl){
            //向房间好友发送仙子码
            jsonMap.clear();
            jsonMap.put("userid",PreferenceUtil.getString("userid",""));
            jsonMap.put("data", "20,0,0");
            jsonMap.put("mode", "SendClassicData");
            String jsonText = new Gson().toJson(jsonMap);
            SiYuPlayApplication.writeSignal(jsonText,SiYuPlayApplication.roomFriendID);//通知好友，发送数据
        }
        else {
            Intent newIntent = new Intent("SendClassicData");
            newIntent.putExtra("DeviceBluData", "20,0,0");
            SiYuPlayApplication.localBroadcastManager.sendBroadcast(newIntent);
        }
        //销毁广播
        localBroadcastManager.unregisterReceiver(localReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Guards against calls made before the fragment is attached, when findView has not yet set
        // mGLSurfaceView.
        if(isAdded()){
            // Hiding pauses the surface and sends the stop payload; showing only resumes the
            // surface.
            if(!isVisibleToUser){
                //surface
                mGLSurfaceView.onPause();
                //重开意识观察，停止引导同步
                if(SiYuPlayApplication.isRemoteControl){
                    //向房间好友发送仙子码
                    jsonMap.clear();
                    jsonMap.put("userid",PreferenceUtil.getString("userid",""));
                    jsonMap.put("data", "20,0,0");
                    jsonMap.put("mode", "SendClassicData");
                    String jsonText = new Gson().toJson(jsonMap);
                    SiYuPlayApplication.writeSignal(jsonText,SiYuPlayApplication.roomFriendID);//通知好友，发送数据
                }
                else {
                    Intent newIntent = new Intent("SendClassicData");
                    newIntent.putExtra("DeviceBluData", "20,0,0");
                    SiYuPlayApplication.localBroadcastManager.sendBroadcast(newIntent);
                }
            }
            else{
                //surface
                mGLSurfaceView.onResume();
            }
        }
    }
}
