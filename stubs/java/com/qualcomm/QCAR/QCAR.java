package com.qualcomm.QCAR;

import android.app.Activity;

/**
 * Stand-in for the Java class QCAR of the Vuforia SDK ("QCAR"), which is not served: a device
 * stand-in with no camera and no licence server. No licence key is accepted here, so init()
 * always ends in a licence error.
 */
public class QCAR {

	// A negative init() result is an error; -2 would mean an unsupported device.
	private static final int LICENCE_REFUSED = -1;

	/**
	 * Every argument is ignored here, whereas Vuforia keeps them for the next init().
	 */
	public static void setInitParameters(Activity activity, int flags, String licenseKey) {
	}

	// Returns progress 0..99 while initialising, 100 when done, a negative code on error.
	public static int init() {
		return LICENCE_REFUSED;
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
