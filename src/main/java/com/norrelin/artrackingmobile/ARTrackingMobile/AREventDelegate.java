/*
 * Callbacks for AR events, each carrying a content setting, a target setting or JSON data;
 * MyARActivity implements them and forwards each to its ARTrackingMobileDelegate.
 */
package com.norrelin.artrackingmobile.ARTrackingMobile;

import com.norrelin.artrackingmobile.TargetContents.ContentSettings;
import com.norrelin.artrackingmobile.TargetContents.TargetSettings;

import org.json.JSONObject;

public interface AREventDelegate {
	
	public void notifyAREventWithContent(AREventType theEvent, ContentSettings _content);
	public void notifyAREventWithTarget(AREventType theEvent, TargetSettings target);
	public void notifyAREventWithData(AREventType theEvent, JSONObject data);
}
