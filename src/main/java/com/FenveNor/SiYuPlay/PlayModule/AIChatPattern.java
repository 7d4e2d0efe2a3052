/*
 * A tab whose setup hooks are all empty; its only behavior is broadcasting the device stop command
 * "20,0,0" as "SendClassicData" whenever the tab becomes hidden or its view is destroyed.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;

/**
 * AI 模式的标签页。代码里没有 AI 服务，这里只负责离开时让设备停止。
 */
public class AIChatPattern extends BaseFragment {

    @Override
    protected int setViewId() {
        return R.layout.ai_chat_pattern;
    }

    @Override
    protected void findView(View view) {

    }

    @Override
    protected void init(Bundle savedInstanceState) {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isAdded skips visibility hints that arrive before the fragment is attached, so only an
        // added tab that stops being visible sends a stop.
        if (isAdded() && !isVisibleToUser) {
            sendStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sendStop();
    }

    //"20,0,0" 让设备停止
    private void sendStop() {
        Intent intent = new Intent("SendClassicData");
        intent.putExtra("DeviceBluData", "20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
    }
}
