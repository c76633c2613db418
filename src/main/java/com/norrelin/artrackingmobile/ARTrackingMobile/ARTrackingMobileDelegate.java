/*
 * Callbacks to the host of the AR screen; MyARActivity calls mainViewDidLoad, finishedInit and
 * both notify methods, passing content as its id.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

import org.json.JSONObject;

public interface ARTrackingMobileDelegate {

	public void mainViewDidLoad(MyARActivity theActivity);
	public void mainViewDidLoad(MyARFragment theFragment);
	public void finishedInit();
	
	public void controllerFinished();
	public void notifyAREventWithContentId(AREventType theEvent, String _contentId);
	public void notifyAREventWithData(AREventType theEvent, JSONObject data);
	
}
