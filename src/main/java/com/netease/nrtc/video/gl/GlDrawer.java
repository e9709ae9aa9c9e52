/*
 * Draws a quad filling the viewport that samples an OES, 2D RGB or three-plane YUV texture through
 * a texture matrix. Each public draw picks a fragment shader; prepare() fetches or builds its
 * program, wires the shared rectangle to the attributes and loads the matrix, and draw() sets the
 * viewport and issues four strip vertices. Programs are cached per instance by shader and live in
 * the GL context that was current when built, so every draw and release() needs that context
 * current on the calling thread.
 */
package com.netease.nrtc.video.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Draws an OES, RGB or I420 (three luminance planes) texture into the current viewport with a
 * texture matrix. The shader programs are built on first use, on the thread whose EGL context is
 * current, and freed by release() on that thread.
 */
public class GlDrawer {
    /**
     * Positions pass through unchanged and only texture coordinates are transformed; in_tc gets
     * two floats per vertex, so its z is 0 and w is 1 and the matrix's translation column applies.
     */
    private static final String VERTEX_SHADER = "varying vec2 interp_tc;\n"
            + "attribute vec4 in_pos;\nattribute vec4 in_tc;\nuniform mat4 texMatrix;\n"
            + "void main() {\n  gl_Position = in_pos;\n  interp_tc = (texMatrix * in_tc).xy;\n}\n";
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 interp_tc;\nuniform samplerExternalOES tex;\n"
            + "void main() {\n  gl_FragColor = texture2D(tex, interp_tc);\n}\n";
    private static final String RGB_FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 interp_tc;\n"
            + "uniform sampler2D tex;\nvoid main() {\n  gl_FragColor = texture2D(tex, interp_tc);\n}\n";
    /**
     * Each plane is sampled from its red channel; u and v are centred by subtracting 0.5, so
     * chroma values of 0.5 add nothing and the pixel comes out grey at the y level.
     */
    private static final String YUV_FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 interp_tc;\n"
            + "uniform sampler2D y_tex;\nuniform sampler2D u_tex;\nuniform sampler2D v_tex;\n"
            + "void main() {\n  float y = texture2D(y_tex, interp_tc).r;\n"
            + "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1);\n}\n";

    /**
     * Corners in strip order bottom-left, bottom-right, top-left, top-right: two triangles
     * covering clip space from -1 to 1, with texture coordinates in the same order over 0 to 1.
     */
    private static final FloatBuffer FULL_RECTANGLE = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer FULL_RECTANGLE_TEX = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    /**
     * Identity keys work because prepare() is only ever passed one of the three static shader
     * constants, so each shader maps to exactly one program.
     */
    private final Map<String, Integer> programs = new IdentityHashMap<>();

    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        // The OES sampler uniform is never set, so it keeps its default of unit 0, which is why
        // the texture is bound on unit 0.
        prepare(OES_FRAGMENT_SHADER, texMatrix);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        // Unbinds after the draw so the texture is not left bound on unit 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        prepare(RGB_FRAGMENT_SHADER, texMatrix);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        int program = prepare(YUV_FRAGMENT_SHADER, texMatrix);
        String[] samplers = {"y_tex", "u_tex", "v_tex"};
        for (int i = 0; i < 3; ++i) {
            // Sampler i reads unit i, so yuvTextures must be ordered y, u, v.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        // Unbinds all three units; the active unit is left at unit 2.
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    /**
     * After clear() the next draw rebuilds its program, so a drawer can be reused once a context
     * is current again.
     */
    public void release() {
        for (int program : programs.values()) {
            GLES20.glDeleteProgram(program);
        }
        programs.clear();
    }

    private int prepare(String fragmentShader, float[] texMatrix) {
        // Built on first use of each shader; a build failure throws and nothing is stored, so the
        // next call tries again.
        Integer program = programs.get(fragmentShader);
        if (program == null) {
            program = createProgram(VERTEX_SHADER, fragmentShader);
            programs.put(fragmentShader, program);
        }
        GLES20.glUseProgram(program);
        // Locations are looked up on every draw rather than cached.
        int pos = GLES20.glGetAttribLocation(program, "in_pos");
        int tc = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(pos);
        // Two floats per vertex; stride 0 means tightly packed, read straight from the direct
        // buffer.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE);
        GLES20.glEnableVertexAttribArray(tc);
        GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEX);
        // One 4x4 matrix, not transposed, so GL reads it column-major; texMatrix needs 16 floats
        // from index 0.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, texMatrix, 0);
        return program;
    }

    private static void draw(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        // Four vertices as a triangle strip give the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram() failed. GLES20 error: " + GLES20.glGetError());
        }
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Deleting after link is allowed: attached shaders are only flagged and freed together
        // with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Link status is checked after the shader deletes, so they happen whether or not linking
        // worked.
        if (linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // Compile failure throws with the shader type number and GL's info log.
        if (compiled[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float... values) {
        // A direct buffer in native order, 4 bytes a float, as GL needs for client-side vertex
        // arrays; 8 floats take 32 bytes. The position goes back to 0 after put so GL reads from
        // the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
