/*
 * Links phone audio to the device. A button tap, once recording permission is held, sets the
 * stored "IsToLinkVideo" flag, starts rhythm analysis and opens VideoWeb. While the flag reads
 * true, each rhythm value is broadcast as "MusicFrequencyValue"; once it reads false, in either
 * the rhythm callback or onResume, analysis stops. Hiding the tab or destroying its view
 * broadcasts the device stop command, and destroying the view also stops and releases the
 * analyzer.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.FenveNor.SiYuPlay.BaseClass.BaseFragment;
import com.FenveNor.SiYuPlay.R;
import com.FenveNor.SiYuPlay.SiYuPlayApplication;
import com.FenveNor.SiYuPlay.ToolView.PreferenceUtil;
import com.example.modulerhymingvoice.RhythmListener;
import com.example.modulerhymingvoice.UZModuleRhymingVoice;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 视频联动：分析手机正在播放的声音节奏，以 "MusicFrequencyValue" 广播给 VideoWeb，
 * 由 VideoWeb 转发给设备并画曲线。
 */
public class VideoPattern extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    private ImageButton videoSelectBtn1;
    private UZModuleRhymingVoice rhyming;
    /**
     * True only between startLink and stopLink, so the analyzer is stopped once, however many
     * paths call stopLink.
     */
    private boolean linking = false;
    private String[] perms = new String[]{android.Manifest.permission.RECORD_AUDIO};

    @Override
    protected int setViewId() {
        return R.layout.video_pattern;
    }

    @Override
    protected void findView(View view) {
        videoSelectBtn1 = view.findViewById(R.id.videoSelectBtn1);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // A new analyzer is made for each created view and released in onDestroyView.
        rhyming = new UZModuleRhymingVoice(new RhythmListener() {
            @Override
            public void getRhythm(int rhythm) {
                // VideoWeb 在 onDestroy 才把 IsToLinkVideo 置为 false，可能晚于本页 onResume：之后来的节奏就此停止
                if (!PreferenceUtil.getBoolean("IsToLinkVideo", false)) {
                    stopLink();
                    return;
                }
                Intent intent = new Intent("MusicFrequencyValue");
                intent.putExtra("FrequencyValue", rhythm);
                SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
            }
        });
    }

    @Override
    protected void initEvents() {
        videoSelectBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visualizer 需要录音权限，没有就先申请，授权后在 onPermissionsGranted 继续
                if (EasyPermissions.hasPermissions(requireContext(), perms)) {
                    startLink();
                } else {
                    // The user's answer arrives in onRequestPermissionsResult and is passed on to
                    // EasyPermissions.
                    EasyPermissions.requestPermissions(VideoPattern.this, getString(R.string.record_permission), 666, perms);
                }
            }
        });
    }

    @Override
    protected void loadData() {

    }

    private void startLink() {
        // The flag is stored before analysis starts, so the first rhythm callbacks do not read
        // false and stop the link at once.
        PreferenceUtil.commitBoolean("IsToLinkVideo", true);
        rhyming.jsmethod_startRhyming();
        linking = true;
        startActivity(new Intent(requireContext(), VideoWeb.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // VideoWeb 退出时把 IsToLinkVideo 置为 false，回到这里就停止节奏分析
        if (!PreferenceUtil.getBoolean("IsToLinkVideo", false)) {
            stopLink();
        }
    }

    private void stopLink() {
        if (linking) {
            rhyming.jsmethod_stopRhyming();
            linking = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, @NonNull List<String> list) {
        // Rechecks the whole permission set, since the granted list may cover only part of it.
        if (EasyPermissions.hasPermissions(requireContext(), perms)) {
            startLink();
        }
    }

    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Sends the same stop as on destroy, but only when the added tab stops being visible.
        if (isAdded() && !isVisibleToUser) {
            sendStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the device first, then the analysis, and then frees the analyzer.
        sendStop();
        stopLink();
        // 下一个视图会新建节奏分析，这个的 Visualizer 在此释放
        rhyming.destroyRhyming();
    }

    //"20,0,0" 让设备停止
    private void sendStop() {
        Intent intent = new Intent("SendClassicData");
        intent.putExtra("DeviceBluData", "20,0,0");
        SiYuPlayApplication.localBroadcastManager.sendBroadcast(intent);
    }
}
