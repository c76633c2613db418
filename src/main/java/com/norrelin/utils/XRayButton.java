/*
 * XRay assigns each button its toggle index and a drawable whose bounds it has set; the static
 * current is shared by every button.
 */
package com.norrelin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the XRay screen. It draws the drawable set as its background at that drawable's own
 * bounds, which XRay computes, and knows its index among the toggles; current is the selected one.
 */
public class XRayButton extends Button {
	
	public static int current = 0;
	private int _toggle = 0;
	private Drawable _background = null;
	
	public XRayButton(Context context){
		super(context);
	}
	
	public XRayButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public XRayButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public void setToggle(int toggle){
		_toggle = toggle;
	}
	
	public int getToggle(){
		return _toggle;
	}
	
	/**
	 * Does not call super, so the view's own background is never replaced by d.
	 */
	@Override
	public void setBackgroundDrawable(Drawable d){
		// Kept and drawn in onDraw, so the bounds set by the caller stay.
		_background = d;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		// Drawn before the button's text and at d's own bounds; with empty bounds nothing appears.
		if(_background != null)
			_background.draw(canvas);
		super.onDraw(canvas);
	}
}
