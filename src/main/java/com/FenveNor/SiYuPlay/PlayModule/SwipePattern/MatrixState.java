/*
 * Holds shared static projection, camera and model matrices for GL drawing. translate changes the
 * model matrix, pushMatrix and popMatrix save and restore it, and getFinalMatrix combines all
 * three into the matrix a shader uses.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import android.opengl.Matrix;

/**
 * 矩阵状态：投影、摄像机和模型矩阵，模型矩阵可压栈保存。
 * Only used from the GL thread.
 */
public class MatrixState {
    private static float[] mProjMatrix = new float[16];//4x4矩阵 投影用
    private static float[] mVMatrix = new float[16];//摄像机位置朝向矩阵
    private static float[] currMatrix = new float[16];//当前变换矩阵

    //保护变换矩阵的栈
    private static final float[][] mStack = new float[10][16];
    private static int stackTop = -1;

    //初始化变换矩阵
    public static void setInitStack() {
        // Resets the model matrix to identity and empties the save stack.
        Matrix.setIdentityM(currMatrix, 0);
        stackTop = -1;
    }

    //保护变换矩阵
    public static void pushMatrix() {
        stackTop++;
        System.arraycopy(currMatrix, 0, mStack[stackTop], 0, 16);
    }

    //恢复变换矩阵
    public static void popMatrix() {
        System.arraycopy(mStack[stackTop], 0, currMatrix, 0, 16);
        stackTop--;
    }

    //设置沿xyz轴移动
    public static void translate(float x, float y, float z) {
        Matrix.translateM(currMatrix, 0, x, y, z);
    }

    //设置摄像机
    public static void setCamera(float cx, float cy, float cz, float tx, float ty, float tz,
                                 float upx, float upy, float upz) {
        Matrix.setLookAtM(mVMatrix, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);
    }

    //设置正交投影参数
    public static void setProjectOrtho(float left, float right, float bottom, float top, float near, float far) {
        Matrix.orthoM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    //获取具体物体的总变换矩阵：投影 × 摄像机 × 模型
    public static float[] getFinalMatrix() {
        float[] mvMatrix = new float[16];
        float[] mMVPMatrix = new float[16];
        // Camera times model first, then projection times that result, so a vertex gets the model
        // transform, then the camera, then the projection; each call returns a new array.
        Matrix.multiplyMM(mvMatrix, 0, mVMatrix, 0, currMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mvMatrix, 0);
        return mMVPMatrix;
    }
}
