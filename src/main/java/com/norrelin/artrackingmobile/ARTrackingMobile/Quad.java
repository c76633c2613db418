/*
 * Static arrays of one quad: three floats per vertex and per normal, two per texture coordinate,
 * indexed for GL_UNSIGNED_SHORT.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

/**
 * A unit quad centred on the origin, facing +z, drawn as two triangles. Texture v is 0 at the top.
 */
public class Quad {

	public static float[] quadVertices = {
		-0.5f, -0.5f, 0.0f,
		 0.5f, -0.5f, 0.0f,
		 0.5f,  0.5f, 0.0f,
		-0.5f,  0.5f, 0.0f
	};

	public static float[] quadNormals = {
		0, 0, 1,
		0, 0, 1,
		0, 0, 1,
		0, 0, 1
	};

	public static float[] quadTexCoords = {
		0, 1,
		1, 1,
		1, 0,
		0, 0
	};

	/**
	 * Both triangles wind counter-clockwise seen from +z.
	 */
	public static short[] quadIndices = {
		0, 1, 2,
		0, 2, 3
	};
}
