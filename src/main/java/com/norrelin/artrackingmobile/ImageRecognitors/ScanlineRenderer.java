/*
 * The constructor compiles a one-colour program, so it needs a current GL context, and
 * setDefaultObject3d must supply the mesh before the first draw. Each draw derives the band's
 * height on screen from the time since construction. It then draws the mesh scaled to a full-width
 * strip in a pixel-space orthographic projection.
 */
package com.norrelin.artrackingmobile.ImageRecognitors;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.norrelin.artrackingmobile.ARCommon.Object3D;
import com.norrelin.artrackingmobile.ARCommon.ShaderUtils;

/**
 * Draws the scan line shown while a search runs: a thin band across the view that sweeps down
 * and back up.
 */
public class ScanlineRenderer {

	// One sweep down and back, in milliseconds.
	private static final long PERIOD = 3000;

	private Object3D _defaultObject3d;
	private int _shaderProgramID, _vertexHandle, _mvpMatrixHandle;
	private float _thickness;
	private long _startTime;

	public ScanlineRenderer(int w, int h) {
		// The band is 1/100 of the longer display side thick.
		_thickness = Math.max(w, h) / 100.0f;
		_startTime = SystemClock.uptimeMillis();
		_shaderProgramID = ShaderUtils.createProgramFromBuffer(
				"attribute vec4 vertexPosition;\n"
				+ "uniform mat4 modelViewProjectionMatrix;\n"
				+ "void main() {\n"
				+ "	gl_Position = modelViewProjectionMatrix * vertexPosition;\n"
				+ "}\n",
				"precision mediump float;\n"
				+ "void main() {\n"
				+ "	gl_FragColor = vec4(0.1, 0.6, 0.9, 0.8);\n"
				+ "}\n");
		_vertexHandle = GLES20.glGetAttribLocation(_shaderProgramID, "vertexPosition");
		_mvpMatrixHandle = GLES20.glGetUniformLocation(_shaderProgramID, "modelViewProjectionMatrix");
	}

	public void setDefaultObject3d(Object3D defaultObject3d) {
		_defaultObject3d = defaultObject3d;
	}

	public void draw(int w, int h) {
		// Phase 0..2: down for the first half of the period, up for the second.
		float phase = ((SystemClock.uptimeMillis() - _startTime) % PERIOD) * 2.0f / PERIOD;
		float y = (phase < 1 ? 1 - phase : phase - 1) * h;

		// The unit quad scaled to the view width and the band thickness, in pixels.
		float[] mvp = new float[16];
		ShaderUtils.setOrthoMatrix(0, w, 0, h, -1, 1, mvp);
		ShaderUtils.translatePoseMatrix(w / 2.0f, y, 0, mvp);
		ShaderUtils.scalePoseMatrix(w, _thickness, 1, mvp);

		GLES20.glViewport(0, 0, w, h);
		// Needed for the colour's 0.8 alpha; blending is left on when draw returns.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(_shaderProgramID);
		GLES20.glUniformMatrix4fv(_mvpMatrixHandle, 1, false, mvp, 0);
		// Reads three floats per vertex from the mesh set by setDefaultObject3d.
		GLES20.glVertexAttribPointer(_vertexHandle, 3, GLES20.GL_FLOAT, false, 0, _defaultObject3d.getVerticesBuffer());
		GLES20.glEnableVertexAttribArray(_vertexHandle);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, _defaultObject3d.getNumIndices(), GLES20.GL_UNSIGNED_SHORT, _defaultObject3d.getIndicesBuffer());
		GLES20.glDisableVertexAttribArray(_vertexHandle);
		ShaderUtils.checkGlError("ScanlineRenderer draw");
	}
}
