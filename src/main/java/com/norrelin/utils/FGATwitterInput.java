/*
 * Lets the user edit a tweet text, optionally prefilled from the caller's intent, and returns it
 * as the activity result. onCreate inflates the layout and captures the prefill only on a fresh
 * start. onResume localizes the views, wires confirm and cancel, and copies the prefill into the
 * field once. Confirm returns code 69 with the edited text in the FGATwitterInput.TEXT extra;
 * cancel or Back leaves RESULT_CANCELED.
 */
package com.norrelin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import it.norrelin.ar_code.ARCodeApplication;

public class FGATwitterInput extends Activity {

	private int layoutId;
	private int menuId;
	private int btnTwtConfirmId;
	private int btnTwtNothingId;
	private int twtTextId;
	private ARCodeApplication app;
	private String predefinedText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		layoutId = getResources().getIdentifier("activity_fgatwitter_input", "layout", getApplication().getPackageName());
		menuId = getResources().getIdentifier("activity_fgatwitter_input", "menu", getApplication().getPackageName());
		btnTwtConfirmId = getResources().getIdentifier("btn_twt_confirm", "id", getApplication().getPackageName());
		btnTwtNothingId = getResources().getIdentifier("btn_twt_nothing", "id", getApplication().getPackageName());
		twtTextId = getResources().getIdentifier("twt_text", "id", getApplication().getPackageName());
		
		setContentView(layoutId);
		
		app = (ARCodeApplication) getApplication();
		
		setTitle("Twitter");
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && savedInstanceState == null){
			// Optional text, copied into the field on the first resume; a recreated screen keeps its
			// field's text.
			predefinedText = extras.getString("FGATwitterInput.TEXT");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(menuId, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		final View root = this.getWindow().getDecorView().findViewById(android.R.id.content);
		app.getTextManager().localizeView(root);
		
		// Reset on each resume, so leaving without confirming reports cancellation.
		setResult(RESULT_CANCELED);
		
		root.findViewById(btnTwtConfirmId).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// The action string is the same as FGAShareActivity's mail result; the
						// text is read at click time, so it includes the latest edits.
						Intent data = new Intent("com.ccmjeepandroid.FGAShareActivity.shareMail");
						data.putExtra("FGATwitterInput.TEXT", ((EditText) root.findViewById(twtTextId)).getText().toString());
						setResult(69, data);
						finish();
					}
				}
		);
		
		root.findViewById(btnTwtNothingId).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Finishes with the RESULT_CANCELED set above.
						finish();
					}
				}
		);
		
		EditText text = (EditText) root.findViewById(twtTextId);
		// The prefilled text is copied once, so later resumes keep the user's edits. The cursor goes
		// to the end; for example, a length of 5 puts it after the fifth character.
		if (predefinedText != null) {
			text.setText(predefinedText);
			text.setSelection(predefinedText.length());
			predefinedText = null;
		}
	}
}
