/*
 * Adds no fields or overrides; its one constructor hands the context straight to ImageRecognitor.
 */
package com.norrelin.artrackingmobile.ImageRecognitors;

import android.content.Context;

/**
 * Recognizer of printed codes on the camera frames. No caller enables code search, so it runs
 * only what ImageRecognitor gives it.
 */
public class ZBarRecognitor extends ImageRecognitor {

	public ZBarRecognitor(Context context) {
		super(context);
	}
}
