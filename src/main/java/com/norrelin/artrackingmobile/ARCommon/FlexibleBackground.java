/*
 * Draws the camera video as a full-screen textured mesh with a shader program whose sources come
 * from native code, and fades the image between gray and color. The constructor builds three
 * orthographic matrices and compiles the program, so it must run on a thread with a current GL
 * context. Each draw binds the video to texture unit 3 and sets the viewport. It then uploads
 * per-frame uniforms, picks the matrix that matches the display rotation and draws the mesh set
 * through setDefaultObject3d, which must be non-null before the first draw. Uniforms that need
 * setting only once are sent lazily on the first draw, after the program is current.
 */
package com.norrelin.artrackingmobile.ARCommon;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.WindowManager;

public class FlexibleBackground
{
    /**
     * Mesh that supplies vertices, normals, texture coordinates and indices to draw, which
     * dereferences it on every frame where the video binding succeeds.
     */
    private Object3D _defaultObject3d;
    /**
     * Shader attribute and uniform locations; initShaders fills them only when program creation
     * returns a positive id, otherwise they stay 0.
     */
    private int vertexHandle, normalHandle, textureCoordHandle, mvpMatrixHandle, timeHandle, sxHandle, syHandle,
            graynessHandle, graynessSVHandle, graynessSTHandle, graynessETHandle, samplerHandle;
    private int shaderProgramID;
    private Context _appContext = null;
    /**
     * One projection per display rotation: orthoMatrix0 for ROTATION_0 (rotated 270 degrees about
     * z), orthoMatrix1 for ROTATION_90 (unrotated) and orthoMatrix3 for ROTATION_270 (rotated 180
     * degrees).
     */
    private float[] orthoMatrix0 = new float[16];
    private float[] orthoMatrix1 = new float[16];
    private float[] orthoMatrix3 = new float[16];
    /**
     * Stays false until initShaderParams has uploaded finite sx and sy; while it is false, each
     * draw calls initShaderParams again.
     */
    private boolean _paramsInited = false;
    /**
     * Current grayness value sent to the shader; it starts at 1 and draw only ever switches it
     * between 1 and 0.
     */
    private float _grayValue = 1.0f;
    /**
     * Requested state set through setGray; draw compares it with _grayValue to decide whether a
     * fade starts.
     */
    private boolean _gray = true;

    public FlexibleBackground(Context appContext)
    {
        // Each matrix maps the unit square centred on the origin to clip space, and two of them
        // are then rotated about the z axis.
        ShaderUtils.setOrthoMatrix(-0.5f, 0.5f, -0.5f, 0.5f, -0.5f, 0.5f, orthoMatrix1);
        ShaderUtils.setOrthoMatrix(-0.5f, 0.5f, -0.5f, 0.5f, -0.5f, 0.5f, orthoMatrix0);// the default orientation
        ShaderUtils.setOrthoMatrix(-0.5f, 0.5f, -0.5f, 0.5f, -0.5f, 0.5f, orthoMatrix3);
        ShaderUtils.rotatePoseMatrix(270, 0, 0, 1, orthoMatrix0);
        ShaderUtils.rotatePoseMatrix(180, 0, 0, 1, orthoMatrix3);

        _appContext = appContext;
        initShaders();
    }

    public Object3D getDefaultObject3d()
    {
        return _defaultObject3d;
    }

    public void setDefaultObject3d(Object3D defaultObject3d)
    {
        _defaultObject3d = defaultObject3d;
    }

    public void setGray(boolean gray)
    {
        _gray = gray;
    }

    private void initShaders()
    {
        shaderProgramID = ShaderUtils.createProgramFromBuffer(
                getBackgroundVertexSource(),
                getBackgroundFragmentSource());

        // A non-positive id means creation failed, so no locations are queried.
        if (shaderProgramID > 0)
        {
            vertexHandle = GLES20.glGetAttribLocation(shaderProgramID, "vertexPosition");
            normalHandle = GLES20.glGetAttribLocation(shaderProgramID, "vertexNormal");
            textureCoordHandle = GLES20.glGetAttribLocation(shaderProgramID, "vertexTexCoord");
            mvpMatrixHandle = GLES20.glGetUniformLocation(shaderProgramID, "modelViewProjectionMatrix");
            timeHandle = GLES20.glGetUniformLocation(shaderProgramID, "time");
            sxHandle = GLES20.glGetUniformLocation(shaderProgramID, "sx");
            syHandle = GLES20.glGetUniformLocation(shaderProgramID, "sy");
            graynessHandle = GLES20.glGetUniformLocation(shaderProgramID, "grayness");
            graynessSVHandle = GLES20.glGetUniformLocation(shaderProgramID, "grayness_start_value");
            graynessSTHandle = GLES20.glGetUniformLocation(shaderProgramID, "grayness_start_time");
            graynessETHandle = GLES20.glGetUniformLocation(shaderProgramID, "grayness_end_time");
            samplerHandle = GLES20.glGetUniformLocation(shaderProgramID, "yeah");
        }
    }

    /**
     * Must run while shaderProgramID is the program in use, because glUniform calls target the
     * current program; draw calls it right after glUseProgram.
     */
    private void initShaderParams()
    {
        _paramsInited = true;
        double sx = getSx();
        double sy = getSy();
        // NaN scale factors leave the flag false so the next draw calls this again, although the
        // values are still uploaded this time.
        if (Double.isNaN(sx) || Double.isNaN(sy))
            _paramsInited = false;
        GLES20.glUniform1f(sxHandle, (float) sx);
        GLES20.glUniform1f(syHandle, (float) sy);
        GLES20.glUniform1f(graynessHandle, _grayValue);
        GLES20.glUniform1f(graynessSVHandle, _grayValue);
        GLES20.glUniform1f(graynessSTHandle, 0);
        GLES20.glUniform1f(graynessETHandle, 0);
        // The sampler reads texture unit 3, the same unit that draw passes to bindVideoBackground.
        GLES20.glUniform1i(samplerHandle, 3);
    }


    public void draw()
    {
    	// Seconds since the ARTime origin; for example, 2500 ms elapsed gives 2.5.
    	float time = ((float) (new java.util.Date().getTime() - ARTime.getInstance().getOrigin()
                .getTime())) / 1000.f;
        // Nothing is drawn on a frame where the native binding returns false.
        if (bindVideoBackground(3))
        {
            Rect viewport = QCARutils.getInstance().getViewport();
            GLES20.glViewport(viewport.left, viewport.top, viewport.right - viewport.left,
                    viewport.bottom - viewport.top);
            GLES20.glUseProgram(shaderProgramID);

            if (!_paramsInited)
                initShaderParams();

            GLES20.glUniform1f(timeHandle, time);

            // A fade starts only when the requested state disagrees with the current value: gray
            // with value 0 moves to 1, and not gray with value 1 moves to 0.
            float newGrayValue = _grayValue;
            if (_gray && _grayValue == 0.0f) newGrayValue = 1.0f;
            else if (!_gray && _grayValue == 1.0f) newGrayValue = 0.0f;

            GLES20.glUniform1f(timeHandle, time);

            // The transition window lasts one second from now: at time 12.5 the start value is the
            // old gray value, the start time is 12.5, the end time is 13.5 and the new value is
            // the target.
            if (newGrayValue != _grayValue)
            {
                GLES20.glUniform1f(graynessSVHandle, _grayValue);
                GLES20.glUniform1f(graynessSTHandle, time);
                GLES20.glUniform1f(graynessETHandle, time + 1);
                GLES20.glUniform1f(graynessHandle, newGrayValue);
                _grayValue = newGrayValue;
            }

            // Each getter builds a fresh direct buffer from the mesh arrays, so this allocation
            // happens on every frame.
            GLES20.glVertexAttribPointer(vertexHandle, 3, GLES20.GL_FLOAT, false, 0,
                    _defaultObject3d.getVerticesBuffer());
            GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, 0,
                    _defaultObject3d.getNormalsBuffer());
            GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0,
                    _defaultObject3d.getTexCoordsBuffer());

            GLES20.glEnableVertexAttribArray(vertexHandle);
            GLES20.glEnableVertexAttribArray(normalHandle);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);

            WindowManager wm = (WindowManager) _appContext.getSystemService(Context.WINDOW_SERVICE);
            int orientation = wm.getDefaultDisplay().getRotation();

            // For ROTATION_180 no matrix is uploaded here, so the uniform keeps whatever was last
            // set on this program.
            if (Surface.ROTATION_0 == orientation)
            {
                GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, orthoMatrix0, 0);
            }
            else if (Surface.ROTATION_90 == orientation)
            {
                GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, orthoMatrix1, 0);
            }
            else if (Surface.ROTATION_270 == orientation)
            {
                GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, orthoMatrix3, 0);
            }

            // The index count comes from getNumIndices rather than the array length, so it must
            // not exceed the size of the indices array.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, _defaultObject3d.getNumIndices(),
                    GLES20.GL_UNSIGNED_SHORT, _defaultObject3d.getIndicesBuffer());

            ShaderUtils.checkGlError("FlexibleBackground draw");

            GLES20.glDisableVertexAttribArray(vertexHandle);
            GLES20.glDisableVertexAttribArray(normalHandle);
            GLES20.glDisableVertexAttribArray(textureCoordHandle);
        }
    }

    /**
     * The source text comes from native code; DeleteLocalRef receives the same string before it is
     * returned.
     */
    private String getBackgroundVertexSource()
    {
        String scanlineVertexSource = getBackgroundVertexSourceNative();
        DeleteLocalRef(scanlineVertexSource);
        return scanlineVertexSource;
    }

    private String getBackgroundFragmentSource()
    {
        String scanlineFragmentSource = getBackgroundFragmentSourceNative();
        DeleteLocalRef(scanlineFragmentSource);
        return scanlineFragmentSource;
    }

    // Native methods:
    private native String getBackgroundFragmentSourceNative();

    private native String getBackgroundVertexSourceNative();

    private native void DeleteLocalRef(Object o);

    private native boolean bindVideoBackground(long textureIndex);

    private native double getSx();

    private native double getSy();
}
