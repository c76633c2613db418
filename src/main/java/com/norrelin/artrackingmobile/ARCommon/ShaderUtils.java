/*
 * Static helpers for OpenGL ES 2.0: 4x4 matrices stored column-major in 16-float arrays, plus
 * shader compiling and program linking. The pose helpers change a matrix in place by multiplying a
 * translation, rotation or scale on its right. rotatePoseMatrix builds its rotation with
 * setRotationMatrix and combines it through multiplyMatrix. createProgramFromBuffer compiles both
 * stages with initShader and calls checkGlError after shader creation and after each attach.
 */
package com.norrelin.artrackingmobile.ARCommon;

import android.opengl.GLES20;

public class ShaderUtils {
	public static void printMatrix(float mat[]) {
		for (int i = 0; i < 16;) {

			System.out.println(mat[i++] + " " + mat[i++] + " " + mat[i++] + " " + mat[i++]);
		}
	}

	/**
	 * glGetError returns one queued error per call, so this loops until GL_NO_ERROR, printing and
	 * clearing every pending error.
	 */
	public static void checkGlError(String op) {
		for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
			System.out.println("after " + op + " glError (" + error + ")");
		}
	}

	/**
	 * Axis-angle rotation in degrees about the normalized axis, with s = sin, c = cos and t = 1 -
	 * c; for 90 degrees about (0, 0, 1) it sets mat[1] = 1, mat[4] = -1, mat[0] = mat[5] = 0 and
	 * mat[10] = 1, which maps x onto y.
	 */
	public static void setRotationMatrix(float angle, float x, float y, float z, float[] mat) {
		double rad = angle * Math.PI / 180.0f;
		double len;

		double s = Math.sin(rad);
		double c = Math.cos(rad);
		double t = 1.0 - c;

		len = Math.sqrt(x * x + y * y + z * z);
		double[] vec = new double[3];
		vec[0] = (x) / len;
		vec[1] = (y) / len;
		vec[2] = (z) / len;

		for (int i = 0; i < 15; i++)
			mat[i] = 0;

		mat[15] = 1.0f;

		for (int i = 0; i < 3; i++) {
			mat[i * 4 + (i + 1) % 3] = (float) (vec[(i + 2) % 3] * s);
			mat[i * 4 + (i + 2) % 3] = (float) (-vec[(i + 1) % 3] * s);
		}

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				mat[i * 4 + j] = (float) (mat[i * 4 + j] + (t * vec[i] * vec[j] + ((i == j) ? c : 0.0)));
			}
		}
	}

	/**
	 * Multiplies a translation on the right: the fourth column gains x, y and z times the first
	 * three columns, so an identity matrix translated by (1, 2, 3) gets entries 12 to 14 equal to
	 * 1, 2 and 3.
	 */
	public static void translatePoseMatrix(float x, float y, float z, float[] matrix) {
		if (matrix == null)
			return;

		matrix[12] += (matrix[0] * x + matrix[4] * y + matrix[8] * z);
		matrix[13] += (matrix[1] * x + matrix[5] * y + matrix[9] * z);
		matrix[14] += (matrix[2] * x + matrix[6] * y + matrix[10] * z);
		matrix[15] += (matrix[3] * x + matrix[7] * y + matrix[11] * z);
	}

	public static void rotatePoseMatrix(float angle, float x, float y, float z, float[] matrix) {
		if (matrix == null)
			return;

		float[] rotate_matrix = new float[16];
		setRotationMatrix(angle, x, y, z, rotate_matrix);
		// Passing matrix as both input and output works because multiplyMatrix builds the product
		// in a temporary array first.
		multiplyMatrix(matrix, rotate_matrix, matrix);
	}

	public static void scalePoseMatrix(float x, float y, float z, float[] matrix) {
		if (matrix == null)
			return;

		matrix[0] *= x;
		matrix[1] *= x;
		matrix[2] *= x;
		matrix[3] *= x;

		matrix[4] *= y;
		matrix[5] *= y;
		matrix[6] *= y;
		matrix[7] *= y;

		matrix[8] *= z;
		matrix[9] *= z;
		matrix[10] *= z;
		matrix[11] *= z;
	}

	/**
	 * Computes C = A * B with row i, column j at index j*4+i; the product is built in aTmp and
	 * copied last, so matrixC may be the same array as matrixA or matrixB.
	 */
	public static void multiplyMatrix(float[] matrixA, float[] matrixB, float[] matrixC) {
		int i, j, k;
		float[] aTmp = new float[16];

		for (i = 0; i < 4; i++) {
			for (j = 0; j < 4; j++) {
				aTmp[j * 4 + i] = 0.0f;

				for (k = 0; k < 4; k++)
					aTmp[j * 4 + i] += matrixA[k * 4 + i] * matrixB[j * 4 + k];
			}
		}

		for (i = 0; i < 16; i++)
			matrixC[i] = aTmp[i];
	}

	/**
	 * Returns 0 only if glCreateShader fails; a shader that fails to compile keeps its nonzero
	 * handle after its log is printed.
	 */
	public static int initShader(int nShaderType, String pszSource) {
		int shader;

		shader = GLES20.glCreateShader(nShaderType);

		if (shader != 0) {
			GLES20.glShaderSource(shader, pszSource);
			GLES20.glCompileShader(shader);
			int[] compiled = { 0 };
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

			if (compiled[0] == 0) {
				int[] infoLen = { 0 };
				GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, infoLen, 0);

				if (infoLen[0] != 0) {
					String infoLog = GLES20.glGetShaderInfoLog(shader);
					System.out.println("Could not compile shader " + shader + ": " + infoLog);
				}
			}
		} else
			System.out.println("YES BUTT");

		return shader;
	}

	public static int createProgramFromBuffer(String pszVertexSource, String pszFragmentSource) {
		int vertexShader = initShader(GLES20.GL_VERTEX_SHADER, pszVertexSource);
		checkGlError("initShader vert");
		int fragmentShader = initShader(GLES20.GL_FRAGMENT_SHADER, pszFragmentSource);
		checkGlError("initShader frag");

		if (vertexShader == 0 || fragmentShader == 0)
			return 0;

		int program = GLES20.glCreateProgram();
		if (program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			checkGlError("glAttachShader vert");
			GLES20.glAttachShader(program, fragmentShader);
			checkGlError("glAttachShader frag");
			GLES20.glLinkProgram(program);
			int[] linkStatus = { 0 };
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

			// On link failure the log is printed and the nonzero program handle is still returned.
			if (linkStatus[0] == 0) {
				int[] infoLen = { 0 };
				GLES20.glGetProgramiv(program, GLES20.GL_INFO_LOG_LENGTH, infoLen, 0);
				if (infoLen[0] != 0) {
					String infoLog = GLES20.glGetProgramInfoLog(program);
					System.out.println("Could not link program " + program + ": " + infoLog);
				}
			}
		}

		return program;
	}

	/**
	 * Builds a column-major orthographic projection: with left 0 and right 640, entry 0 is 2/640
	 * and entry 12 is -1, so x = 0 maps to -1 and x = 640 maps to 1.
	 */
	public static void setOrthoMatrix(float nLeft, float nRight, float nBottom, float nTop, float nNear, float nFar,
			float[] nProjMatrix) {
		if (nProjMatrix == null)
			return;

		int i;
		for (i = 1; i < 12; i++)
			nProjMatrix[i] = 0;

		nProjMatrix[0] = +2.0f / (nRight - nLeft);
		nProjMatrix[5] = +2.0f / (nTop - nBottom);
		nProjMatrix[10] = 2.0f / (nNear - nFar);

		nProjMatrix[12] = -(nRight + nLeft) / (nRight - nLeft);
		nProjMatrix[13] = -(nTop + nBottom) / (nTop - nBottom);
		nProjMatrix[14] = -(nFar + nNear) / (nFar - nNear);
		nProjMatrix[15] = 1.0f;
	}
}
