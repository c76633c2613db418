/*
 * Radio-style variant of InteriorsButton that keeps a static list of registered buttons, so a
 * click can deactivate them all. init must run before add or deactivate, since only init creates
 * the list; calling init again drops earlier registrations.
 */
package com.norrelin.utils;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class InteriorsRadioButton extends InteriorsButton {

	private static List<InteriorsRadioButton> instances;
	
	public InteriorsRadioButton(Context context){
		super(context);
	}
	
	public InteriorsRadioButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public InteriorsRadioButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	public static void init(){
		instances = new ArrayList<InteriorsRadioButton>();
	}
	
	public static void deactivate(){
		for(InteriorsRadioButton button: instances)
			button.setActive(false);
	}
	
	/**
	 * A constructed button joins the group only when add is called.
	 */
	public void add(){
		instances.add(this);
	}
}
