/*
 * Main Cordova activity. After the base setup it sets a brand key, fills in push-notification
 * settings, hands the web view and itself to the localization and XRay helpers, and injects
 * configuration globals into the page. On Ice Cream Sandwich or later it also passes several
 * Cordova plugins to the AR application object. When the page signals that localization is ready,
 * it chains two calls: the first loads score messages and the second loads the preferred language.
 */
package com.draderen.ccmalfaandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.phonegap.facebook.ConnectPlugin;
import com.phonegap.plugins.childBrowser.ChildBrowser;
import com.norrelin.base.BaseActivity;
import com.norrelin.pgplugins.FGANotification;
import com.norrelin.pgplugins.LocalizedMessage;
import com.norrelin.pgplugins.NativeInformer;
import com.norrelin.push.MyGcmListenerService;
import com.norrelin.push.RegistrationIntentService;

import it.norrelin.ar_code.ARCodeApplication;
import it.norrelin.ar_code.arplugin.DialoguePlugin;
import it.norrelin.ar_code.arplugin.DialogueRunnable;
import it.norrelin.ar_code.arplugin.SeacARPlugin;

import org.apache.cordova.dialogs.Notification;
import org.json.JSONException;

public class MainActivity extends BaseActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);       
        urban_app_key="alfa_android";
        // initARStuff targets API 14, so this version check keeps it from running on older
        // devices.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	initARStuff();
    }
    
    @Override
    public void init() {
		super.init();
	
		// XRay uses mGap for its layout inflater, for the help-part parent lookup and for posting
		// work to the UI thread, so this must run before any XRay activity is launched.
		LocalizedMessage.mAppView=(WebView) appView.getView();
		XRay.mGap=this;
    }

	@Override
	protected void setCustomVariableForBrand() {
		super.setCustomVariableForBrand();
		// Push settings are static fields read by the registration and listener services;
		// notifications show the launcher icon and app name and reopen MainActivity.
		RegistrationIntentService.GCMSenderID=getGCMSender();
		MyGcmListenerService.iconRes = R.drawable.ic_launcher;
		MyGcmListenerService.titleNotification = getResources().getString(R.string.app_name);
		MyGcmListenerService.classToLaunch = MainActivity.class;
	}
	
	@Override
	protected void sendGenericPluginSettingsByJavascript() {
		super.sendGenericPluginSettingsByJavascript();
		// Each call runs a script in the page that defines a window global holding sign-in,
		// link-shortening or access settings for the web code to read.
		sendJavascript("window.TwitterOptions = { consumerKey: 'TWITTER_CONSUMER_KEY', consumerSecret: 'TWITTER_CONSUMER_SECRET', callbackUrl: 'http://cdn.example/InfoMobile_redirect.html' };");					
		sendJavascript("window.GoogleOptions = { consumerKey: 'GOOGLE_CLIENT_ID', consumerSecret: 'GOOGLE_CLIENT_SECRET', callbackUrl: 'http://localhost/' };");			
		sendJavascript("window.BitlyOptions = { login: 'example_user', apikey: 'BITLY_API_KEY' };");			
		sendJavascript("window.adminSecret = 'ADMIN_SECRET';");			
		sendJavascript("javascript:window.trafficPwd = \"TRAFFIC_PASSWORD\";");			
	}

	
	
	 @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	 private void initARStuff()
	{

		 LocalizedMessage.mAppView=(WebView) appView.getView();
		// Plugins are looked up by their registered service names; only the NativeInformer result
		// is null-checked below, and the others are stored as returned.
		NativeInformer ni = (NativeInformer)appView.getPluginManager().getPlugin("NativeInformer");
		SeacARPlugin arplugin = (SeacARPlugin)appView.getPluginManager().getPlugin("SeacARPlugin");
		DialoguePlugin diaplugin = (DialoguePlugin)appView.getPluginManager().getPlugin("DialoguePlugin");
		Notification notif = (Notification) appView.getPluginManager().getPlugin("Notification");
		ConnectPlugin fbplugin = (ConnectPlugin) appView.getPluginManager().getPlugin("com.phonegap.facebook.Connect");
		ChildBrowser cbrowse = (ChildBrowser) appView.getPluginManager().getPlugin("ChildBrowser");

		
		FGANotification fganotif = (FGANotification) appView.getPluginManager().getPlugin("FGANotification");
		
		final ARCodeApplication app = ((ARCodeApplication)getApplication());
		
		app.setARPlugin(arplugin);
		app.setNativeInformer(ni);	
		app.setDialogue(diaplugin);
		app.setNotification(notif);
		app.setFacebook(fbplugin);
		app.setChildBrowser(cbrowse);
		app.setFGANotification(fganotif);
		System.out.println("INITED AR STUFF");
		if (ni==null)
			System.out.println("NO Native informer!");
		else{
			// Registered for the "localization_ready" event. Each step starts only inside the
			// previous call's callback, so score messages are stored before the preferred language
			// is requested.
			ni.registerCB(new Runnable() {

				public void run() {
					app.getARI().getMessages(new DialogueRunnable(){

						public void run() {
							app.getTextManager().setScoreMessages(_objectData);
							app.getARI().getPreferredLanguage(new DialogueRunnable() {
								
								public void run() {
									// The language is stored only when the reply carries a
									// "result" key; otherwise nothing is stored or logged.
									if (_objectData.has("result"))
										try
										{
											app.getTextManager().setSCorePreferredLanguage(_objectData.getString("result"));
											System.out.println("Localization is ready!");
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
								}
							});
						}
					});
					
		
				}		
			},"localization_ready");
		}
		
	}
    
	@Override
	public String getGCMSender() {
		// Read from the gcm_defaultSenderId string resource and copied into
		// RegistrationIntentService during brand setup.
		return getString(R.string.gcm_defaultSenderId);
	}
}
