/*
 * Compiles a small OpenGL ES 3.0 program in the constructor, which therefore has to run on the GL
 * thread with a current context, and draws the trail as one triangle strip. updateVertexData
 * copies the latest vertex and texture arrays into direct buffers, and drawSelf binds them. Both
 * hold the same lock, so a draw never sees a half-written buffer or a count that does not match
 * it. Color comes from a uniform, while the texture and each vertex's remaining life only scale
 * alpha.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import android.opengl.GLES30;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 流光的绘制者：一条三角形带，每个顶点 (x, y, 剩余寿命) 和纹理坐标 (s, t)。
 * Vertex data is written by StreakCalculatePoints on its own threads and drawn on the GL thread,
 * so both sides go through the same lock.
 */
public class StreakForDraw {

    /**
     * The z component of aPosition carries the remaining life, not depth: every vertex is placed
     * at z 0, and the life is passed on to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "in vec3 aPosition;\n" +
            "in vec2 aTexCoor;\n" +
            "out vec2 vTextureCoord;\n" +
            "out float vLife;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * vec4(aPosition.xy, 0.0, 1.0);\n" +
            "    vTextureCoord = aTexCoor;\n" +
            "    vLife = aPosition.z;\n" +
            "}\n";

    /**
     * Alpha is color alpha × texture alpha × (life / maxLifeSpan) clamped to 0..1; for example, a
     * life of 0.75 out of 1.5 with an opaque texture and color gives 0.5.
     */
    private static final String FRAGMENT_SHADER =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform float maxLifeSpan;\n" +
            "uniform vec4 lineColor;\n" +
            "uniform sampler2D sTexture;\n" +
            "in vec2 vTextureCoord;\n" +
            "in float vLife;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "    vec4 texColor = texture(sTexture, vTextureCoord);\n" +
            "    float alpha = lineColor.a * texColor.a * clamp(vLife / maxLifeSpan, 0.0, 1.0);\n" +
            "    fragColor = vec4(lineColor.rgb, alpha);\n" +
            "}\n";

    /**
     * Guards the buffers and vCount, which the trail's threads write and the GL thread reads.
     */
    private final Object lock = new Object();

    private int mProgram;
    private int muMVPMatrixHandle;
    private int muMaxLifeSpanHandle;
    private int muLineColorHandle;
    private int muTextureHandle;
    private int maPositionHandle;
    private int maTexCoorHandle;

    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoorBuffer;
    private int vCount = 0;

    public StreakForDraw(MySurfaceView mv) {
        // Compile and link failures are only logged; construction goes on with whatever program
        // results.
        int vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        mProgram = GLES30.glCreateProgram();
        GLES30.glAttachShader(mProgram, vertexShader);
        GLES30.glAttachShader(mProgram, fragmentShader);
        GLES30.glLinkProgram(mProgram);
        int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(mProgram, GLES30.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES30.GL_TRUE) {
            Log.e("StreakForDraw", "link: " + GLES30.glGetProgramInfoLog(mProgram));
        }
        // Lookups return -1 for names the linked program does not have.
        maPositionHandle = GLES30.glGetAttribLocation(mProgram, "aPosition");
        maTexCoorHandle = GLES30.glGetAttribLocation(mProgram, "aTexCoor");
        muMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "uMVPMatrix");
        muMaxLifeSpanHandle = GLES30.glGetUniformLocation(mProgram, "maxLifeSpan");
        muLineColorHandle = GLES30.glGetUniformLocation(mProgram, "lineColor");
        muTextureHandle = GLES30.glGetUniformLocation(mProgram, "sTexture");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("StreakForDraw", "shader " + type + ": " + GLES30.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * @param xyLife 每个顶点 3 个数：x, y, 剩余寿命
     * @param st     每个顶点 2 个纹理坐标
     */
    public void updateVertexData(float[] xyLife, float[] st) {
        synchronized (lock) {
            // Buffers are replaced only when too small, so they never shrink and may hold more
            // floats than the current data; vCount, not capacity, sets how much is drawn.
            if (mVertexBuffer == null || mVertexBuffer.capacity() < xyLife.length) {
                mVertexBuffer = newFloatBuffer(xyLife.length);
            }
            if (mTexCoorBuffer == null || mTexCoorBuffer.capacity() < st.length) {
                mTexCoorBuffer = newFloatBuffer(st.length);
            }
            mVertexBuffer.clear();
            // Rewinding to 0 after put lets GL read from the first vertex.
            mVertexBuffer.put(xyLife).position(0);
            mTexCoorBuffer.clear();
            mTexCoorBuffer.put(st).position(0);
            vCount = xyLife.length / 3;
        }
    }

    private static FloatBuffer newFloatBuffer(int floats) {
        // Four bytes per float in native byte order, which GL needs for client-side arrays; at
        // least one float is allocated even for empty input.
        return ByteBuffer.allocateDirect(Math.max(floats, 1) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void drawSelf(int textureId, float maxLifeSpan, float[] rgba) {
        synchronized (lock) {
            // A strip needs three vertices for one triangle, so an empty trail or a single-pair
            // trail draws nothing.
            if (vCount < 3) {
                return;
            }
            GLES30.glUseProgram(mProgram);
            // The MVP is read from MatrixState at draw time, so the translation the caller pushed
            // applies.
            GLES30.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, MatrixState.getFinalMatrix(), 0);
            GLES30.glUniform1f(muMaxLifeSpanHandle, maxLifeSpan);
            GLES30.glUniform4fv(muLineColorHandle, 1, rgba, 0);
            // Tightly packed strides: 3 floats (12 bytes) per position and 2 floats (8 bytes) per
            // texture coordinate.
            GLES30.glVertexAttribPointer(maPositionHandle, 3, GLES30.GL_FLOAT, false, 3 * 4, mVertexBuffer);
            GLES30.glVertexAttribPointer(maTexCoorHandle, 2, GLES30.GL_FLOAT, false, 2 * 4, mTexCoorBuffer);
            GLES30.glEnableVertexAttribArray(maPositionHandle);
            GLES30.glEnableVertexAttribArray(maTexCoorHandle);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
            GLES30.glUniform1i(muTextureHandle, 0);
            // A strip of n vertices gives n − 2 triangles, so the 60-vertex maximum draws 58.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, vCount);
            // The attribute arrays are disabled again so later draws with other programs do not
            // read these pointers.
            GLES30.glDisableVertexAttribArray(maPositionHandle);
            GLES30.glDisableVertexAttribArray(maTexCoorHandle);
        }
    }
}
