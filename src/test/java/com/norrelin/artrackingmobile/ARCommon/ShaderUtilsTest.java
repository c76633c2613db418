/*
 * Checks setOrthoMatrix with a depth range of near 1 and far 3 through the matrix's depth terms
 * m[10] and m[14]. Eye z = -1 must map to -1 and z = -3 to +1.
 */
package com.norrelin.artrackingmobile.ARCommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShaderUtilsTest {

	// The near plane (eye z = -near) maps to depth -1 and the far plane to +1.
	@Test
	public void orthoMapsNearAndFarToTheDepthRange() {
		float[] m = new float[16];
		ShaderUtils.setOrthoMatrix(0, 2, 0, 2, 1, 3, m);
		assertEquals(-1, m[10] * -1 + m[14], 1e-6);
		assertEquals(1, m[10] * -3 + m[14], 1e-6);
	}
}
