/*
 * Help screen variant that also lists the titles of downloaded campaigns. The titles come from an
 * asynchronous call on the application's SeacARInterface, are sorted and deduplicated, and are
 * added as indented TextViews on the UI thread. Tapping the content or its root closes the screen.
 * The setup runs once per instance, guarded by inited, so resuming does not add the list again.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.norrelin.ar_code.arplugin.DialogueRunnable;

import java.util.Collection;
import java.util.TreeSet;

import org.json.JSONObject;

public class ARHelpActivictyLUM extends Activity {
	private ARCodeApplication app;
	
	private int layoutId;
	private int menuId;
	private int helpContentId;
	private int helpContentRootId;
	
	/**
	 * Makes the onResume setup run only on the first resume.
	 */
	private boolean inited = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layoutId = getResources().getIdentifier("activity_arhelp_activicty_lum", "layout", this.getApplication().getPackageName());
		menuId = getResources().getIdentifier("activity_arhelp_activicty", "menu", this.getApplication().getPackageName());
		helpContentId = getResources().getIdentifier("help_content", "id", this.getApplication().getPackageName());
		helpContentRootId = getResources().getIdentifier("help_content_root", "id", this.getApplication().getPackageName());
		
		app = ((ARCodeApplication)getApplication());
		setContentView(layoutId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(menuId, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!inited) {
			inited = true;
			
			View v = findViewById(helpContentId);
			app.getTextManager().localizeView(v);
			
			final View root = findViewById(helpContentRootId);
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ARHelpActivictyLUM.this.finish();
				}
			});
			
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ARHelpActivictyLUM.this.finish();
				}
			});
			
			// The TreeSet sorts titles and keeps each one once. A campaign without a title adds
			// "", which shows as "- ".
			final TreeSet<String> titles = new TreeSet<String>();
			app.getARI().getDownloadedCampaigns(new DialogueRunnable() {
				@Override
				public void run() {
					// With a null array nothing is posted and the list stays empty.
					if (_arrayData != null) {
						for (int i=0; i<_arrayData.length(); i++) {
							JSONObject camp = _arrayData.optJSONObject(i);
							if (camp != null) {
								titles.add(camp.optString("title"));
							}
						}
						
						// The callback may run off the UI thread, so adding views is posted to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addTitles(titles);
							}
						});
					}
				}
			});
		}
	}
	
	private void addTitles(Collection<String> titles) {
		// help_content must be a LinearLayout; titles are appended after its existing children.
		LinearLayout ll = (LinearLayout)findViewById(helpContentId);
		
		for (String title : titles) {
			TextView tv = new TextView(this);
			
			tv.setText("- "+title);
			tv.setTextColor(Color.WHITE);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT;
			params.setMargins(dp2px(20), 0, 0, 0);
			
			tv.setLayoutParams(params);
			
			ll.addView(tv);
		}
	}
	
	/**
	 * Converts dp to pixels by display density and truncates; for example, 20 dp at density 2
	 * gives 40 px.
	 */
	private int dp2px(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
	}
}
