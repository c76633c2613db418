/*
 * Shows the downloads fragment and passes it the toolbar, tab bar and logo heights from the intent
 * extras; layout, container and menu are found by resource name.
 */
package it.norrelin.ar_code;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import it.norrelin.ar_code.fragments.ARDownloadsFragment;

public class ARDownloadsActivity extends FragmentActivity {
	
	private int layoutId;
	private int downloadsFrameId;
	private int menuId;
	private ARDownloadsFragment mFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layoutId = getResources().getIdentifier("activity_ardownloads", "layout", this.getApplication().getPackageName());
		downloadsFrameId = getResources().getIdentifier("downloads_frame", "id", this.getApplication().getPackageName());
		menuId = getResources().getIdentifier("activity_ardownloads", "menu", this.getApplication().getPackageName());
		setContentView(layoutId);
		
		Bundle extras = getIntent().getExtras();
		// Extras must be present; a missing key gives 0.
		int toolbarHeight = extras.getInt("ARDownloadsActivity.toolbarHeight");
		int tabbarHeight = extras.getInt("ARDownloadsActivity.tabbarHeight");
		int brandLogoHeight = extras.getInt("ARDownloadsActivity.brandLogoHeight");
		
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		mFrag = new ARDownloadsFragment();
		// The sizes are set before the commit, so the fragment has them when it builds its view.
		mFrag.setBarSizes(toolbarHeight, tabbarHeight, brandLogoHeight);
		
		t.replace(downloadsFrameId, mFrag);
		t.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(menuId, menu);
		return true;
	}

}
