/*
 * Offers share targets (mail, Facebook, Twitter or none) and reports the choice to the caller as
 * an activity result. onCreate inflates the layout and sets a left icon and a localized title.
 * onResume localizes the view tree and wires the four buttons. A chosen target returns result code
 * 69 with an intent whose action names the target; the none button, like Back, leaves
 * RESULT_CANCELED.
 */
package com.norrelin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import it.norrelin.ar_code.ARCodeApplication;

public class FGAShareActivity extends Activity {

	private int layoutId;
	private int menuId;
	private int imgShareSmallId;
	private int btnShareFacebookId;
	private int btnShareTwitterId;
	private int btnShareMailId;
	private int btnShareNothingId;
	private ARCodeApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The left-icon feature is requested before setContentView; the icon itself is applied
		// after the content is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		layoutId = getResources().getIdentifier("activity_fgashare", "layout", getApplication().getPackageName());
		imgShareSmallId = getResources().getIdentifier("img_share_small", "drawable", getApplication().getPackageName());
		btnShareMailId = getResources().getIdentifier("btn_share_mail", "id", getApplication().getPackageName());
		btnShareFacebookId = getResources().getIdentifier("btn_share_facebook", "id", getApplication().getPackageName());
		btnShareTwitterId = getResources().getIdentifier("btn_share_twitter", "id", getApplication().getPackageName());
		btnShareNothingId = getResources().getIdentifier("btn_share_nothing", "id", getApplication().getPackageName());
		menuId = getResources().getIdentifier("activity_fgashare", "menu", getApplication().getPackageName());
		
		setContentView(layoutId);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, imgShareSmallId);
		
		// The cast requires the application object to be an ARCodeApplication; any other class
		// throws ClassCastException.
		app = (ARCodeApplication) getApplication();
		
		// The title text comes from the text manager's "share.button" key.
		setTitle(app.getTextManager().localizedMessage("share.button"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		View root = this.getWindow().getDecorView().findViewById(android.R.id.content);
		app.getTextManager().localizeView(root);
		
		// Reset on each resume, so leaving the screen without a choice reports cancellation.
		setResult(RESULT_CANCELED);
		
		root.findViewById(btnShareMailId).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// All three share targets return code 69, so the caller tells them apart
						// only by this action string.
						Intent data = new Intent("com.ccmjeepandroid.FGAShareActivity.shareMail");
						setResult(69, data);
						finish();
					}
				}
		);
		
		root.findViewById(btnShareFacebookId).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent data = new Intent("com.ccmjeepandroid.FGAShareActivity.shareFacebook");
						setResult(69, data);
						finish();
					}
				}
		);
		
		root.findViewById(btnShareTwitterId).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent data = new Intent("com.ccmjeepandroid.FGAShareActivity.shareTwitter");
						setResult(69, data);
						finish();
					}
				}
		);
		
		root.findViewById(btnShareNothingId).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Finishes with the RESULT_CANCELED set in onResume.
						finish();
					}
				}
		);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(menuId, menu);
		return true;
	}
}
