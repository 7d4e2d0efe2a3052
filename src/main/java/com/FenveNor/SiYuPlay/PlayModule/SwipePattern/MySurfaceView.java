/*
 * Shows a see-through OpenGL ES 3.0 layer above other views that draws a textured streak following
 * the finger, and reports a gear value by local broadcast. Touch events on the UI thread update
 * the last finger position, the static isAlive flag and the streak points. The renderer builds the
 * streak objects on the GL thread once the surface exists, then draws them each frame. A
 * background thread wakes every 400 ms and posts to a Handler, which turns the last position into
 * a gear, or -1, and broadcasts it as "NowGear" on the "DelimitValue" action.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MySurfaceView extends GLSurfaceView implements Runnable {
    //镜头参数
    public static float cx = 0.0f;
    public static float cy = 0.0f;
    public static float cz = 5.0f;

    //流光数据
    StreakForDraw streakForDraw;
    StreakCalculatePoints streakCalculatePoints;

    /**
     * -1 marks that no touch has happened yet, and the handler sends no gear while X is still -1.
     * After each touch event both hold that event's coordinates.
     */
    private float mPreviousY = -1;
    private float mPreviousX = -1;
    /**
     * Set only through setScreenSize; until then both are 0, so the gear is measured from the
     * corner at (0,0).
     */
    private float screenWidth;
    private float screenHeight;

    //-----------------
    //进行线程处理
    private Thread thread;
    private final LocalBroadcastManager localBroadcastManager;  //使用"DelimitValue"
    private final Handler handler;

    private SceneRenderer mRenderer;  //场景渲染器


    /**
     * Static, so every instance shares it: true from a finger going down until it comes up, and
     * read by the timer thread to choose which message to post.
     */
    public static boolean isAlive;     //判断该滑动进程是否结束

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setEGLContextClientVersion(3);     //设置使用OPENGL ES3.0
        mRenderer = new SceneRenderer();
       // Created on the constructing thread's looper, so handleMessage runs there and not on the
       // timer thread that posts the messages.
       this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == -1) {
                    Intent intent = new Intent("DelimitValue");
                    intent.putExtra("NowGear", -1);
                    localBroadcastManager.sendBroadcast(intent);
                } else if (mPreviousX != -1) {
                    //以触点到屏幕中心的距离（每50像素一档）作为档位
                    int gear = (int) Math.sqrt(Math.pow(mPreviousX - screenWidth / 2, 2) + Math.pow(mPreviousY - screenHeight / 2, 2));
                    // On a 1080x1920 screen, a finger at (840, 1360) is 300 and 400 pixels from
                    // the centre, a distance of 500, which gives gear 10.
                    gear /= 50;
                    Intent intent = new Intent("DelimitValue");
                    intent.putExtra("NowGear", gear);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
        };
        // An 8-bit alpha channel, a translucent holder and placement on top let cleared areas stay
        // see-through over the views behind; GLSurfaceView needs these set before setRenderer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);

        //---------------------------------------
        //设置渲染器
        setRenderer(mRenderer);

        //设置渲染模式为主动渲染
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        thread = new Thread(this);
        // Started last, so localBroadcastManager is already assigned when the first message
        // reaches the handler.
        thread.start();
    }

    public class SceneRenderer implements GLSurfaceView.Renderer {
        int streakTextureId;

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);

            MatrixState.pushMatrix();




            MatrixState.popMatrix();

            //----------------------------画流光数据
            MatrixState.pushMatrix();
            if (streakCalculatePoints != null) {
                streakCalculatePoints.drawSelf();
            }
            MatrixState.popMatrix();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            //设置视窗大小及位置
            GLES30.glViewport(0, 0, width, height);
            //计算GLSurfaceView的宽高比
            float ratio = (float) height / width;
            // x spans -1..1 and y spans -ratio..ratio, so a 1080x1920 view gives y from -1.778 to
            // 1.778, the same scale ScreenScaleUtil uses for portrait screens.
            MatrixState.setProjectOrtho(-1.0f, 1.0f, -ratio, ratio, Constant.NEAR_DISTANCE, Constant.FAR_DISTANCE);
            MatrixState.setCamera(cx, cy, cz, 0f, 0f, 0f, 0f, 1f, 0.0f);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Resets the matrix stack before any push or pop. This runs on the GL thread, which is
            // why the texture and streak objects, needing a live GL context, are made here and not
            // in the constructor.
            MatrixState.setInitStack();
            //启用深度测试
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            //创建物体
            //初始化流光数据

            streakForDraw = new StreakForDraw(MySurfaceView.this);
            streakTextureId = initTexture(getResources(), "streak.png");
            streakCalculatePoints = new StreakCalculatePoints(0, streakForDraw, streakTextureId);
            GLES30.glDisable(GLES30.GL_CULL_FACE);
        }

        public int initTexture(Resources r, String name) {
            //生成纹理ID
            int[] textures = new int[1];
            GLES30.glGenTextures
                    (
                            1,          //产生的纹理id的数量
                            textures,   //纹理id的数组
                            0           //偏移量
                    );
            int textureId = textures[0];
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
            // Nearest filtering when shrinking and linear when enlarging; REPEAT wraps texture
            // coordinates outside 0..1.
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_REPEAT);
            GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_REPEAT);
            //装载图片数据
            InputStream in;
            // The image is read from the app's assets under the pic/ folder.
            try {
                in = r.getAssets().open("pic/" + name);
            } catch (IOException e) {
                in = null;
                e.printStackTrace();
            }
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in); //生成位图
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //生成指定的2D纹理图像
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D has already copied the pixels into GL, so the bitmap can be freed at
            // once.
            bitmap.recycle();      //释放图像资源
            return textureId;
        }
    }

    @Override
    public void run() {
        // Posts one message to the handler every 400 ms until the view is detached.
        while (true) {
            if (isAlive) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(-1);
            }
            try {
                // The 400 ms pause sets how often a gear or -1 is broadcast, and an interrupt
                // during it ends the loop.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Wakes the timer thread from its sleep so run returns and the broadcasts stop.
        thread.interrupt();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float y = e.getY();
        float x = e.getX();
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Uses the previous position before lines below overwrite it, so the segment runs
                // from the last event to this one. The streak exists only once onSurfaceCreated has
                // run; a touch before that still drives the gear.
                if (streakCalculatePoints != null) {
                    streakCalculatePoints.moveCalculate(x,y,mPreviousX,mPreviousY,screenWidth,screenHeight);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // A new press discards the previous stroke's points before any move adds more.
                isAlive = true;
                if (streakCalculatePoints != null) {
                    streakCalculatePoints.streakThread.isRun = Constant.THREAD_END;
                    streakCalculatePoints.lsPoints.clear();
                }
                break;
            case MotionEvent.ACTION_UP:
                // After release the timer thread posts -1, so listeners receive gear -1 every 400
                // ms until the next press.
                isAlive = false;
                if (streakCalculatePoints != null) {
                    streakCalculatePoints.streakThread.isRun = Constant.THREAD_START;
                }
                break;
        }
        // Stored for every action, so the first move after a press measures its segment from the
        // press point.
        mPreviousY = y;
        mPreviousX = x;
        return true;
    }

    /**
     * Pixel size used both as the centre point for the gear and as input to moveCalculate.
     */
    public void setScreenSize(float width, float height) {
        screenWidth = width;
        screenHeight = height;
    }
}
