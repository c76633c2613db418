/*
 * A toggle button that paints one of two drawables over its normal drawing, chosen by an active
 * flag and drawn with its own alpha. A click flips the flag before the caller's listener runs. For
 * InteriorsRadioButton instances, a click first clears every registered radio button, so clicking
 * one turns the others off.
 */
package com.norrelin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class InteriorsButton extends Button {
	
	private boolean _active = false;
	private int _alpha = 255;
	private OnClickListener clickListener = null;
	private Drawable background_on = null;
	private Drawable background_off = null;
	
	public InteriorsButton(Context context){
		super(context);
	}
	
	public InteriorsButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public InteriorsButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public void setActive(boolean active){
		_active = active;
		invalidate();
	}
	
	public boolean getActive(){
		return _active;
	}
	
	/**
	 * Applies the alpha to the text colour while keeping its RGB, and stores it for the overlay
	 * drawable in onDraw; for example, 128 draws both at about half opacity.
	 */
	public void setAlpha(int alpha){
		int textColor = getCurrentTextColor();
		this.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
		_alpha = alpha;
		invalidate();
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l){
		clickListener = l;
		// The wrapper reads clickListener at click time, so a later call replaces it; passing null
		// still installs the toggling wrapper.
		super.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(v instanceof InteriorsRadioButton){
					// The state is read before deactivate clears it. As a result, clicking an
					// active radio button turns it off, while clicking an inactive one turns it on
					// and the others off.
					boolean active = getActive();
					InteriorsRadioButton.deactivate();
					setActive(!active);
				} else {
					setActive(!getActive());
				}
				if(clickListener != null)
					clickListener.onClick(v);
			}
		});
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d){
		// One drawable serves both states; this path does not set the view's own background.
		setBackgroundDrawable(d, d);
	}
	
	public void setBackgroundDrawable(Drawable on, Drawable off){
		background_on = on;
		background_off = off;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Drawn after super.onDraw, so the drawable covers the button's text.
		Drawable background = _active?background_on:background_off;
		if(background != null){
			background.setBounds(0, 0, getWidth(), getHeight());
			background.setAlpha(_alpha);
			background.draw(canvas);
		}
	}
}
