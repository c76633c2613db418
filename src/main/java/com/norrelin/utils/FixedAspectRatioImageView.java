/*
 * Measures to the width spec's size, ignoring the height spec, when a drawable with a known width
 * is set.
 */
package com.norrelin.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView that takes the full width it is given; its height follows the drawable's aspect ratio.
 */
public class FixedAspectRatioImageView extends ImageView {
	
	public FixedAspectRatioImageView(Context context){
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		Drawable d = getDrawable();
		// An unknown (-1) or zero width goes to ImageView's own measuring.
		if(d == null || d.getIntrinsicWidth() <= 0){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// A width of 1080 with a 400 by 300 drawable gives 810; integer division truncates.
		setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
	}
}
