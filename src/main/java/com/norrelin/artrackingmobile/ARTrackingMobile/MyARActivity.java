/*
 * Activity hosting the AR view, exposed to callers through MyARInterface. onCreate registers it as
 * the init callback of qUtils and as event delegate and options provider of _arView, then tells
 * the ARTrackingMobileDelegate that the view loaded. AR events, including device shakes, are
 * forwarded to that delegate, with content reduced to its id and targets to JSON. The event
 * delegate is cleared in onPause and restored in onResume, so events reach it only between those
 * calls. Most interface methods pass straight through to _arView or qUtils.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;

import com.norrelin.artrackingmobile.ARCommon.ARActivity;
import com.norrelin.artrackingmobile.ARCommon.InitDelegate;
import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.TargetContents.ContentSettings;
import com.norrelin.artrackingmobile.TargetContents.TargetSettings;
import com.norrelin.utils.ShakeListener;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyARActivity extends ARActivity implements MyARInterface,
														InitDelegate,
														AREventDelegate,
														AROptionsProvider{
	
	static {
	        // Native libraries load once, when the class is initialized, before any instance
	        // exists.
	        System.loadLibrary("Vuforia");
     
	    	// load our SDK library
			System.loadLibrary("ARTrackingMobile");
	}
	
	private ARTrackingMobileDelegate _arTrackingMobileDelegate;
	
    private ShakeListener _shakeListener = null;
	
	public ARTrackingMobileDelegate getARTrackingMobileDelegate(){
		return _arTrackingMobileDelegate;
	}
	public void setARTrackingMobileDelegate(ARTrackingMobileDelegate arTrackingMobileDelegate){
		_arTrackingMobileDelegate = arTrackingMobileDelegate;
	}
	
	private JSONObject _options = new JSONObject();
	public JSONObject getOptions() {
		return _options;
	}
	public void setOptions(JSONObject options) {
		_options = options;
	}

	/**
	 * mainViewDidLoad reaches the delegate only if one was set before this runs; shakes become
	 * AR_DEVICE_SHAKE events carrying an empty JSON object.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		qUtils.setFinishInitDelegate(this);
		if (_arTrackingMobileDelegate != null)
			_arTrackingMobileDelegate.mainViewDidLoad(this);
		
		_arView.setEventDelegate(this);
		_arView.setOptionsProvider(this);
		
		
	    // Creating shake listener and handle shake event
	    _shakeListener   = new ShakeListener( this );
	    _shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener()  {
			public void onShake()
			{
				notifyAREventWithData(AREventType.AR_DEVICE_SHAKE, new JSONObject());
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the event delegate that onPause clears; the shake listener is likewise paused
		// and resumed with the activity.
		_arView.setEventDelegate(this);
		
	    if(_shakeListener!=null){
	        _shakeListener.resume();
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		_arView.setEventDelegate(null);
		
	    if(_shakeListener!=null){
	        _shakeListener.pause();
	    }
	}
	
	/*
	 * Marks the camera as running, resumes AR and notifies the delegate.
	 */
	public void finishedInit(){
		// Runs as the init callback registered with qUtils in onCreate; AR resumes before the
		// delegate hears that init finished.
		qUtils.updateApplicationStatus(QCARutils.status.APPSTATUS_CAMERA_RUNNING);
		resumeAR();
		if(_arTrackingMobileDelegate!=null)_arTrackingMobileDelegate.finishedInit();
	}
	
	/**
	 * Sends only the content id, so _content must be non-null whenever a delegate is set.
	 */
	public void notifyAREventWithContent(AREventType theEvent, ContentSettings _content) {
		if (_arTrackingMobileDelegate != null)
			_arTrackingMobileDelegate.notifyAREventWithContentId(theEvent, _content.getContentId());
	}
	
	/**
	 * A null target still sends an empty JSON object; after a JSONException, whatever keys were
	 * already put are kept, and the data is still sent.
	 */
	public void notifyAREventWithTarget(AREventType theEvent,
			TargetSettings target) {
		if (_arTrackingMobileDelegate != null) {
			JSONObject data = new JSONObject();
			if(target!=null){
				try {
					data.put("targetName", target.getName());
					data.put("campaignId", target.getCampaignId());
				} catch (JSONException e) {
					System.out.println("MyARActivity: notifyAREventWithTarget: JSONException: "+e);
				}
			}
			_arTrackingMobileDelegate.notifyAREventWithData(theEvent, data);
		}
		
	}
	public void notifyAREventWithData(AREventType theEvent, JSONObject data){
		if(_arTrackingMobileDelegate!=null)_arTrackingMobileDelegate.notifyAREventWithData(theEvent, data);
	}
	
	public void commitSearch(){
		// will start searching for targets
		_arView.commitSearch();
	}
	
	public void actualizeResults(JSONArray ids){
        _arView.actualizeResults(ids);
    }
	
	/**
	 * org.json throws JSONException for a missing key, so an absent option is logged and returns
	 * null.
	 */
	@Override
	public Object getAROption(String optionName){
		Object option = null;
		try {
			option = _options.get(optionName);
		} catch (JSONException e) {
			System.out.println("MyARActivity: getAROption: JSONException: "+e);
		}
		return option;
	}

	/**
	 * Created on first use; grows by one entry per addTargetNameAtPathWithTargetSettings call,
	 * duplicates included.
	 */
	private Vector<JSONObject> targetsSettings;
	
	/*
	 * Resets and disables the current tracking.
	 */
	@Override
	public void resetToSplash() {
		_arView.resetTracking();
		_arView.disableTracking();
	}
	
	/*
	 * Stores the target settings and, if the view exists, pushes them
	 * for the target named in the settings.
	 */
	@Override
	public void addTargetNameAtPathWithTargetSettings(String theName,
			String thePath, JSONObject targets) {
		// Settings are stored even when _arView is null or the targetName key is missing, which
		// only logs a JSONException.
		if (targetsSettings == null) targetsSettings = new  Vector<JSONObject>();
		targetsSettings.add(targets);
		if (_arView != null) {
			try {
				forTargetPushTargetSettings(targets.getString("targetName"),
					targets);
			} catch (JSONException e) {
				System.out.println("MyARActivity: addTargetNameAtPathWithTargetSettings: JSONException: "+e);
			}
		}
	}
	@Override
	public void executeOperationOnQueryWithParamsForCampaignId(
			String opName, String query, JSONObject params, String campaignId) {
		// A null query schedules the operation with its params alone, without campaignId;
		// otherwise the operation runs on the query for that campaign.
		if (query == null) {
			_arView.scheduleOperationNameWithParams(opName, params);
		} else {
			_arView.executeOperationOnQueryWithParamsForCampaignId(opName,
					query, params, campaignId);
		}
	}
	@Override
	public boolean contentsStable() {
		return _arView.contentsStable();
	}
	@Override
	public void setTargetSearchEnabled(boolean yes) {
		_arView.setTargetSearchEnabled(yes);
	}
	@Override
	public boolean isTargetSearchEnabled() {
		return _arView.getTargetSearchEnabled();
	}
	@Override
	public void refreshOptions() {
		_arView.refreshOptions();
	}
	@Override
	public RectF getFullscreenRect() {
		return _arView.getFullscreenRect();
	}
	@Override
	public void setFullscreenRect(RectF fullscreenRect) {
		_arView.setFullscreenRect(fullscreenRect);
	}
	/**
	 * The search-flag getters report false and the setters do nothing while _arView is null.
	 */
	@Override
	public void setCodesSearchEnabled(boolean yes) {
		if (_arView != null)
			_arView.setCodesSearchEnabled(yes);
	}
	@Override
	public boolean isCodesSearchEnabled() {
		return _arView != null ? _arView.getCodesSearchEnabled() : false;
	}
	@Override
	public void setCloudSearchEnabled(boolean yes) {
		if (_arView != null)
			 _arView.setCloudSearchEnabled(yes);
	}
	@Override
	public boolean isCloudSearchEnabled() {
		return _arView != null ? _arView.getCloudSearchEnabled() : false;
	}
	/**
	 * Torch and camera calls report false when qUtils is null; otherwise they return the qUtils
	 * result.
	 */
	@Override
	public boolean setTorchOn() {
		return qUtils == null ? false : qUtils.cameraSetTorchMode(true);
	}
	@Override
	public boolean setTorchOff() {
		return qUtils != null ? qUtils.cameraSetTorchMode(false) : false;
	}
	@Override
	public boolean isTorchOn() {
		return qUtils == null ? false : qUtils.getCameraTorchOn();
	}
	@Override
	public boolean isCameraFront() {
		return qUtils == null ? false : qUtils.getCameraIsFront();
	}
	@Override
	public boolean setCameraFront(boolean yes) {
		if(qUtils==null)	return false;
		
		qUtils.setCameraIsFront(yes);
		// true only shows that qUtils was present; the outcome of the switch is not checked.
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Records the new orientation in the view, when the view exists.
		if (_arView != null) _arView.setLastOrientation(newConfig.orientation);
	}
	
}
