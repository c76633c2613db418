/*
 * Contract for accepting a named operation with JSON parameters.
 */
package com.norrelin.artrackingmobile.TargetContents;

import org.json.JSONObject;

public interface Querable {

	void scheduleOperationNameWithParams(String name, JSONObject params);
	
}
