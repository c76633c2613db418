/*
 * Hosts the augmented reality screen. It reads the module name, title and license from the intent
 * extras and points the dialog host of the Notification, ConnectPlugin and ChildBrowser plugins at
 * itself. It then installs ARCodeMainFragment. onDestroy points the plugins back at the previous
 * host and releases the shared AR state kept in ARCodeApplication. An instance recreated from
 * saved state closes itself without doing any setup.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.phonegap.facebook.ConnectPlugin;
import com.phonegap.plugins.childBrowser.ChildBrowser;
import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.TargetContents.VideoTexture;

import it.norrelin.ar_code.fragments.ARCodeMainFragment;

import org.apache.cordova.dialogs.Notification;

public class ARCodeActivity extends FragmentActivity {
	private ARCodeApplication app;
	protected ARCodeMainFragment mFrag;
	/**
	 * The previous dialog host: the first non-null one found, checking Notification, ConnectPlugin
	 * and ChildBrowser in that order. All three get it back on destroy.
	 */
	private Activity oldDialogContext = null;

	/**
	 * Defaults, kept when there are no extras or a key is absent.
	 */
	private String moduleName = "jeepAR";
	private String viewTitle = "Augmented Reality";
	private String arLicense = "";
	
	public String getModuleName() {
		return moduleName;
	}
	
	public String getViewTitle() {
		return viewTitle;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String tmpModuleName = bundle.getString("ARCodeActivity.moduleName");
			String tmpViewTitle = bundle.getString("ARCodeActivity.viewTitle");
			String tmpARLicense = bundle.getString("ARCodeActivity.arLicense");
			
			if (tmpModuleName!= null) {
				moduleName = tmpModuleName;
			}
			
			if (tmpViewTitle != null) {
				viewTitle = tmpViewTitle;
			}
			
			if (tmpARLicense != null) {
				arLicense = tmpARLicense;
			}
		}
		
		// Finishing here leaves app null; onDestroy checks for that.
		if (savedInstanceState != null) {
			System.out.println("BOO ACTIVITY DYING3");
			this.finish();
		} else {
			app = ((ARCodeApplication)getApplication());
			
			Notification notif = app.getNotification();
			if (notif != null) {
				oldDialogContext = notif.getDialogActivity();
				notif.setDialogActivity(this);
			}
			
			ConnectPlugin faceb = app.getFacebook();
			if (faceb != null) {
				// Taken only if no earlier plugin supplied a previous host; it is cast to
				// Activity.
				if (oldDialogContext == null) {
					oldDialogContext = (Activity)faceb.getDialogContext();
				}
				faceb.setDialogContext(this);
			}
			
			ChildBrowser cbrowse = app.getChildBrowser();
			if (cbrowse != null) {
				if (oldDialogContext == null) {
					oldDialogContext = (Activity)cbrowse.getDialogContext();
				}
				cbrowse.setDialogContext(this);
			}

			setTitle("");
			// The layout and container are looked up by name at runtime, so activity_arcode and
			// menu_frame must exist in the app's package.
			setContentView(getResources().getIdentifier("activity_arcode", "layout", this.getApplication().getPackageName()));
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			mFrag = new ARCodeMainFragment();
			mFrag.setModuleName(moduleName);
			mFrag.setViewTitle(viewTitle);
			
			// Stored in a static before the fragment is committed, so the AR code can read it when
			// the fragment starts.
			QCARutils.QCARLicense = this.arLicense;
			
			t.replace(getResources().getIdentifier("menu_frame", "id", this.getApplication().getPackageName()), mFrag);
			t.commit();
		}
	}
	
    @Override
    protected void onDestroy() {
		super.onDestroy();
		
		// An activity recreated from saved state closed itself in onCreate and set nothing up.
		if (app == null)
			return;
		
		app.getARPlugin().triggerEventWithType("controllerFinished");
		
		Notification notif = app.getNotification();
		// Notification is restored only when there is a previous host, while the other two plugins
		// are set even to null.
		if (notif != null && oldDialogContext != null) {
			notif.setDialogActivity(oldDialogContext);
		}
		
		ConnectPlugin faceb = app.getFacebook();
		if (faceb != null) {
			faceb.setDialogContext(oldDialogContext);
		}
		
		ChildBrowser cbrowse = app.getChildBrowser();
		if (cbrowse != null) {
			cbrowse.setDialogContext(oldDialogContext);
		}
		
		// Releases the static video textures and clears the AR object, which also drops any queued
		// ready callbacks. It then detaches the plugin delegate.
		VideoTexture.deInitStatic();
		app.setAR(null);
		app.getARPlugin().delegate = null;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("AND RESULT IS " + resultCode);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
