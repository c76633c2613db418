/*
 * Help screen that localizes its content view and closes when that view is tapped.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class ARHelpActivicty extends Activity {
	private ARCodeApplication app;
	
	private int layoutId;
	private int menuId;
	private int helpContentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layoutId = getResources().getIdentifier("activity_arhelp_activicty", "layout", this.getApplication().getPackageName());
		menuId = getResources().getIdentifier("activity_arhelp_activicty", "menu", this.getApplication().getPackageName());
		helpContentId = getResources().getIdentifier("help_content", "id", this.getApplication().getPackageName());
		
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
		// Runs on every resume, so it localizes again and replaces the click listener each time.
		View v = findViewById(helpContentId);
		app.getTextManager().localizeView(v);
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
