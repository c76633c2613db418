package com.norrelin.utils;

import android.os.Environment;

/*
 *	Holds the base path on external storage used by the app
 */

public class AppStoragePath {
	/**
	 * Evaluated once at class load. It always ends with a slash so file names can be appended
	 * directly.
	 */
	public static String appStoragePath = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/";
}
