/*
 * Hosts a Cordova web app and bridges device and push-notification state into its JavaScript. init
 * installs one of two nearly identical web view clients; when a page other than about:blank
 * finishes loading, PageFinishedRunnable injects locale, version, display, phone, keyboard and
 * app-presence globals, tunes the WebView and looks up a push token on a worker thread. The
 * client's finished flag makes that setup run once per client, and onResume reads the same flag to
 * decide whether to ask the page to refresh. Push tokens and messages also arrive as local
 * broadcasts, through a receiver that is registered in onResume and dropped in onPause. Several
 * lifecycle methods recompute the shared storage path that the cache-directory overrides return.
 */
package com.norrelin.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.norrelin.pgplugins.KeyboardManager;
import com.norrelin.push.RegistrationIntentService;
import com.norrelin.utils.AppStoragePath;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

 public class BaseActivity extends CordovaActivity{

    /**
     * Inserted beside the device token in callInitPush; empty here, and protected so subclasses
     * can assign it before the token is sent.
     */
    protected String urban_app_key ="";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards registerReceiver so repeated onResume calls do not register the receiver twice;
     * onPause sets it back to false.
     */
    private boolean isReceiverRegistered;
    /**
     * Set by init and read by onResume, which checks whether the first page setup has finished.
     */
    private SystemWebViewClient webViewClient;

    /**
     * The client installed at HONEYCOMB and later; it is also the WebView's touch listener, and
     * its finished flag makes page setup run only once.
     */
    public class IceCreamWebViewClient extends SystemWebViewClient implements View.OnTouchListener {
        
        public IceCreamWebViewClient(SystemWebViewEngine cordovaWebViewEngine) {
            super(cordovaWebViewEngine);
            // Same path formula as in onCreate and onResume, so the shared path is set even when
            // the client is created before those run.
            AppStoragePath.appStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getPackageName()+"/";
            System.out.println("IceCreamWebViewClient extends IceCreamCordovaWebViewClient");
        }
        
        /**
         * Set to true by PageFinishedRunnable after the first non-blank page finishes; nothing in
         * this file sets it back to false.
         */
        private boolean _finished = false;
        
        public boolean getFinished() {
            return this._finished;
        }
        
        public void setFinished(boolean bfinished) {
            this._finished = bfinished;
        }
        
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // run() is called directly, so the whole setup executes synchronously on the thread
            // that delivered onPageFinished.
            new PageFinishedRunnable(this, view, url).run();
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            // Only the finger-up action notifies the page, and returning false leaves the event
            // unconsumed so the WebView still scrolls and clicks normally.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) 
            {
                sendJavascript("if(window.nativeTouchEnd)window.nativeTouchEnd();");
            }         
            return false;    
        }
    }

    /**
     * Used below HONEYCOMB; it behaves exactly like IceCreamWebViewClient, and inside this
     * activity its simple name refers to this inner class.
     */
    public class WebViewClient extends SystemWebViewClient implements View.OnTouchListener {
        public WebViewClient(SystemWebViewEngine cordovaWebViewEngine) {
            super(cordovaWebViewEngine);
            AppStoragePath.appStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getPackageName()+"/";
            System.out.println("WebViewClient extends CordovaWebViewClient");
        }
        
        private boolean _finished = false;
        
        public boolean getFinished() {
            return this._finished;
        }
        
        public void setFinished(boolean bfinished) {
            this._finished = bfinished;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            new PageFinishedRunnable(this, view, url).run();
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) 
            {
                sendJavascript("if(window.nativeTouchEnd)window.nativeTouchEnd();");
            }         
            return false;    
        }
    }

    /**
     * Holds exactly one of the two client types; each constructor passes null for the other, and
     * the helpers below dispatch on whichever is set.
     */
    private class PageFinishedRunnable implements Runnable {
        
        private WebViewClient _webViewClient;
        private IceCreamWebViewClient _iceCreamWebViewClient;
        
        private WebView _view;
        private String _url;
        
        public PageFinishedRunnable(WebViewClient wvClient, WebView view, String url) {
            construct(wvClient, null, view, url);
        }
        
        public PageFinishedRunnable(IceCreamWebViewClient icWvClient, WebView view, String url) {
            construct(null, icWvClient, view, url);
        }
        
        private void construct(WebViewClient wvClient, IceCreamWebViewClient icWvClient, WebView view, String url) {
            this._webViewClient = wvClient;
            this._iceCreamWebViewClient = icWvClient;
            this._view = view;
            this._url = url;
        }
        
        /**
         * Throws when neither client is set; run catches that, prints it and carries on with the
         * setup.
         */
        private void setClientFinished(boolean isFinished) throws NullPointerException {
            if (this._webViewClient != null) {
                this._webViewClient.setFinished(isFinished);
            }
            else if (this._iceCreamWebViewClient != null) {
                this._iceCreamWebViewClient.setFinished(isFinished);
            }
            else {
                throw new NullPointerException("Both WebViewClient and IceCreamWebViewClient are null");
            }
        }
        
        private boolean getClientFinished() throws NullPointerException {
            boolean isFinished;
            
            if (this._webViewClient != null) {
                isFinished = this._webViewClient.getFinished();
            }
            else if (this._iceCreamWebViewClient != null) {
                isFinished = this._iceCreamWebViewClient.getFinished();
            }
            else {
                throw new NullPointerException("Both WebViewClient and IceCreamWebViewClient are null");
            }
            
            return isFinished;
        }
        
        /**
         * Returns null when neither client is set, and setOnTouchListener then simply clears any
         * listener.
         */
        private View.OnTouchListener getTouchListener() {
            if (this._webViewClient != null) {
                return this._webViewClient;
            }
            else if (this._iceCreamWebViewClient != null) {
                return this._iceCreamWebViewClient;
            }
            
            return null;
        }
        
        public void run() {

            // Blank pages are skipped entirely, so no flag is set and nothing is injected for
            // them.
            if(!_url.equals("about:blank"))
            {
                try {
                    // Once the client is marked finished, every later page load returns here, so
                    // injection and the token lookup happen once per client.
                    if (getClientFinished()) {
                        return;
                    }
                    setClientFinished(true);
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // A language "en" with country "US" yields "en-US"; an empty country leaves just
                // "en".
                String result = Locale.getDefault().getLanguage();
                if(!Locale.getDefault().getCountry().isEmpty()) result +="-"+Locale.getDefault().getCountry();

                sendJavascript("window.navigator.forcedDefaultLanguage='"+result+"';");

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Exposes the manifest versionName to the page; if the package lookup fails,
                    // the global is simply not set.
                    sendJavascript("window.CFBundleVersion = \""+pInfo.versionName+"\";");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Subclass hook, empty here; it runs after the language and version globals and
                // before the display metrics.
                sendGenericPluginSettingsByJavascript();


                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // Builds an object literal such as "window.DisplayMetrics = { density: 2.0,
                // densityDpi: 320, ... };" from the current display.
                String DisplayMetricsScript = "window.DisplayMetrics = { "; 

                DisplayMetricsScript = DisplayMetricsScript + "density: "+displaymetrics.density;
                DisplayMetricsScript = DisplayMetricsScript + ", densityDpi: "+displaymetrics.densityDpi; 
                DisplayMetricsScript = DisplayMetricsScript + ", heightPixels: "+displaymetrics.heightPixels; 
                DisplayMetricsScript = DisplayMetricsScript + ", scaledDensity: "+displaymetrics.scaledDensity;
                DisplayMetricsScript = DisplayMetricsScript + ", widthPixels: "+displaymetrics.widthPixels; 
                DisplayMetricsScript = DisplayMetricsScript + ", xdpi: "+displaymetrics.xdpi;
                DisplayMetricsScript = DisplayMetricsScript + ", ydpi: "+displaymetrics.ydpi;
                DisplayMetricsScript = DisplayMetricsScript + " };"; 

                
                String jsString = "var evt = document.createEvent('HTMLEvents');evt.initEvent('DisplayMetricsAvailable');document.dispatchEvent(evt);";

                System.out.println("Initializing DisplayMetrics: "+DisplayMetricsScript);
                sendJavascript(DisplayMetricsScript);
                // Must follow the metrics assignment, because page code listening for
                // DisplayMetricsAvailable reads window.DisplayMetrics right away.
                sendJavascript(jsString);
                
                TelephonyManager tm = (TelephonyManager)appView.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // True only when the device has a phone radio and its SIM is ready; a radio with
                // no SIM reports false.
                if ((tm.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE) && (tm.getSimState() == TelephonyManager.SIM_STATE_READY)) {
                    sendJavascript("window.isTelephone = true;");
                } else {
                    sendJavascript("window.isTelephone = false;");
                }
                sendJavascript("window.facebookIsAnApp = true;");
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                Iterator<ApplicationInfo> iter = packages.iterator();

                boolean found = false;

                ApplicationInfo ai = null;

                // stops at the first Facebook package or when the list runs out
                while (!found) {
                    try 
                    {
                        ai = iter.next();
                        // indexOf equal to 0 means the package name starts with the prefix; a
                        // match anywhere else in the name does not count.
                        if (ai.packageName.indexOf("com.facebook") == 0)
                        {
                            sendJavascript("window.facebookInstalled = true;");
                            found = true;
                        }
                    }
                    catch(NoSuchElementException ex){
                        // The iterator signals the end of the list with this exception, so when
                        // nothing matches, the installed flag is left unassigned rather than set
                        // to false.
                        break;
                    }
                }
                sendJavascript("window.noResetAnimation = true;");
                sendJavascript("window.gpuDefaultOptionForWKToFalse = true;");
                sendJavascript("window.transformTransitionOffForGPUFalse = true;"); 

                Configuration configuration = getResources().getConfiguration();
                // An undefined keyboard state sends nothing; later changes arrive as DOM events
                // from onConfigurationChanged.
                if (configuration.hardKeyboardHidden!=Configuration.HARDKEYBOARDHIDDEN_UNDEFINED)
                {
                    if (configuration.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES)
                        sendJavascript("window.hardKeyboardShowed = false;"); 
                    else if (configuration.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO)
                        sendJavascript("window.hardKeyboardShowed = true;"); 
                }

                WebView webView = (WebView)appView.getView();
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setSupportZoom(false);

                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                // The default font scales with horizontal dpi: an xdpi of 340 gives
                // round(10*340/170) = 20, and an xdpi of 170 gives 10.
                webView.getSettings().setDefaultFontSize(Math.round(10*displaymetrics.xdpi/170));
                webView.getSettings().setMinimumFontSize(1);
                webView.getSettings().setMinimumLogicalFontSize(1);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.getSettings().setJavaScriptEnabled(true);

                // The client itself becomes the touch listener, so finger-up events reach
                // window.nativeTouchEnd.
                webView.setOnTouchListener(getTouchListener());
                webView.setVerticalScrollBarEnabled(true);
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

                // getToken blocks on the network, so it runs off the UI thread; callInitPush runs on it
                new Thread(new Runnable() {    
                    public void run() {  
                        InstanceID instanceID = InstanceID.getInstance(BaseActivity.this);
                        try {
                            // A non-blank token is handed to callInitPush on the UI thread; a null
                            // or blank token, or an IOException, sends nothing to the page.
                            final String token = instanceID.getToken(RegistrationIntentService.GCMSenderID, "GCM", null);
                            if(token != null && token.trim().length() > 0)
                            {
                                Log.d(TAG, "Already registered");
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        callInitPush(token);
                                    }
                                });
                            }

                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
    
    /**
     * Subclass hook called during page setup; it has no effect in this class.
     */
    protected void sendGenericPluginSettingsByJavascript() 
    {
        
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Computed before the launch URL loads, so getCacheDir already returns this path during
        // that first load.
        AppStoragePath.appStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getPackageName()+"/";
        super.loadUrl(this.launchUrl);

        System.out.println("SLIM: waitPhoneGap");
        appView.loadUrl("javascript:window.waitPhoneGap = true;");

        // Reads the extra stored under the same key as the broadcast action; broadcasts with no
        // extras, or without that key, are ignored.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extra = intent.getExtras();
                if(action == "SEND_TOKEN")
                {
                    if(extra!=null){
                        if(extra.containsKey("SEND_TOKEN")){
                            String sToken=(String)extra.get("SEND_TOKEN");
                            callInitPush(sToken); 
                        }  
                    }
                }
                else if(action == "RECEIVED_MESSAGE")
                {
                    if(extra!=null){
                        if(extra.containsKey("RECEIVED_MESSAGE")){
                            String pushMessage=(String)extra.get("RECEIVED_MESSAGE");
                            receivedPush(pushMessage);
                        }  
                    }
                }
            }
        };  

        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach the receiver.
        registerReceiver();
        
        // The registration service starts only when Play services are usable; otherwise
        // checkPlayServices has already shown a dialog or logged.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }
    
    /**
     * Wraps the message as { aps: { alert: "..." } } for SCore.app.incomingNotification; it does
     * nothing while appView is null.
     */
    private void receivedPush(String pushMessage)
    {
        if(appView != null)
        {
            // the message is quoted as a JavaScript string literal
            String pushMessageObject ="{ aps: { alert: "+JSONObject.quote(pushMessage)+" } }";
            appView.loadUrl("javascript:SCore.app.incomingNotification("+pushMessageObject+");");
        }
    }
    
    private void callInitPush(String sToken)
    {
        if(appView != null)
        {
            // The token and urban_app_key are placed between double quotes, and the page runs
            // initNotifications after a 10000 ms setTimeout.
            String pushInitParameters="{ deviceToken: \""+sToken+"\", urban_app_key: \""+urban_app_key+"\" }";
            // Both the getToken thread and the SEND_TOKEN broadcast call this method, so the page
            // can receive initNotifications more than once.
            appView.loadUrl("javascript:setTimeout(function(){SCore.fn.initNotifications("+pushInitParameters+")},10000)");
        }
    }

    @Override
    public void onDestroy()  
    {
        // Unregisters only while the flag says the receiver is registered, and prints any
        // exception instead of letting it interrupt destruction.
        if (mRegistrationBroadcastReceiver != null && isReceiverRegistered) {
            try{
                unregisterReceiver(mRegistrationBroadcastReceiver);
            }catch(Exception e){
                e.printStackTrace();
            };
        }

        super.onDestroy();

        // Ends the whole process after the activity is destroyed, so no state in this process
        // outlives the activity.
        System.exit(0);
    }

    @Override
    protected void onResume() {

        AppStoragePath.appStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getPackageName()+"/";
        // The folder is created on every resume, before any page code that might use the storage
        // path.
        File folder= new File(AppStoragePath.appStoragePath);
        if(!folder.exists()) folder.mkdir();

        setCustomVariableForBrand();
        
        try{
            System.out.println("SLIM: onResume");
            boolean isfinished=false;
            // The two client classes are unrelated, so at most one check matches; if init has not
            // run, the field is null, neither matches, and no refresh is sent.
            if (this.webViewClient instanceof IceCreamWebViewClient) {
                isfinished=((IceCreamWebViewClient)this.webViewClient).getFinished();
            }
            if (this.webViewClient instanceof WebViewClient) {
                isfinished=((WebViewClient)this.webViewClient).getFinished();
            }
        
            // A refresh is requested only after the first page setup has finished, so returning to
            // the app refreshes data while the initial launch does not.
            if (isfinished) {
                System.out.println("SLIM: ONRESUME!!");
                sendJavascript("SCore.app.refreshData()");
            }
            else{
                System.out.println("SLIM: FINISHED = false!!");
            }
        }
        catch (Exception e)
        {
            // Any failure is only printed, and super.onResume and receiver registration still run
            // afterwards.
            System.out.println("SLIM: onResume = EXCEPTION!! "+e);
        }
        super.onResume();
        // Re-registers the receiver that onPause removed, which keeps registration paired with the
        // foreground period.
        registerReceiver();
    }
    
    protected void setCustomVariableForBrand(){
        
    }

    @Override
    protected void onPause() {
        // Clearing the flag together with unregistering lets the next onResume register the
        // receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    @Override
    public void init() 
    {
        super.init();
        
        // initialize the appropriate CordovaWebViewClient
        SystemWebViewClient icecreamWebViewClient= null;
        // Below HONEYCOMB the plain WebViewClient is used; both types are kept in one field so
        // that onResume can test the finished flag.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            icecreamWebViewClient = new WebViewClient((SystemWebViewEngine) appView.getEngine());
         }
         else
         {
             icecreamWebViewClient = new IceCreamWebViewClient((SystemWebViewEngine) appView.getEngine());
         }

         WebView webView = (WebView) appView.getView();
        
        // pass the view and the client to the keyboard plugin
         webView.setWebViewClient(icecreamWebViewClient);
         // The keyboard plugin gets static references to this activity and to the same WebView
         // whose client was just replaced.
         KeyboardManager.mGap = this;
         KeyboardManager.mAppView = (WebView) appView.getView();
        
         this.webViewClient = icecreamWebViewClient;
     
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Dispatches hidehardkeyboard or showhardkeyboard DOM events on a change; an undefined
        // state sends nothing, like the initial check in page setup.
        if (newConfig.hardKeyboardHidden!=Configuration.HARDKEYBOARDHIDDEN_UNDEFINED)
        {
            if (newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES)
            {
                String script = "var evthidehardkeyboard = document.createEvent('HTMLEvents');";
                script +="evthidehardkeyboard.initEvent('hidehardkeyboard');";
                script +="document.dispatchEvent(evthidehardkeyboard);";
                sendJavascript(script);
            }
            else if (newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO)
            {
                String script = "var evtshowhardkeyboard = document.createEvent('HTMLEvents');";
                script +="evtshowhardkeyboard.initEvent('showhardkeyboard');";
                script +="document.dispatchEvent(evtshowhardkeyboard);";
                sendJavascript(script);
            }
        }
    }

    /**
     * Every native-to-page script in this class goes through here, so appView must already exist
     * when any of them runs.
     */
    protected void sendJavascript(String jsCode){
        appView.sendJavascript(jsCode);
    }
    /**
     * Returns an empty string in this class; the getToken call takes its sender id from
     * RegistrationIntentService.GCMSenderID.
     */
    public String getGCMSender(){return "";}
    
    /**
     * Redirects the cache directory to the shared storage path; mkdirs creates any missing
     * parents, and the File is returned whether or not creation succeeded.
     */
    public File getCacheDir() {

        File cache = new File(AppStoragePath.appStoragePath);
        cache.mkdirs();
         
        return cache;
    }

    /**
     * Returns the same directory as getCacheDir, so internal and external caches share one
     * location.
     */
    public File getExternalCacheDir() {

        File cache = new File(AppStoragePath.appStoragePath);
        cache.mkdirs();
        
        return cache;
    }
    
    private void registerReceiver(){
        if(!isReceiverRegistered) {
            IntentFilter filters = new IntentFilter();
            filters.addAction("SEND_TOKEN");
            filters.addAction("RECEIVED_MESSAGE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,filters);
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only on SUCCESS; a user-resolvable error shows the Play services dialog with
     * the request code, any other error just logs, and both failures return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
