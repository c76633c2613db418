/*
 * Callbacks through which a recognizer reports a failure with an HTTP status code, one match,
 * several matches, or cloud results.
 */
package com.norrelin.artrackingmobile.ImageRecognitors;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ImageRecognitorDelegate {
	public void recognitorFailWithError(ImageRecognitor recognizer, int statusCode);

	public void recognitorRecognized(ImageRecognitor recognitor, JSONObject data);
	public void recognitorRecognizedAmbiguously(ImageRecognitor recognitor, JSONArray data);

	public void recognitorRecognizedCloud(ImageRecognitor recognitor, JSONArray data);
}
