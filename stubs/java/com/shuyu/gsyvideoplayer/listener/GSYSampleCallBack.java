// Stand-in for GSYVideoPlayer's sample callback (com.shuyu.gsyvideoplayer), written for this project:
// a concrete class; StandardGSYVideoPlayer calls onAutoComplete when the media reaches its end.
package com.shuyu.gsyvideoplayer.listener;

/**
 * This stub has only onAutoComplete; GSYVideoPlayer's class also has onPrepared and other
 * callbacks.
 */
public class GSYSampleCallBack {
    /** End of media; url is the played address. */
    public void onAutoComplete(String url, Object... objects) {
    }
}
