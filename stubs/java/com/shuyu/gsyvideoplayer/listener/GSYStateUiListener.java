// Stand-in for GSYVideoPlayer's state listener (com.shuyu.gsyvideoplayer), written for this project:
// StandardGSYVideoPlayer calls it on each state change (0 normal, 2 playing, 3 buffering/preparing,
// 5 paused, 6 completed, 7 error).
package com.shuyu.gsyvideoplayer.listener;

public interface GSYStateUiListener {
    void onStateChanged(int state);
}
