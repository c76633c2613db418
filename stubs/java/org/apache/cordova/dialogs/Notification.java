package org.apache.cordova.dialogs;

import android.app.Activity;

import org.apache.cordova.CordovaPlugin;

/**
 * Stand-in for the dialogs plugin's Notification (the npm cordova-plugin-dialogs lacks these
 * members): it keeps the activity its dialogs are shown over.
 */
public class Notification extends CordovaPlugin {
	private Activity dialogActivity;

	public Activity getDialogActivity() {
		return dialogActivity != null ? dialogActivity : cordova.getActivity();
	}

	public void setDialogActivity(Activity activity) {
		dialogActivity = activity;
	}
}
