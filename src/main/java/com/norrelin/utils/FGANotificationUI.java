/*
 * Shows a title, a message and up to four labelled buttons on a screen configured by intent
 * extras, and reports which button closed it through the activity result. onCreate reads the
 * extras once into fields. onResume then looks up the views by resource name, fills them in, wires
 * the buttons and hides the unused ones. An ALERT uses a single button and returns 413970. A
 * CONFIRM uses the other four buttons and returns 413971 to 413974 by position, each with an
 * intent carrying the notification id.
 */
package com.norrelin.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class FGANotificationUI extends Activity {
	
	public static final int ALERT = 0;
	public static final int CONFIRM = 1;
	
	private int fgaNotifTitleId;
	private int fgaNotifMessageId;
	
	private int layoutId;
	private int menuId;
	
	private int btnZeroId;
	private int btnOneId;
	private int btnTwoId;
	private int btnThreeId;
	private int btnFourId;
	
	private int type;
	private String title;
	private String message;
	private String[] buttons;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Layout, menu and view ids are resolved by name in the application's package at run time;
		// getIdentifier returns 0 when a name is not found.
		layoutId = getResources().getIdentifier("activity_fganotification_ui", "layout", getApplication().getPackageName());
		menuId = getResources().getIdentifier("activity_fganotification_ui", "menu", getApplication().getPackageName());
		
		setContentView(layoutId);
		
		Bundle extras = getIntent().getExtras();
		// Without extras every field keeps its default, so type is 0 and the screen behaves as an
		// ALERT with null texts and no labels.
		if(extras != null){
			type = extras.getInt("FGANotification.TYPE");
			title = extras.getString("FGANotification.TITLE");
			message = extras.getString("FGANotification.MESSAGE");
			buttons = extras.getStringArray("FGANotification.BUTTONS");
			id = extras.getString("FGANotification.ID");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(menuId, menu);
		return true;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        Intent data = new Intent("FGANotificationUI.DISMISS");
		data.putExtra("FGANotification.ID", id);
		// The result set on destroy uses the base code 413970 with an intent carrying the id.
		setResult(413970, data);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		View root = this.getWindow().getDecorView().findViewById(android.R.id.content);
		
		// Default result before any button is pressed, with no data intent, so backing out reports
		// 413970 without an id.
		setResult(413970);
		
		fgaNotifTitleId = getResources().getIdentifier("fga_notif_title", "id", getApplication().getPackageName());
		fgaNotifMessageId = getResources().getIdentifier("fga_notif_message", "id", getApplication().getPackageName());
		btnZeroId = getResources().getIdentifier("btn_zero", "id", getApplication().getPackageName());
		btnOneId = getResources().getIdentifier("btn_one", "id", getApplication().getPackageName());
		btnTwoId = getResources().getIdentifier("btn_two", "id", getApplication().getPackageName());
		btnThreeId = getResources().getIdentifier("btn_three", "id", getApplication().getPackageName());
		btnFourId = getResources().getIdentifier("btn_four", "id", getApplication().getPackageName());
		
		TextView titleView = (TextView) root.findViewById(fgaNotifTitleId);
		titleView.setText(title);
		
		TextView messageView = (TextView) root.findViewById(fgaNotifMessageId);
		messageView.setText(message);
		
		// One intent is shared by every listener below; it is final so the anonymous listeners can
		// capture it.
		final Intent data = new Intent("FGANotificationUI.DISMISS");
		data.putExtra("FGANotification.ID", id);
		
		if(type == ALERT){
			
			root.findViewById(btnZeroId).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							setResult(413970, data);
							finish();
						}
					}
			);
			
			// Without a label the button keeps its layout text, and the array is printed to
			// standard output.
			if (buttons != null && buttons.length > 0)
				((Button) root.findViewById(btnZeroId)).setText(buttons[0]);
			else
				System.out.println("ALERT BUTTONS ARE " + buttons);
			
			// An alert shows only btn_zero; the other four buttons are removed from the layout
			// with GONE.
			root.findViewById(btnOneId).setVisibility(View.GONE);
			root.findViewById(btnTwoId).setVisibility(View.GONE);
			root.findViewById(btnThreeId).setVisibility(View.GONE);
			root.findViewById(btnFourId).setVisibility(View.GONE);
			
		} else if (type == CONFIRM) {
			
			if (buttons != null) {
				int len = buttons.length;
			
				// A confirm never uses btn_zero; buttons[i] labels the (i+1)th of the remaining
				// four buttons.
				root.findViewById(btnZeroId).setVisibility(View.GONE);
				
				// Each nested level checks one more element, so the first min(len, 4) buttons are
				// shown and the rest hidden. For example, len 2 shows btn_one (413971) and btn_two
				// (413972) and hides btn_three and btn_four; elements past the fourth are ignored.
				if(len > 0){
					root.findViewById(btnOneId).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									setResult(413971, data);
									finish();
								}
							}
					);
					((Button) root.findViewById(btnOneId)).setText(buttons[0]);
					
					if(len > 1){
						root.findViewById(btnTwoId).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										setResult(413972, data);
										finish();
									}
								}
						);
						((Button) root.findViewById(btnTwoId)).setText(buttons[1]);
						
						if(len > 2){

							root.findViewById(btnThreeId).setOnClickListener(
									new View.OnClickListener() {
										public void onClick(View v) {
											setResult(413973, data);
											finish();
										}
									}
							);
							((Button) root.findViewById(btnThreeId)).setText(buttons[2]);
							
							if(len > 3){
								root.findViewById(btnFourId).setOnClickListener(
										new View.OnClickListener() {
											public void onClick(View v) {
												setResult(413974, data);
												finish();
											}
										}
								);
								((Button) root.findViewById(btnFourId)).setText(buttons[3]);
							} else
								root.findViewById(btnFourId).setVisibility(View.GONE);

						} else {
							root.findViewById(btnThreeId).setVisibility(View.GONE);
							root.findViewById(btnFourId).setVisibility(View.GONE);
						}

					} else {
						root.findViewById(btnTwoId).setVisibility(View.GONE);
						root.findViewById(btnThreeId).setVisibility(View.GONE);
						root.findViewById(btnFourId).setVisibility(View.GONE);
					}
					
				} else {
					// An empty array hides every confirm button.
					root.findViewById(btnOneId).setVisibility(View.GONE);
					root.findViewById(btnTwoId).setVisibility(View.GONE);
					root.findViewById(btnThreeId).setVisibility(View.GONE);
					root.findViewById(btnFourId).setVisibility(View.GONE);
				}
			} 
		}
	}
}
