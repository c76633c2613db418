/*
 * Contract that host code uses to drive the AR fragment. It covers the outward event delegate, a
 * JSON options object read key by key, switches for target, code and cloud search, target
 * registration and operations, the fullscreen rectangle, and torch and front-camera control.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

import android.graphics.RectF;

import com.norrelin.artrackingmobile.ARCommon.ARInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MyARInterface extends ARInterface {
	
	public ARTrackingMobileDelegate getARTrackingMobileDelegate();
	public void setARTrackingMobileDelegate(ARTrackingMobileDelegate arTrackingMobileDelegate);
	
	public JSONObject getOptions();
	public void setOptions(JSONObject options);
	
	/**
	 * Looks up one key of the options object; the fragment returns null when the key is absent.
	 */
	public Object getAROption(String optionName);
	public void refreshOptions();
	
	/******
	 * VUFORIA API
	 ******/
	
	// Search methods
	public void commitSearch();
	public void actualizeResults(JSONArray results);
	
	public void setTargetSearchEnabled(boolean yes);
	public boolean isTargetSearchEnabled();
	public void setCodesSearchEnabled(boolean yes);
	public boolean isCodesSearchEnabled();
	public void setCloudSearchEnabled(boolean yes);
	public boolean isCloudSearchEnabled();
	
	// Target methods
	public void addTargetNameAtPathWithTargetSettings(String theName, String thePath, JSONObject targets);
	/**
	 * A null query means the operation is scheduled by name rather than run on a query.
	 */
	public void executeOperationOnQueryWithParamsForCampaignId(String opName, String query, JSONObject params, String campaignId);
	public boolean contentsStable();
	
	public void resetToSplash();
	
	// View methods
	public RectF getFullscreenRect();
	public void setFullscreenRect(RectF fullscreenRect);
	
	// Camera methods
	public boolean setTorchOn();
	public boolean setTorchOff();
	public boolean isTorchOn();
	public boolean isCameraFront();
	public boolean setCameraFront(boolean yes);
	
}
