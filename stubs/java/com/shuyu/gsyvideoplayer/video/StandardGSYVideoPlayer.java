// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (com.shuyu.gsyvideoplayer), written for this
// project over android.media.MediaPlayer: a FrameLayout whose TextureView shows the video while the
// MediaPlayer plays the url. States: 0 normal, 2 playing, 3 buffering/preparing, 5 paused,
// 6 completed, 7 error. Callbacks and progress ticks (every 300 ms) run on the main thread.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.GSYStateUiListener;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;

import java.util.ArrayList;
import java.util.List;

public class StandardGSYVideoPlayer extends FrameLayout {
    // Players that hold a MediaPlayer, for GSYVideoManager.releaseAllVideos().
    private static final List<StandardGSYVideoPlayer> livePlayers = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean prepared;
    private int state = 0;
    private String url;
    private GSYSampleCallBack callBack;
    private GSYVideoProgressListener progressListener;
    private GSYStateUiListener stateUiListener;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || state != 2) {
                return;
            }
            long position = mediaPlayer.getCurrentPosition();
            long duration = mediaPlayer.getDuration();
            if (progressListener != null) {
                progressListener.onProgress(duration > 0 ? position * 100 / duration : 0, 0, position, duration);
            }
            handler.postDelayed(this, 300);
        }
    };

    /**
     * Only a TextureView is added: unlike the library's player, this stub has no start button,
     * seek bar, title or full-screen controls, so playback is driven only by calls such as
     * startPlayLogic and onVideoPause.
     */
    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new SurfaceListener());
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        progressListener = listener;
    }

    public void setGSYStateUiListener(GSYStateUiListener listener) {
        stateUiListener = listener;
    }

    /** Set by GSYVideoOptionBuilder.build(player). */
    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
    }

    /** Keeps the url; the MediaPlayer streams it, so cacheWithPlay and the (empty) title are not used. */
    public void setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
    }

    public void startPlayLogic() {
        release();
        mediaPlayer = new MediaPlayer();
        livePlayers.add(this);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            // Paused while preparing: stay paused until onVideoResume.
            if (state != 5) {
                mp.start();
                setState(2);
            }
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == 2) {
                setState(3);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == 3) {
                setState(2);
            }
            return false;
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            setState(6);
            if (callBack != null) {
                callBack.onAutoComplete(url);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            setState(7);
            return true;
        });
        // Preparing is reported as 3, the buffering value; the library has a separate preparing
        // state 1, which this stub never reports.
        setState(3);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            setState(7);
        }
    }

    public int getCurrentState() {
        return state;
    }

    public void seekTo(long ms) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) ms);
        }
    }

    public void onVideoPause() {
        if (mediaPlayer == null || (state != 2 && state != 3)) {
            return;
        }
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        setState(5);
    }

    public void onVideoResume() {
        if (mediaPlayer == null || state != 5) {
            return;
        }
        if (prepared) {
            mediaPlayer.start();
            setState(2);
        } else {
            setState(3);
        }
    }

    /** Stops and releases the MediaPlayer and returns to state 0. */
    public void onVideoReset() {
        release();
        setState(0);
    }

    /** Called by GSYVideoManager.releaseAllVideos(). */
    public static void releaseAllPlayers() {
        for (StandardGSYVideoPlayer player : new ArrayList<>(livePlayers)) {
            player.onVideoReset();
        }
    }

    private void release() {
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        livePlayers.remove(this);
    }

    private void setState(int newState) {
        state = newState;
        handler.removeCallbacks(progressTick);
        if (newState == 2) {
            handler.post(progressTick);
        }
        if (stateUiListener != null) {
            stateUiListener.onStateChanged(newState);
        }
    }

    private class SurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surface = new Surface(texture);
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
            surface.release();
            surface = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    }
}
