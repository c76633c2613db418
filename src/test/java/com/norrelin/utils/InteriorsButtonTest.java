/*
 * Checks that InteriorsButton, once laid out at 120 by 40, gives its background drawable the whole
 * button as bounds. The ColorDrawable subclass records getBounds() when drawn instead of painting,
 * and that rectangle is compared with the layout.
 */
package com.norrelin.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The toggle button draws the background it was given over the whole button. */
@RunWith(RobolectricTestRunner.class)
public class InteriorsButtonTest {

	@Test
	public void backgroundFillsTheButton() {
		final Rect drawn = new Rect();
		InteriorsButton button = new InteriorsButton(RuntimeEnvironment.getApplication());
		button.setBackgroundDrawable(new ColorDrawable(Color.RED) {
			public void draw(Canvas canvas) {
				drawn.set(getBounds());
			}
		});
		// Without layout the bounds would stay empty; drawing onto a bitmap of the same size
		// triggers the background draw.
		button.layout(0, 0, 120, 40);
		button.draw(new Canvas(Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888)));
		assertEquals(new Rect(0, 0, 120, 40), drawn);
	}
}
