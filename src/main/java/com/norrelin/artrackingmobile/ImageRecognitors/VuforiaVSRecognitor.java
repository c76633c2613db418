/*
 * The single constructor passes the context to ImageRecognitor unchanged; this class adds no state
 * and overrides nothing.
 */
package com.norrelin.artrackingmobile.ImageRecognitors;

import android.content.Context;

/**
 * Recognizer of the tracker's cloud targets. No caller enables cloud search, so it runs only
 * what ImageRecognitor gives it.
 */
public class VuforiaVSRecognitor extends ImageRecognitor {

	public VuforiaVSRecognitor(Context context) {
		super(context);
	}
}
