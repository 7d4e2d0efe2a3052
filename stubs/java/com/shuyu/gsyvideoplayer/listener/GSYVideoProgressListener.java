// Stand-in for GSYVideoPlayer's progress listener (com.shuyu.gsyvideoplayer), written for this project:
// StandardGSYVideoPlayer calls it on the main thread about every 300 ms while playing.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {
    /** progress = percent played, secProgress = 0, currentPosition and duration in ms. */
    void onProgress(long progress, long secProgress, long currentPosition, long duration);
}
