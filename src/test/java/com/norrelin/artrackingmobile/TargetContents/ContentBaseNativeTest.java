/*
 * Calls ContentBase's private getTriangles on an ImageTexture by reflection, then compares the
 * output with the expected vertex copies element by element, with no tolerance.
 */
package com.norrelin.artrackingmobile.TargetContents;

import static org.junit.Assert.*;

import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * libARTrackingMobile, loaded by MyARFragment's class initialiser: getTriangles copies the xyz of
 * the vertices its indices name.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentBaseNativeTest {

	@Test
	public void getTrianglesCopiesIndexedVertices() throws Exception {
		// Passing true to Class.forName runs the static initialiser, even though nothing else here
		// touches MyARFragment.
		Class.forName(MyARFragment.class.getName(), true, getClass().getClassLoader());
		ContentBase content = new ImageTexture(RuntimeEnvironment.getApplication(), null);
		Method getTriangles = ContentBase.class.getDeclaredMethod("getTriangles", float[].class, int.class, float[].class, short[].class);
		getTriangles.setAccessible(true);

		float[] vertices = { 0, 0, 0,  1, 0, 0,  1, 1, 0,  0, 1, 0.5f };
		float[] triangles = new float[3*3*2];
		// Worked case: six indices over four vertices give two triangles and 18 floats. Index 3,
		// for example, copies 0, 1, 0.5.
		getTriangles.invoke(content, triangles, 6, vertices, new short[] { 0, 1, 2, 2, 3, 0 });
		assertArrayEquals(new float[] { 0, 0, 0,  1, 0, 0,  1, 1, 0,  1, 1, 0,  0, 1, 0.5f,  0, 0, 0 }, triangles, 0);
	}
}
