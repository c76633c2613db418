/*
 * Shows a web page or an HTML string in a WebView, set up entirely from intent extras, with back,
 * forward and open-in-browser buttons. onCreate reads the extras, picks orientation and window
 * features, and looks up layout and view ids by name. It then configures the WebView and its
 * clients and loads either a URL or HTML. ARWebClient keeps the buttons' enabled state in step
 * with history on every page start, runs a saved query script after file pages finish, and turns
 * seacar: links into calls of public op_ methods. Those methods may forward decoded JSON to the
 * application's plugin, and they close the activity. The injectQ field is written in onCreate and
 * read in onPageFinished.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ARWebActivity extends Activity {

    /**
     * Resource ids are resolved by name with getIdentifier in onCreate. A missing name yields 0,
     * and later lookups with 0 find nothing.
     */
    private int activityArwebLayoutId;
    private int dialogWebviewId;
    private int webButtonBackId;
    private int webButtonForwardId;
    private int webButtonExternalId;

    private WebView webview=null;
    private String injectQ=null;

    /**
     * These are assigned near the end of onCreate, after loading has been requested, so
     * ARWebClient checks them for null before use.
     */
    private View backButton=null;
    private View forwardButton=null;
    private View externalButton=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras: with none, getExtras gives null and the first getBoolean
        // throws.
        Bundle extras=getIntent().getExtras();

        // Missing boolean keys read as false, so every option is off by default.
        boolean fullscreen=extras.getBoolean("ARWebActivity.FULLSCREEN");
        boolean transparent=extras.getBoolean("ARWebActivity.TRANSPARENT");
        boolean noscale=extras.getBoolean("ARWebActivity.NOSCALE");
        String action = extras.getString("ARWebActivity.ACTION");
        boolean allowLandscape = extras.getBoolean("ARWebActivity.ALLOWLANDSCAPE");
        boolean forceLandscape = extras.getBoolean("ARWebActivity.FORCELANDSCAPE");

        // Portrait is the default. forceLandscape wins over allowLandscape, which only unlocks
        // rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if(forceLandscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if(allowLandscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Matching below uses endsWith, so any action ending in OPENURL or SHOWHTML is accepted.
        // Any other value loads nothing.
        if(action==null)
            action="OPENURL";

        // Defaults to "" so the startsWith and length checks below never see null.
        String url=extras.getString("ARWebActivity.URL");
        if(url==null)
            url="";

        System.out.println("WANNA SHOW URL " + url);

        // Window features must be requested before setContentView.
        if(fullscreen)
            requestWindowFeature(Window.FEATURE_NO_TITLE);

        setTitle("");

        activityArwebLayoutId= getResources().getIdentifier("activity_arweb", "layout", getApplication().getPackageName());
        dialogWebviewId= getResources().getIdentifier("dialog_webview", "id", getApplication().getPackageName());
        webButtonBackId= getResources().getIdentifier("web_button_back", "id", getApplication().getPackageName());
        webButtonForwardId= getResources().getIdentifier("web_button_forward", "id", getApplication().getPackageName());
        webButtonExternalId= getResources().getIdentifier("web_button_external", "id", getApplication().getPackageName());

        setContentView(activityArwebLayoutId);

        // Clears only the decor view's background; backgrounds set in the layout still show.
        if(transparent)
            getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        webview=(WebView) findViewById(dialogWebviewId);

        // JavaScript must stay on for the injectQ javascript: URL to run. The cache is off, so
        // every load fetches afresh, and passwords and form data are not stored.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setSaveFormData(false);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Unless noscale is set, the page is laid out on a wide viewport, shown zoomed out to fit,
        // and can be zoomed. With noscale the WebView defaults apply.
        if(!noscale) {
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        webview.requestFocus();
        webview.requestFocusFromTouch();

        webview.setWebChromeClient(new ARWebChromeClient());
        webview.setWebViewClient(new ARWebClient());

        // Downloads are handed to another app, first as URL plus MIME type, and this activity
        // finishes on success. If no app handles that type, the URL alone is tried and the
        // activity stays open. If that also fails, the failure is only logged.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                try
                {
                    intent.setDataAndType(Uri.parse(url), mimetype);
                    startActivity(intent);
                    finish();
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        System.out.println("ARWebActivity: onDownloadStart: ActivityNotFoundException: "+e2);
                    }
                }


            }
        });

        if (action.endsWith("OPENURL")) {

            // the query of a file:// URL is handed to the page by script once it has loaded
            if (url.startsWith("file://")) {
                int qidx = url.indexOf("?");
                if (qidx >= 0) {
                    String qs = url.substring(qidx + 1);
                    url = url.replaceFirst("\\?.*$", "");
                    injectQ = String.format("javascript:window.forcedQ=\"%s\";if( !!window.onForcedQ) window.onForcedQ();", qs);
                }
            }

            webview.loadUrl(url);

        } else if (action.endsWith("SHOWHTML")) {

            // A null HTML extra loads nothing. With a non-empty url, relative links in the HTML
            // resolve against it; otherwise the data is loaded with no base URL.
            String html = extras.getString("ARWebActivity.HTML");
            if (html != null) {

                if (url != null && url.length() > 0)
                    webview.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
                else
                    webview.loadData(html, "text/html", "utf-8");

            }
        }

        // AQuery binds each click to the named public method of this activity, so renaming goBack,
        // goForward or openExternal breaks the buttons. The layout must contain all three views or
        // the calls below throw. The buttons start disabled until the first onPageStarted updates
        // them.
        AQuery aq=new AQuery(this);

        backButton=findViewById(webButtonBackId);
        forwardButton=findViewById(webButtonForwardId);
        externalButton=findViewById(webButtonExternalId);

        if (!fullscreen) {
            aq.id(backButton).clicked(this, "goBack");
            aq.id(forwardButton).clicked(this, "goForward");
            aq.id(externalButton).clicked(this, "openExternal");
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
            externalButton.setEnabled(false);
        } else {
            backButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            externalButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the back button and onBackPressed; it does nothing when there is no history.
     */
    public void goBack() {
        if(webview!=null && webview.canGoBack()) {
            webview.goBack();
        }
    }

    public void goForward() {
        if(webview!=null && webview.canGoForward()) {
            webview.goForward();
        }
    }

    /**
     * Opens the WebView's current URL in whichever app handles ACTION_VIEW.
     */
    public void openExternal() {
        if(webview!=null && webview.getUrl()!=null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webview.getUrl()));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onBackPressed() {

        // The back key walks web history first and leaves the activity only when there is none.
        if(webview!=null && webview.canGoBack())
            goBack();
        else
            super.onBackPressed();
    }

    public void loadUrl(String url) {
        webview.loadUrl(url);
    }

    public void loadHTML(String html) {
        // Unlike the SHOWHTML path, this load has no base URL.
        webview.loadData(html,"text/html", "utf-8");
    }

    public void op_closeWebView(String data) {
        finish();
    }

    public void op_shareData(String data) {
        try {

            // The data must be Base64 of UTF-8 text holding a JSON object, which is sent to the
            // plugin as a "sharedata" event. Bad Base64, bad JSON or an application that is not
            // ARCodeApplication is only logged. The activity finishes either way.
            byte[] bdata = Base64.decode(data, Base64.DEFAULT);
            String text = new String(bdata, "UTF-8");

            ARCodeApplication app=(ARCodeApplication) getApplication();
            app.getARPlugin().triggerEventWithTypeData("sharedata",new JSONObject(text));

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("EXCEPTION in op_shareData");
        }

        finish();
    }

    public void op_executeInternalOperation(String data) {
        try {

            // Same decoding and failure handling as op_shareData, but the event type is
            // "executeinternaloperation".
            byte[] bdata = Base64.decode(data, Base64.DEFAULT);
            String text = new String(bdata, "UTF-8");

            ARCodeApplication app=(ARCodeApplication) getApplication();
            app.getARPlugin().triggerEventWithTypeData("executeinternaloperation",new JSONObject(text));

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("EXCEPTION in op_executeInternalOperation");
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home/up item closes the activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only copies page console messages to standard output, keeping the default return value.
     */
    private class ARWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            boolean res=super.onConsoleMessage(consoleMessage);
            System.out.println("INNER LOG " +consoleMessage.message());
            return res;
        }


    }

    private class ARWebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are logged, and the WebView's default error handling still applies.
            super.onReceivedError(view,errorCode,description,failingUrl);
            System.out.println("INNER LOG ERROR " +description);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view,url,favicon);

            // Runs at every page start, so the buttons reflect the history as it stands then.
            if(backButton!=null) {

                if (webview.canGoBack())
                    backButton.setEnabled(true);
                else
                    backButton.setEnabled(false);
            }

            if(forwardButton!=null) {

                if (webview.canGoForward())
                    forwardButton.setEnabled(true);
                else
                    forwardButton.setEnabled(false);
            }

            if(externalButton!=null) {

                // The external button is disabled only when the current URL is exactly
                // about:blank; a null URL leaves it enabled.
                if (webview.getUrl()!=null && webview.getUrl().equals("about:blank"))
                    externalButton.setEnabled(false);
                else
                    externalButton.setEnabled(true);
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view,url);

            // Re-run after each finished load so the page receives forcedQ again after reloads.
            if(injectQ!=null) {
                webview.loadUrl(injectQ);
            }

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view,url);
        }



        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)  {

            // Stays true for seacar: URLs, so the WebView never navigates to them; other URLs get
            // the default decision.
            boolean res=true;

            // seacar://<operation>/<data> calls the public op_<operation>(String) method of this activity
            if (url.startsWith("seacar:")) {

                Uri uri=Uri.parse(url);

                String operation="op_"+uri.getHost();

                String data=uri.getPath();

                if(data!=null && data.length()>1)
                    data=data.substring(1);

                Method method=null;

                try {
                    // getMethod finds only public methods taking a single String and matches the
                    // name exactly. A missing name is logged and nothing is called.
                    method = ARWebActivity.this.getClass().getMethod(operation, String.class);

                } catch (SecurityException e) {
                    System.out.println("shouldOverrideUrlLoading EXCEPTION: security exception");
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    System.out.println("shouldOverrideUrlLoading EXCEPTION: no such method " + operation);
                    e.printStackTrace();
                }

                try {
                    if (method != null)
                        method.invoke(ARWebActivity.this,data);

                } catch (IllegalArgumentException e) {
                    System.out.println("shouldOverrideUrlLoading EXCEPTION:  " + e);
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    System.out.println("shouldOverrideUrlLoading EXCEPTION: " + e);
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    System.out.println("shouldOverrideUrlLoading EXCEPTION:  " + e);
                    e.printStackTrace();
                }

            } else
                res=super.shouldOverrideUrlLoading(view,url);

            return res;
        }

    }
}
