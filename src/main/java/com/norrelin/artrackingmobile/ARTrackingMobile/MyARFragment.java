/*
 * Android fragment that joins the shared AR fragment to an outside ARTrackingMobileDelegate. It
 * registers itself as the init delegate of qUtils and as the event delegate and options provider
 * of _arView. Host calls for search, targets, view rectangle and camera are passed on to _arView
 * or qUtils. AR events and device shakes go back out through the outside delegate. The outside
 * delegate must be set before onCreate, or the mainViewDidLoad callback is missed.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;

import com.norrelin.artrackingmobile.ARCommon.ARFragment;
import com.norrelin.artrackingmobile.ARCommon.InitDelegate;
import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.TargetContents.ContentSettings;
import com.norrelin.artrackingmobile.TargetContents.TargetSettings;
import com.norrelin.utils.ShakeListener;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyARFragment extends ARFragment implements MyARInterface, InitDelegate, AREventDelegate, AROptionsProvider {
	
	// Other objects
	private Vector<JSONObject> targetsSettings; // targets
	private ARTrackingMobileDelegate _arTrackingMobileDelegate;
	
	/**
	 * Stays null until onActivityCreated, which is why onResume and onPause check it first.
	 */
	private ShakeListener _shakeListener =  null; // Shake listener
	/**
	 * Starts empty, so every getAROption lookup returns null until setOptions supplies real
	 * values.
	 */
	private JSONObject _options = new JSONObject();
	
	/******
	 * GETTERS
	 ******/
	
	public ARTrackingMobileDelegate getARTrackingMobileDelegate() {
		return _arTrackingMobileDelegate;
	}
	
	/******
	 * SETTERS
	 ******/
	
	public void setARTrackingMobileDelegate(ARTrackingMobileDelegate arTrackingMobileDelegate) {
		this._arTrackingMobileDelegate = arTrackingMobileDelegate;
	}
	
	@Override
	public JSONObject getOptions() {
		return _options;
	}
	
	@Override
	public void setOptions(JSONObject options) {
		_options = options;
	}
	
	/*
	 * Load the libraries
	 */
	static {
		System.loadLibrary("Vuforia");
		System.loadLibrary("ARTrackingMobile");
	}

	public void onCreate(Bundle savedInstanceState) {
		// Lines below use qUtils and _arView without null checks, so they rely on the superclass
		// call having made both.
		super.onCreate(savedInstanceState);

		qUtils.setFinishInitDelegate(this);
		
		// Inform the main view that view has loaded
		if(_arTrackingMobileDelegate != null) {
			_arTrackingMobileDelegate.mainViewDidLoad(this);
		}

		_arView.setEventDelegate(this);
		_arView.setOptionsProvider(this);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// Each shake becomes an AR_DEVICE_SHAKE event with an empty JSON object; it only reaches
		// the outside delegate if one is set.
		_shakeListener = new ShakeListener(getActivity());
		_shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				notifyAREventWithData(AREventType.AR_DEVICE_SHAKE, new JSONObject());
			}
		});
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPause clears the view's event delegate, so it must be set again on every resume.
		_arView.setEventDelegate(this);
		
		if(_shakeListener != null) {
			_shakeListener.resume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_arView.setEventDelegate(null);
		
		if(_shakeListener != null) {
			_shakeListener.pause();
		}
	}

	/******
	 * Vuforia stuff
	 ******/
	
	@Override
	public void finishedInit() {
		// Reached through setFinishInitDelegate: marks the camera as running and resumes AR before
		// telling the outside delegate.
		qUtils.updateApplicationStatus(QCARutils.status.APPSTATUS_CAMERA_RUNNING);
		resumeAR();
		if(_arTrackingMobileDelegate != null) {
			_arTrackingMobileDelegate.finishedInit();
		}
	}
	
	@Override
	public void notifyAREventWithContent(AREventType eventType, ContentSettings content) {
		if (_arTrackingMobileDelegate != null) {
			// Only the content id is passed on; content must not be null here.
			_arTrackingMobileDelegate.notifyAREventWithContentId(eventType, content.getContentId());
		}	
	}
	
	@Override
	public void notifyAREventWithTarget(AREventType eventType, TargetSettings target) {
		if (_arTrackingMobileDelegate != null) {
			JSONObject data = new JSONObject();
			// A null target sends an empty object; if a put fails, the error is logged and
			// whatever was already filled in is still sent.
			if (target != null) {
				try {
					data.put("targetName", target.getName());
					data.put("campaignId", target.getCampaignId());
				} catch (JSONException e) {
					System.out.println("MyARFragment: notifyAREventWithTarget: JSONException: " + e);
				}
			}
			_arTrackingMobileDelegate.notifyAREventWithData(eventType, data);
		}	
	}
	
	@Override
	public void notifyAREventWithData(AREventType eventType, JSONObject data) {
		if (_arTrackingMobileDelegate != null) {
			_arTrackingMobileDelegate.notifyAREventWithData(eventType, data);
		}
	}

	@Override
	public void commitSearch() {
		if(_arView != null) {
			_arView.commitSearch();
		}
	}

	@Override
	public void actualizeResults(JSONArray ids) {
		if(_arView != null) {
			_arView.actualizeResults(ids);
		}
	}

	@Override
	public Object getAROption(String optionName) {
		Object optionValue = null;
		
		System.out.println("MyARFragment: getAROption: " + _options);
		
		try {
			// A missing key throws JSONException, which is logged, and null is returned.
			optionValue = _options.get(optionName);
		} catch (JSONException e) {
			System.out.println("MyARFragment: getAROption: JSONException: " + e);
		}
		
		return optionValue;
	}
	
	@Override
	public void resetToSplash() {
		_arView.resetTracking();
		_arView.disableTracking();
	}
	
	@Override
	public void addTargetNameAtPathWithTargetSettings(String theName, String thePath, JSONObject targets) {
		if (targetsSettings == null) {
			targetsSettings = new Vector<JSONObject>();
		}
		
		targetsSettings.add(targets);
		
		if (_arView != null) {
			try {
				forTargetPushTargetSettings(targets.getString("targetName"), targets);
			} catch (JSONException e) {
				System.out.println("MyARActivity: addTargetNameAtPathWithTargetSettings: JSONException: " + e);
			}
		}
		
	}

	@Override
	public void executeOperationOnQueryWithParamsForCampaignId(String opName, String query, JSONObject params, String campaignId) {
		
		// A null query schedules the operation by name with its params; campaignId is used only on
		// the query path.
		if (query == null) {
			_arView.scheduleOperationNameWithParams(opName, params);
		} else {
			_arView.executeOperationOnQueryWithParamsForCampaignId(opName, query, params, campaignId);
		}
	}

	@Override
	public boolean contentsStable() {
		// Unlike the setters, this call and the fullscreen rect calls need _arView to exist.
		return _arView.contentsStable();
	}

	@Override
	public void setTargetSearchEnabled(boolean yes) {
		if (_arView != null) {
			_arView.setTargetSearchEnabled(yes);
		}
	}
	
	@Override
	public boolean isTargetSearchEnabled() {
		// Reports false when there is no view, the same as the codes and cloud checks.
		return (_arView  != null ? _arView.getTargetSearchEnabled() : false);
	}

	@Override
	public void refreshOptions() {
		if (_arView != null) {
			_arView.refreshOptions();
		}
	}

	@Override
	public RectF getFullscreenRect() {
		return _arView.getFullscreenRect();
	}

	@Override
	public void setFullscreenRect(RectF fullscreenRect) {
		_arView.setFullscreenRect(fullscreenRect);
	}

	@Override
	public void setCodesSearchEnabled(boolean yes) {
		if (_arView != null) {
			_arView.setCodesSearchEnabled(yes);
		}
	}

	@Override
	public boolean isCodesSearchEnabled() {
		return (_arView  != null ? _arView.getCodesSearchEnabled() : false);
	}

	@Override
	public void setCloudSearchEnabled(boolean yes) {
		if (_arView != null) {
			_arView.setCloudSearchEnabled(yes);
		}
	}

	@Override
	public boolean isCloudSearchEnabled() {
		return (_arView  != null ? _arView.getCloudSearchEnabled() : false);
	}

	public boolean setTorchOn() {
		// Returns false without qUtils; otherwise it returns the result of cameraSetTorchMode.
		return (qUtils == null ? false : qUtils.cameraSetTorchMode(true));
	}

	public boolean setTorchOff() {
		return (qUtils != null ? qUtils.cameraSetTorchMode(false) : false);
	}

	public boolean isTorchOn() {
		return (qUtils == null ? false : qUtils.getCameraTorchOn());
	}

	@Override
	public boolean isCameraFront() {
		return (qUtils == null ? false : qUtils.getCameraIsFront());
	}

	@Override
	public boolean setCameraFront(boolean yes) {
		if (qUtils == null) {
			return false;
		} else {
			qUtils.setCameraIsFront(yes);
			// True means only that the request was passed to qUtils, not that the camera switched.
			return true;
		}
	}

	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(_arView != null) {
			// Stores the new orientation value so the view can follow device rotation.
			_arView.setLastOrientation(newConfig.orientation);
		}
	}

}
