package com.phonegap.plugins.childBrowser;

import android.content.Context;

import org.apache.cordova.CordovaPlugin;

/**
 * Stand-in for the ChildBrowser plugin: it keeps the context its browser is shown over.
 */
public class ChildBrowser extends CordovaPlugin {
	private Context dialogContext;

	public Context getDialogContext() {
		return dialogContext != null ? dialogContext : cordova.getActivity();
	}

	public void setDialogContext(Context context) {
		dialogContext = context;
	}
}
