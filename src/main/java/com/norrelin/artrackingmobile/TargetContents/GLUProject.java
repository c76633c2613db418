/*
 * A single static function that inverts proj * model and pushes one window point back through it.
 * The object point is returned through one-element arrays.
 */
package com.norrelin.artrackingmobile.TargetContents;

import android.opengl.Matrix;

import com.norrelin.artrackingmobile.ARCommon.ShaderUtils;

/**
 * Maps window coordinates back to object coordinates through the inverse of projection * model.
 */
public class GLUProject {

	/**
	 * viewport is x, y, width, height. winZ runs 0..1 from the near to the far plane. Returns false,
	 * leaving the outputs untouched, when the matrix has no inverse or w is 0.
	 */
	public static boolean gluUnProject(float winX, float winY, float winZ, float[] model, float[] proj,
			int[] viewport, float[] objX, float[] objY, float[] objZ) {

		float[] pm = new float[16];
		float[] inv = new float[16];
		// proj times model, column-major like android.opengl.Matrix.
		ShaderUtils.multiplyMatrix(proj, model, pm);
		if (!Matrix.invertM(inv, 0, pm, 0)) return false;

		// Window to normalized device coordinates, -1..1 on each axis.
		float[] in = {
			(winX - viewport[0]) * 2 / viewport[2] - 1,
			(winY - viewport[1]) * 2 / viewport[3] - 1,
			winZ * 2 - 1,
			1
		};
		float[] out = new float[4];
		for (int i = 0; i < 4; i++) {
			// out = inv * in, with inv read column by column; a point at the viewport centre has x
			// and y of 0 in in.
			out[i] = inv[i] * in[0] + inv[4 + i] * in[1] + inv[8 + i] * in[2] + inv[12 + i] * in[3];
		}
		if (out[3] == 0) return false;

		// Divides by w to undo the perspective.
		objX[0] = out[0] / out[3];
		objY[0] = out[1] / out[3];
		objZ[0] = out[2] / out[3];
		return true;
	}
}
