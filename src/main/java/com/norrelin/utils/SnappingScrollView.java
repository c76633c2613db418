/*
 * Views go into one vertical LinearLayout, the ScrollView's only child. Releases and flings end in
 * snapTo, which scrolls to the child top nearest a target offset.
 */
package com.norrelin.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical scroll over a column of views. When the finger lifts it settles with the nearest view's
 * top at the top edge.
 */
public class SnappingScrollView extends ScrollView {
	
	private LinearLayout _column;
	private boolean _flung = false;
	
	public SnappingScrollView(Context context){
		super(context);
		_column = new LinearLayout(context);
		_column.setOrientation(LinearLayout.VERTICAL);
		addView(_column);
	}
	
	public void addUserView(View v, LinearLayout.LayoutParams params){
		_column.addView(v, params);
	}
	
	@Override
	public void fling(int velocityY){
		// A fling moves one view on in its direction instead of gliding.
		_flung = true;
		// Take views 600 tall in a view 1000 tall at scrollY 1200, flung down: the target is 1700
		// and the nearest top is 1800.
		snapTo(getScrollY() + (velocityY > 0 ? getHeight() / 2 : -getHeight() / 2));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// Cleared per event because super.onTouchEvent calls fling during ACTION_UP when the
		// velocity is high enough, and that snap must win.
		_flung = false;
		boolean handled = super.onTouchEvent(ev);
		if(!_flung && (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL))
			snapTo(getScrollY());
		return handled;
	}
	
	private void snapTo(int y){
		// Starts at 0, the top when there are no children; on a tie the upper child wins because
		// the test is strict.
		int best = 0;
		for(int i = 0; i < _column.getChildCount(); i++){
			int top = _column.getChildAt(i).getTop();
			if(Math.abs(top - y) < Math.abs(best - y))
				best = top;
		}
		smoothScrollTo(0, best);
	}
}
