/*
 * Plays the video at the "VideoUrl" intent extra as soon as the page is set up, pausing and
 * resuming it with the activity and releasing playback when the page is destroyed.
 */
package com.FenveNor.SiYuPlay;

import android.os.Bundle;

import com.FenveNor.SiYuPlay.BaseClass.BaseActivity;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 视频播放页：播放 Intent 里 "VideoUrl" 的视频（使用教程）。
 */
public class MyPlayerVc extends BaseActivity {
    private StandardGSYVideoPlayer playerView;

    @Override
    protected int setViewId() {
        return R.layout.my_player_vc;
    }

    @Override
    protected void findView() {
        playerView = findViewById(R.id.playerView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        playerView.setUp(getIntent().getStringExtra("VideoUrl"), true, "");
        playerView.startPlayLogic();
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops playback while the page is in the background, and onResume continues
        // it.
        playerView.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every video held by the shared GSYVideoManager, not only this page's player.
        GSYVideoManager.releaseAllVideos();
    }
}
