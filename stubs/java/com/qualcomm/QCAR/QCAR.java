package com.qualcomm.QCAR;

import android.app.Activity;

/**
 * Stand-in for the Java class QCAR of the Vuforia SDK ("QCAR"), which is not served: a device
 * stand-in with no camera and no licence server. No licence key is accepted here, so init()
 * always ends in the SDK's licence error.
 */
public class QCAR {

	public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;
	public static final int INIT_LICENSE_ERROR_INVALID_KEY = -5;

	private static String _licenseKey;

	public static void setInitParameters(Activity activity, int flags, String licenseKey) {
		_licenseKey = licenseKey;
	}

	// Returns progress 0..99 while initialising, 100 when done, a negative code on error.
	public static int init() {
		if (_licenseKey == null || _licenseKey.length() == 0) {
			return INIT_LICENSE_ERROR_MISSING_KEY;
		}
		return INIT_LICENSE_ERROR_INVALID_KEY;
	}

	public static void deinit() {
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void onSurfaceChanged(int width, int height) {
	}
}
