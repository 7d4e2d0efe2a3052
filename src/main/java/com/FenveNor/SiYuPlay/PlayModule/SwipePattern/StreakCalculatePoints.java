/*
 * Builds the vertex strip of a fading touch trail and hands it to StreakForDraw. Each finger move
 * ages the existing vertices, adds a pair at the head of lsPoints, trims dead or excess pairs from
 * the tail and rebuilds the drawing arrays. After release, StreakThread keeps aging and rebuilding
 * until the trail is gone. Every change to lsPoints happens under its lock.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import android.opengl.GLES30;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 流光顶点的计算：手指每移动一次在头部加一对顶点，旧顶点寿命递减，死掉的成对移除。
 * lsPoints holds {x, y, life}, newest pair first. Moves arrive on the UI thread, fading runs on
 * streakThread and drawing on the GL thread.
 */
public class StreakCalculatePoints {
    private static final float HALF_WIDTH = 0.06f;     //流光半宽
    private static final float MAX_LIFE = 1.5f;        //新顶点寿命
    private static final float LIFE_STEP = 0.05f;      //每次递减的寿命
    private static final int MAX_VERTICES = 60;        //最多顶点数
    private static final float[] COLOR = {1.0f, 0.45f, 0.75f, 1.0f};  //流光颜色 RGBA

    private final float positionZ;
    private final StreakForDraw sfd;
    private final int textureId;

    /**
     * Vertices are always added and removed two at a time, so the size stays even and both
     * vertices of a pair share the same life.
     */
    public List<float[]> lsPoints = Collections.synchronizedList(new ArrayList<float[]>());
    public StreakThread streakThread;

    public StreakCalculatePoints(float positionZ, StreakForDraw sfd, int textureId) {
        this.positionZ = positionZ;
        this.sfd = sfd;
        this.textureId = textureId;
        streakThread = new StreakThread();
        streakThread.start();
    }

    /**
     * 手指移动：新旧两点换算到渲染坐标，在线段中点垂直方向加一对顶点。
     */
    public void moveCalculate(float xNew, float yNew, float xOld, float yOld, float screenWidth, float screenHeight) {
        float[] pNew = ScreenScaleUtil.fromPixPositionToScreenPosition(xNew, yNew, screenWidth, screenHeight);
        float[] pOld = ScreenScaleUtil.fromPixPositionToScreenPosition(xOld, yOld, screenWidth, screenHeight);
        float dx = pNew[0] - pOld[0];
        float dy = pNew[1] - pOld[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            return;
        }
        // 垂直于运动方向的单位向量；它随方向一起转，左右顶点的次序跟着拖动走，三角形带不会扭转
        float nx = -dy / len * HALF_WIDTH;
        float ny = dx / len * HALF_WIDTH;
        // Example: a move of dx = 1, dy = 0 gives nx = 0 and ny = 0.06, so the pair sits 0.06
        // above and below the segment's midpoint.
        float mx = (pNew[0] + pOld[0]) / 2;
        float my = (pNew[1] + pOld[1]) / 2;
        synchronized (lsPoints) {
            // Aging first lets the new pair keep the full 1.5 life while older pairs drop by 0.05.
            ageAndTrim();
            lsPoints.add(0, new float[]{mx - nx, my - ny, MAX_LIFE});
            // Inserting the minus side and then the plus side at index 0 leaves the plus vertex
            // first, the same side order as older pairs.
            lsPoints.add(0, new float[]{mx + nx, my + ny, MAX_LIFE});
            // Caps the strip at 60 vertices (30 pairs) by dropping the oldest pairs.
            while (lsPoints.size() > MAX_VERTICES) {
                lsPoints.remove(lsPoints.size() - 1);
                lsPoints.remove(lsPoints.size() - 1);
            }
            pushToDraw();
        }
    }

    //寿命递减，移除寿命耗尽的顶点对（调用方持有 lsPoints 锁）
    private void ageAndTrim() {
        for (float[] point : lsPoints) {
            point[2] -= LIFE_STEP;
        }
        // Life only falls with age and new pairs enter at the head, so dead pairs collect at the
        // tail and checking the last vertex is enough.
        while (lsPoints.size() >= 2 && lsPoints.get(lsPoints.size() - 1)[2] <= 0) {
            lsPoints.remove(lsPoints.size() - 1);
            lsPoints.remove(lsPoints.size() - 1);
        }
    }

    //重建顶点和纹理坐标数组交给绘制者（调用方持有 lsPoints 锁）
    private void pushToDraw() {
        int count = lsPoints.size();
        int pairs = count / 2;
        float[] xyLife = new float[count * 3];
        float[] st = new float[count * 2];
        for (int i = 0; i < count; i++) {
            float[] point = lsPoints.get(i);
            xyLife[i * 3] = point[0];
            xyLife[i * 3 + 1] = point[1];
            xyLife[i * 3 + 2] = point[2];
            int pair = i / 2;
            // s runs from 0 at the newest pair to 1 at the oldest: with 4 pairs, pair 2 gets 2/3;
            // a single pair gets 0.
            st[i * 2] = pairs > 1 ? (float) pair / (pairs - 1) : 0;
            st[i * 2 + 1] = i % 2;
        }
        sfd.updateVertexData(xyLife, st);
    }

    /** GL 线程调用 */
    public void drawSelf() {
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE);
        // The z offset is applied inside a push and pop, so it does not carry into later drawing.
        MatrixState.pushMatrix();
        MatrixState.translate(0, 0, positionZ);
        sfd.drawSelf(textureId, MAX_LIFE, COLOR);
        MatrixState.popMatrix();
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
    }

    /**
     * 松手后（isRun == THREAD_START）每 10 ms 让流光衰减；按下时（THREAD_END）空转。
     */
    public class StreakThread extends Thread {
        public volatile int isRun = Constant.THREAD_END;

        @Override
        public void run() {
            while (true) {
                // At about 10 ms per step, a full 1.5 life fades in at most 30 steps, roughly 300
                // ms.
                if (isRun == Constant.THREAD_START) {
                    synchronized (lsPoints) {
                        if (!lsPoints.isEmpty()) {
                            ageAndTrim();
                            pushToDraw();
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
