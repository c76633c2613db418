/*
 * Hosts the AR scanning screen: it inflates one of two layouts, puts a scan fragment in the
 * central area and wires the toolbar buttons and tab bar to their actions. Callbacks from the AR
 * plugin arrive here and are passed on to the scan fragment, the current section fragment, or
 * both. The plugin can also ask for full-screen activities (share, downloads, help, galleries,
 * input box, alert and confirm), and their results come back through onActivityResult by request
 * code. The last AR options are kept in currentAROptions, saved across process death, and used to
 * size the toolbar, tab bar and brand logo. moduleName must be set before the view is created, and
 * onActivityCreated must run before plugin callbacks that use app.
 */
package it.norrelin.ar_code.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.ARTrackingMobileDelegate;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARActivity;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.pgplugins.FGANotification;
import com.norrelin.utils.FGANotificationUI;
import com.norrelin.utils.FGAShareActivity;
import com.norrelin.utils.FGATwitterInput;

import it.norrelin.ar_code.ARCodeApplication;
import it.norrelin.ar_code.ARCodeSection;
import it.norrelin.ar_code.ARDownloadsActivity;
import it.norrelin.ar_code.ARHelpActivicty;
import it.norrelin.ar_code.ARHelpActivictyLUM;
import it.norrelin.ar_code.HorizontalGalleryActivity;
import it.norrelin.ar_code.VerticalGalleryActivity;
import it.norrelin.ar_code.arplugin.DialogueRunnable;
import it.norrelin.ar_code.arplugin.SeacARPlugin;
import it.norrelin.ar_code.arplugin.SeacARPluginDelegate;
import it.norrelin.ar_code.arplugin.TextManager;
import it.norrelin.ar_code.arplugin.TextProcessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARCodeMainFragment extends Fragment implements
                                                    SeacARPluginDelegate, ARTrackingMobileDelegate, FGANotification.Delegate
{
    /**
     * Title shown upper-cased in the title view; set from outside through setViewTitle.
     */
    private String viewTitle;
    /**
     * Selects the layout in onCreateView. Only "jeepAR" and "LUMAR" map to a layout, and it must
     * be set before the view is created because equals is called on it.
     */
    private String moduleName;

    /**
     * Resource ids below are resolved by name in onCreate, so they only hold values once onCreate
     * has run.
     */
    private int mainFragmentLayoutId;
    private int mainFragmentLumLayoutId;
    private int arShareButtonId;
    private int arListButtonId;
    private int arTitleId;
    private int arHelpButtonId;
    private int arHelpButtonLumId;
    private int fakeTabbarId;
    private int fakeToolbarId;
    private int fakeBrandlogoId;
    private int centralFragmentId;
    private int arRotationAdvisorId;
    private int arLoadingScreenId;

    private ARCodeApplication app;

    /**
     * Tag of the section last passed to makeCurrent; starts empty so the first "scan" request
     * always builds the scan fragment.
     */
    private String currentSection = "";
    /**
     * Created once, the first time "scan" is made current, and reused afterwards; the help buttons
     * and help results rely on it being set.
     */
    private ARScanFragment _scanFragment = null;
    /**
     * Fragment that receives most forwarded plugin callbacks; after a "scan" switch it is the same
     * object as _scanFragment.
     */
    private ARCodeSection _currentFragment = null;
    /**
     * Last options received from the plugin; supplies bar heights, is handed to a newly built scan
     * fragment and survives restarts through the saved state bundle.
     */
    private JSONObject currentAROptions = null;
    private boolean _oldBound;
    /**
     * Kept so that repeated network errors reuse one visible dialog instead of stacking new ones.
     */
    private AlertDialog netErrorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getIdentifier looks each name up at runtime in the application package and yields 0 when
        // the name is missing, so ids can differ between the two layouts.
        mainFragmentLayoutId = getResources().getIdentifier("main_fragment", "layout", getActivity().getApplication().getPackageName());
        mainFragmentLumLayoutId = getResources().getIdentifier("main_fragment_lum", "layout", getActivity().getApplication().getPackageName());
        arShareButtonId = getResources().getIdentifier("ar_share_button", "id", getActivity().getApplication().getPackageName());
        arListButtonId = getResources().getIdentifier("ar_list_button", "id", getActivity().getApplication().getPackageName());
        arTitleId = getResources().getIdentifier("ar_title", "id", getActivity().getApplication().getPackageName());
        arHelpButtonId = getResources().getIdentifier("ar_help_button", "id", getActivity().getApplication().getPackageName());
        arHelpButtonLumId = getResources().getIdentifier("ar_help_button_lum", "id", getActivity().getApplication().getPackageName());
        fakeTabbarId = getResources().getIdentifier("fake_tabbar", "id", getActivity().getApplication().getPackageName());
        fakeToolbarId = getResources().getIdentifier("fake_toolbar", "id", getActivity().getApplication().getPackageName());
        fakeBrandlogoId = getResources().getIdentifier("fake_brandlogo", "id", getActivity().getApplication().getPackageName());
        centralFragmentId = getResources().getIdentifier("central_fragment", "id", getActivity().getApplication().getPackageName());
        arRotationAdvisorId = getResources().getIdentifier("ar_rotation_advisor", "id", getActivity().getApplication().getPackageName());
        arLoadingScreenId = getResources().getIdentifier("ar_loading_screen", "id", getActivity().getApplication().getPackageName());
    
        // After the process was killed, the options JSON saved in onSaveInstanceState is parsed
        // back so bar sizes and the scan fragment's options return before the plugin sends them
        // again. A parse failure only prints the trace and leaves options null.
        if (savedInstanceState != null) {
            System.out.println("AR RESTORING FROM KILLING");
            if (savedInstanceState.containsKey("ARCodeMainFragment_options")) {
                try {
                    currentAROptions = new JSONObject(savedInstanceState.getString("ARCodeMainFragment_options"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Stores the options as JSON text under the same key onCreate reads back.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        if (currentAROptions != null) {
            savedInstanceState.putString("ARCodeMainFragment_options", currentAROptions.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Inflates the jeepAR or LUMAR layout according to moduleName; any other name inflates nothing
     * and returns null.
     */
    @Override public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        
        if (moduleName.equals("jeepAR")) {
            view = inflater.inflate(mainFragmentLayoutId, null);
        }
        else if (moduleName.equals("LUMAR")) {
            view = inflater.inflate(mainFragmentLumLayoutId, null);
        }
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Applies bar heights as soon as the view exists, which matters when options were restored
        // in onCreate.
        handleBarSizes();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    
        // The plugin and notification service are held by the application, so this fragment
        // registers itself as their delegate each time its activity is created.
        app = ((ARCodeApplication)getActivity().getApplication());
        
        if (app.getARPlugin() == null) {
            System.out.println("BOO YOU HAVE LOST APP DATA!");
        }
        
        app.getARPlugin().delegate = this;
        app.getFGANotification().setDelegate(this);
        
        // The section is reset to "scan" and then applied, so the screen always starts on the scan
        // fragment.
        app.setCurrentSection("scan");

        makeCurrent(app.getCurrentSection());
        
        // Each button is wired only if the inflated layout contains it, so one layout can leave
        // out buttons the other has.
        View dialogButton = this.getView().findViewById(arShareButtonId);
        if (dialogButton != null) {
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShareDialog();
                } });
        }
        
        View listButton = this.getView().findViewById(arListButtonId);
        if (listButton != null) {
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadList();
                } });
        }
    
        View helpButton = this.getView().findViewById(arHelpButtonId);
        if (helpButton != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelp();
                } });
        }
        
        View helpButtonLUM = this.getView().findViewById(arHelpButtonLumId);
        if (helpButtonLUM != null) {
            helpButtonLUM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelpLUM();
                } });
        }
        
        // Each tab of the tab bar selects its section.
        ViewGroup tabs = (ViewGroup) this.getView().findViewById(fakeTabbarId);
        // AQuery binds each child to the method named "faketabClicked" by name, so that public
        // method with its single View parameter must keep its name and signature.
        for (int i = 0; i < tabs.getChildCount(); i++)
            new AQuery(tabs.getChildAt(i)).clicked(this, "faketabClicked");
     
        // The title is shown upper-cased; nothing is set while either the view or viewTitle is
        // missing.
        TextView arTitle  = (TextView)this.getView().findViewById(arTitleId);
        if (arTitle != null && viewTitle != null) {
            arTitle.setText(viewTitle.toUpperCase());
        }
        
        // Two chained server calls: first the score messages are stored in the text manager, then
        // the preferred language is fetched and, if the reply has a "result" field, the tab bar
        // and toolbar texts are localized in that language and upper-cased.
        app.getARI().getMessages(new DialogueRunnable() {
            @Override
            public void run() {
                app.getTextManager().setScoreMessages(_objectData);
                
                app.getARI().getPreferredLanguage(new DialogueRunnable() {
                    @Override
                    public void run() {
                        if (_objectData.has("result")) {
                            try {
                                app.getTextManager().setSCorePreferredLanguage(_objectData.getString("result"));
                                // the screen may have closed before the reply came
                                if (getView() == null)
                                    return;
                                ViewGroup tabbar = (ViewGroup) getView().findViewById(fakeTabbarId);
                                
                                app.getTextManager().localizeView(tabbar, new TextProcessor() {
                                    // Display text is upper-cased, e.g. "Scan" becomes "SCAN",
                                    // while lookup keys are passed through unchanged.
                                    @Override public String processText(String origin)
                                    {
                                        System.out.println("AZZ processing " + origin);
                                        return origin.toUpperCase();
                                    }
                                    @Override public String processKey(String origin)
                                    {
                                        return origin;
                                    } });
                                
                                app.getTextManager().localizeView(getView().findViewById(fakeToolbarId), new TextProcessor() {
                                    @Override public String processText(String origin)
                                    {
                                        System.out.println("AZZ processing " + origin);
                                        return origin.toUpperCase();
                                    }
                                    @Override public String processKey(String origin)
                                    {
                                        return origin;
                                    } });
                                
                                System.out.println("AZZ PASSED!");
                            } catch (JSONException e) {
                                System.out.println("AZZ CEPTION!");
                                e.printStackTrace();
                            }
                        }
                        
                    }
                });
            }
        });
    }
    
    
    /**
     * Bar heights and visibility are applied again on every resume because the orientation or the
     * options may have changed while the screen was away.
     */
    @Override public void onResume() {
        super.onResume();
        handleBarSizes();
        hideBarsOnLandscapeOrientation();
    }
    
    /**
     * Called by reflection from the AQuery binding; each tab button's tag is the name of the
     * section it opens.
     */
    public void faketabClicked (View v) {
        Button b = (Button)v;
        String tag = (String)b.getTag();
        System.out.println("Clicked button: " + tag);
        makeCurrent(tag);
    }
    
    /**
     * Picking the section that is already current only tells its fragment that the user wants it
     * shown. Otherwise the new tag is recorded; only "scan" swaps fragments. The first time, a
     * scan fragment is created, given this fragment as its tracking delegate and the last known
     * options. Later, any other current fragment is removed and AR resumes on the kept scan
     * fragment. Other tags only update the section records and the options menu.
     */
    public void makeCurrent (String tag) {
        if (tag.equals(currentSection)) {
            if (_currentFragment != null) {
                _currentFragment.userWantsToShow();
            }
        }
        else {
            currentSection = tag;
            
            if (tag.equals("scan")) {
                
                if (_scanFragment == null) {
                    FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                    ARScanFragment scanFragment = new ARScanFragment();
                    t.replace(centralFragmentId, scanFragment);
                    configureAnimations(t);
                    t.commit();
                    // The delegate and options are given to the new fragment object directly, so
                    // they are in place even though commit runs the transaction later.
                    scanFragment.setARTrackingMobileDelegate(this);
                    // import the last options in the AR fragment
                    if (currentAROptions != null) {
                        scanFragment.arPluginSetOptions(null, currentAROptions);
                    }
                    
                    _scanFragment = scanFragment;
                }
                else if (_currentFragment != null && _currentFragment != _scanFragment) {
                    FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                    t.remove((Fragment) _currentFragment);
                    configureAnimations(t);
                    t.commit();
                    _scanFragment.resumeAR();
                }
                
                _currentFragment = _scanFragment;
            }
            
            // The application's section is kept in step with currentSection, and the options menu
            // is rebuilt so it can match the new section.
            app.setCurrentSection(tag);
            
            getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * Sets the toolbar, tab bar and brand logo heights from the options. optInt gives 0 for a
     * missing key, so options without "tabbarHeight" set the tab bar to height 0. With no options
     * yet, nothing is changed and the layout's own sizes stay.
     */
    private void handleBarSizes () {
        if (currentAROptions != null) {
            ViewGroup toolbar = (ViewGroup) getView().findViewById(fakeToolbarId);
            ViewGroup tabbar = (ViewGroup) getView().findViewById(fakeTabbarId);
            ViewGroup brandLogo = (ViewGroup) getView().findViewById(fakeBrandlogoId);
            
            int toolbarHeight = currentAROptions.optInt("toolbarHeight");
            int tabHeight = currentAROptions.optInt("tabbarHeight");
            int brandLogoHeight = currentAROptions.optInt("brandLogoHeight");
            
            toolbar.getLayoutParams().height = toolbarHeight;
            tabbar.getLayoutParams().height = tabHeight;
            brandLogo.getLayoutParams().height = brandLogoHeight;
        }
    }
    
    /**
     * Receiving orientation changes here keeps this fragment alive instead of rebuilding it, so
     * bar visibility is updated by hand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        hideBarsOnLandscapeOrientation();
    }
    
    /**
     * In landscape the bars are hidden and the rotation advisor is shown; any other orientation,
     * portrait included, shows the bars and hides the advisor.
     */
    private void hideBarsOnLandscapeOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            showBars(false);
        }
        else {
            showBars(true);
        }
    }
    
    /**
     * The three views are looked up on every call; the advisor is always shown in the opposite
     * state to the two bars.
     */
    public void showBars(boolean yes) {
        ViewGroup toolbar = (ViewGroup) getView().findViewById(fakeToolbarId);
        ViewGroup tabbar = (ViewGroup) getView().findViewById(fakeTabbarId);
        View ra = getView().findViewById(arRotationAdvisorId);
        
        if (yes) {
            toolbar.setVisibility(View.VISIBLE);
            tabbar.setVisibility(View.VISIBLE);
            ra.setVisibility(View.GONE);
        }
        else {
            toolbar.setVisibility(View.GONE);
            tabbar.setVisibility(View.GONE);
            ra.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Request code 50378 routes the share result back to the plugin in onActivityResult.
     */
    public void showShareDialog()
    {
        Intent sui = new Intent(getActivity(), FGAShareActivity.class);
        startActivityForResult(sui, 50378);
    }
    
    /**
     * Request code 50380 has no branch in onActivityResult, so the downloads screen returns no
     * result to this fragment.
     */
    protected void showDownloadList()
    {
        Intent sui = new Intent(getActivity(), ARDownloadsActivity.class);
        // The bar heights are handed to the downloads screen. Before options are received they
        // are 0, as for options that lack them.
        JSONObject opts = currentAROptions != null ? currentAROptions : new JSONObject();
        sui.putExtra("ARDownloadsActivity.toolbarHeight", opts.optInt("toolbarHeight"));
        sui.putExtra("ARDownloadsActivity.tabbarHeight", opts.optInt("tabbarHeight"));
        sui.putExtra("ARDownloadsActivity.brandLogoHeight", opts.optInt("brandLogoHeight"));
        startActivityForResult(sui, 50380);
    }
    /**
     * The scan overlay is hidden while help is on screen and shown again when request 50381
     * returns; it needs _scanFragment, which makeCurrent("scan") creates in onActivityCreated.
     */
    protected void showHelp()
    {
        Intent sui = new Intent(getActivity(), ARHelpActivicty.class);
        ARScanOverlayFragment ov = _scanFragment.get_ovFragment();
        if (ov != null) {
            ov.plaseHide();
        }
        startActivityForResult(sui, 50381);
    }
    
    /**
     * Same as showHelp but opens the LUM help screen under request code 50382.
     */
    protected void showHelpLUM()
    {
        Intent sui = new Intent(getActivity(), ARHelpActivictyLUM.class);
        ARScanOverlayFragment ov = _scanFragment.get_ovFragment();
        if (ov != null) {
            ov.plaseHide();
        }
        startActivityForResult(sui, 50382);
    }
    
    /**
     * Results are dispatched by request code: 50378 share, 50379 input box, 41397 alert or
     * confirm, and 50381/50382 help.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 50378) {
            if (resultCode != Activity.RESULT_CANCELED) {
                // The share activity reports its choice in the intent action; everything up to and
                // including "FGAShareActivity." is stripped and the rest becomes the plugin event
                // name, e.g. "x.FGAShareActivity.mail" becomes "mail". A cancelled share is sent
                // as "shareCancel".
                String shareEvent = data.getAction().replaceAll("^.*FGAShareActivity\\.", "");
                System.out.println("SHARE ACTION : " + shareEvent);
                app.getARPlugin().triggerEventWithType(shareEvent);
            }
            else {
                app.getARPlugin().triggerEventWithType("shareCancel");
            }
        }
        else if (requestCode == 50379) {
            // Only a confirmed input is reported: the entered text is wrapped as {"string": text}
            // and sent as "inputBoxConfirm"; a cancelled input sends nothing.
            if (resultCode != Activity.RESULT_CANCELED) {
                JSONObject out = new JSONObject();
                Bundle extras = data.getExtras();
                try {
                    out.put("string", extras.getString("FGATwitterInput.TEXT"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                app.getARPlugin().triggerEventWithTypeData("inputBoxConfirm", out);
            }
        }
        else if (requestCode == 41397) { // alert/confirm
            // The notification screen encodes its answer as an offset from 413970. An offset of 0
            // dismisses an alert, and a positive offset dismisses a confirm with that code, e.g.
            // result 413972 gives confirmDismissed(2, id). Negative offsets, such as the standard
            // cancel result 0 giving -413970, are ignored.
            int code = resultCode - 413970;
            if (data != null) {
                String id = data.getExtras().getString("FGANotification.ID");
                if (code == 0) {
                    app.getFGANotification().alertDismissed(id);
                }
                else if (code > 0) { // confirm
                    app.getFGANotification().confirmDismissed(code, id);
                }
            }
        }
        else if (requestCode == 50381 || requestCode == 50382) { // dialog with help
            ARScanOverlayFragment ov = _scanFragment.get_ovFragment();
            if (ov != null) {
                ov.pleaseShow();
            }
        }
    }
    
    /**
     * Every fragment swap from makeCurrent uses the same open transition with a fade style.
     */
    public void configureAnimations(FragmentTransaction t)
    {
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
    
    /**
     * Campaign, country, featured campaign and account updates go only to the current section
     * fragment and are dropped if there is none.
     */
    @Override
    public void arPluginHasNewAvailableCampaigns(SeacARPlugin plugin, JSONArray campaigns)
    {
        if (_currentFragment != null)
            _currentFragment.arPluginHasNewAvailableCampaigns(plugin, campaigns);
    }
    
    @Override
    public void arPluginHasNewAvailableCountries(SeacARPlugin plugin, JSONArray countries) {
        if (_currentFragment != null)
            _currentFragment.arPluginHasNewAvailableCountries(plugin, countries);
    }
    
    @Override
    public void arPluginHasNewFeaturedCampaign(SeacARPlugin plugin, JSONObject featuredCampaign)
    {
        if (_currentFragment != null)
            _currentFragment.arPluginHasNewFeaturedCampaign(plugin, featuredCampaign);
    }
    
    @Override
    public void arPluginHasAccountInformation(SeacARPlugin plugin, JSONObject accountInfo) {
        if (_currentFragment != null)
            _currentFragment.arPluginHasAccountInformation(plugin, accountInfo);
    }
    
    /**
     * Badges are not shown on this screen, so the call is ignored.
     */
    @Override
    public void arPluginSetBadgeForSection(SeacARPlugin plugin, int badgeNumber, String sectionName)
    {

    }
    
    @Override
    public void arPluginHasUpdatedCategories(SeacARPlugin plugin, JSONArray categories)
    {
        if (_currentFragment != null)
            _currentFragment.arPluginHasUpdatedCategories(plugin, categories);
    }
    
    @Override
    public void arPluginRegisteredUserCategories(SeacARPlugin plugin)
    {
        if (_currentFragment != null)
            _currentFragment.arPluginRegisteredUserCategories(plugin);
    }
    
    /**
     * GPS authorization errors are not acted upon here.
     */
    @Override
    public void arPluginNotifyGPSAuthError(SeacARPlugin plugin)
    {

    }
    
    /**
     * Download, progress and network events go to the scan fragment and also to the current
     * fragment when that is a different one, so the same fragment is never called twice.
     */
    @Override
    public void arPluginNotifyDownloadStop(SeacARPlugin plugin, String campaignId)
    {
        if (_scanFragment != null)
            _scanFragment.arPluginNotifyDownloadStop(plugin, campaignId);
        if (_currentFragment != null && _currentFragment != _scanFragment)
            _currentFragment.arPluginNotifyDownloadStop(plugin, campaignId);
    }
    
    /**
     * Plugin initialization needs no action here; options arrive separately through
     * arPluginSetOptions.
     */
    @Override
    public void arPluginInited(SeacARPlugin plugin) {
    
    }
    
    /**
     * New options replace the stored ones, are passed to the scan fragment and resize the bars at
     * once. A layout listener is then added on the view tree, and on each layout pass it gives the
     * scan fragment an empty RectF as its fullscreen rect. getView must not be null when this
     * runs.
     */
    @Override
    public void arPluginSetOptions(SeacARPlugin plugin, JSONObject opts) {
        currentAROptions = opts;
    
        if (_scanFragment != null)
            _scanFragment.arPluginSetOptions(plugin, opts);
    
        handleBarSizes();
        ViewTreeObserver observer = this.getView().getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout()
                {
                    if (_scanFragment != null)
                        _scanFragment.setFullscreenRect(new RectF());
                }
            });
        }
    
    }
    
    @Override
    public void arPluginShowProgress(SeacARPlugin plugin, double progress) {
        if (_scanFragment != null)
            _scanFragment.arPluginShowProgress(plugin, progress);
        if (_currentFragment != null && _currentFragment != _scanFragment)
            _currentFragment.arPluginShowProgress(plugin, progress);
    }
    
    /**
     * URL, bundle, HTML and overlay events go only to the scan fragment, since it presents web
     * content over the AR view.
     */
    @Override
    public void arPluginShowURL(SeacARPlugin plugin, String url, boolean fs,
                                boolean transparent, boolean allowLandscape, boolean forceLandscape)
    {
        if (_scanFragment != null)
            _scanFragment.arPluginShowURL(plugin, url, fs, transparent, allowLandscape, forceLandscape);
    }
    
    @Override
    public void arPluginHideProgress(SeacARPlugin plugin) {
        if (_scanFragment != null)
            _scanFragment.arPluginHideProgress(plugin);
        if (_currentFragment != null && _currentFragment != _scanFragment)
            _currentFragment.arPluginHideProgress(plugin);
    }
    
    @Override
    public void arPluginShowBundleURL(SeacARPlugin plugin, String url, boolean fs, String queryString, boolean transparent,
                                      boolean allowLandscape, boolean forceLandscape) {
        if (_scanFragment != null)
            _scanFragment.arPluginShowBundleURL(plugin, url, fs, queryString, transparent, allowLandscape, forceLandscape);
    }
    
    @Override
    public void arPluginShowHTML(SeacARPlugin plugin, String baseUrl, boolean fs,
                                 String htmlString, boolean transparent, boolean noBounce,
                                 boolean isYoutube, boolean allowLandscape, boolean forceLandscape) {
        if (_scanFragment != null)
            _scanFragment.arPluginShowHTML(plugin, baseUrl, fs, htmlString, transparent, noBounce, isYoutube, allowLandscape, forceLandscape);
    }
    
    @Override
    public void arPluginSendEventToOverlay(SeacARPlugin plugin, String eventName, JSONObject params) {
        if (_scanFragment != null)
            _scanFragment.arPluginSendEventToOverlay(plugin, eventName, params);
    }
    
    /**
     * Video playback requests go to whichever section fragment is current.
     */
    @Override
    public void arPluginShowVideoPlayerURL(SeacARPlugin plugin, String url) {
        if (_currentFragment != null) {
            _currentFragment.arPluginShowVideoPlayerURL(plugin, url);
        }
    }
    
    @Override
    public void arPluginShowVideoPlayerPath(SeacARPlugin plugin, String path) {
        if (_currentFragment != null) {
            _currentFragment.arPluginShowVideoPlayerPath(plugin, path);
        }
    }

    /**
     * Sharing is handled by the current section fragment; with none set, the request is dropped.
     */
    public void shareNow (Intent intent, String activityType) {
        if (_currentFragment != null) {
            _currentFragment.shareNow(intent, activityType);
        }
    }
    
    public void shareNow (String msg) {
        if (_currentFragment != null) {
            _currentFragment.shareNow(msg);
        }
    }
    
    /**
     * showMessage is a local copy: once this fragment has shown the dialog it is set to false, so
     * the fragments it forwards to are told not to show a message of their own.
     */
    @Override
    public void arPluginNetworkError(SeacARPlugin plugin, boolean showMessage)
    {
        if (showMessage) {
            showMessage = false;
            showNetworkErrorMessage();
        }
        if (_scanFragment != null)
            _scanFragment.arPluginNetworkError(plugin, showMessage);
        if (_currentFragment != null && _currentFragment != _scanFragment)
            _currentFragment.arPluginNetworkError(plugin, showMessage);
    }
    
    /**
     * A new dialog is built only when none is on screen, so a burst of errors shows one dialog. OK
     * clears the field, and the next error builds a fresh dialog with the current localized texts.
     */
    private void showNetworkErrorMessage() {
        if (netErrorDialog == null || !netErrorDialog.isShowing()) {
            TextManager tm = app.getTextManager();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(tm.localizedMessage("offline.title"));
            builder.setMessage(tm.localizedMessage("offline.warn"));
            builder.setPositiveButton(tm.localizedMessage("OK.button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    netErrorDialog = null;
                }
            });
            netErrorDialog = builder.create();
            netErrorDialog.show();
        }
    }
    
    
    //
    //ARTrackingMobileDelegate callbacks
    //
        
    @Override
    public void mainViewDidLoad(MyARActivity arVC)
    {
    
    }
    
    /**
     * A fragment-based AR view registers with the application; the activity-based overload above
     * does nothing.
     */
    @Override
    public void mainViewDidLoad(MyARFragment arVC)
    {
        // The AR view exists now: calls waiting in whenARReady reach it.
        app.setAR(arVC);
    }
    
    /**
     * Nothing to do when the AR controller finishes.
     */
    @Override
    public void controllerFinished()
    {
    
    }
    
    /**
     * AR events with a content id go only to the plugin.
     */
    @Override
    public void notifyAREventWithContentId(AREventType type, String contentId)
    {
        app.getARPlugin().notifyAREventWithContentId(type, contentId);
    }
    
    /**
     * Data events go to the plugin first, then to the scan fragment's internal handler if it
     * exists.
     */
    @Override
    public void notifyAREventWithData(AREventType type, JSONObject data)
    {
        app.getARPlugin().notifyAREventWithData(type, data);
        if (_scanFragment != null) {
            _scanFragment.internalNotifyAREventWithData(type, data);
        }
    }

 
    /**
     * The gallery options are passed as JSON text under the "options" extra, and the gallery
     * activity must parse them back; no result is awaited.
     */
    @Override public void arPluginShowHorizontalGallery(SeacARPlugin seacARPlugin, JSONObject options)
    {
        Intent intent = new Intent(getActivity(), HorizontalGalleryActivity.class);
        intent.putExtra("options", options.toString());
        startActivity(intent);
    }

    @Override public void arPluginShowVerticalGallery(SeacARPlugin seacARPlugin, JSONObject options)
    {
        Intent intent = new Intent(getActivity(), VerticalGalleryActivity.class);
        intent.putExtra("options", options.toString());
        startActivity(intent);
    }
    
    /**
     * Continuous galleries use the same activities as the plain ones, with the same options.
     */
    @Override
    public void arPluginShowContinuousHorizontalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
        this.arPluginShowHorizontalGallery(seacARPlugin, options);
    }
    
    @Override
    public void arPluginShowContinuousVerticalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
        this.arPluginShowVerticalGallery(seacARPlugin, options);
    }
    
    /**
     * Nothing to do when initialization finishes.
     */
    @Override
    public void finishedInit() {
        
    }
    
    /**
     * Opens the text input screen, prefilled when a message is given; its result is turned into an
     * "inputBoxConfirm" event under request code 50379.
     */
    @Override public void arPluginShowInputBox(SeacARPlugin seacARPlugin, String message)
    {
        Intent sui = new Intent(getActivity(), FGATwitterInput.class);
        if (message != null) {
            sui.putExtra("FGATwitterInput.TEXT", message);
        }
        startActivityForResult(sui, 50379);
    }

    /**
     * The plugin's share options are not used; the same share screen as the share button is
     * opened.
     */
    @Override public void arPluginWantsToShare(SeacARPlugin seacARPlugin, JSONObject options)
    {
        showShareDialog();
    }
    
    /**
     * The change is posted to the UI thread, so it runs there whichever thread calls. The view is
     * checked because the fragment may have lost it before the runnable runs.
     */
    @Override
    public void arPluginShowLoading(SeacARPlugin plugin, final boolean show) {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                View v = getView();
                if (v != null) {
                    View lv = v.findViewById(arLoadingScreenId);
                    if (show) lv.setVisibility(View.VISIBLE);
                    else lv.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Asks for confirmation on the UI thread; on OK the file is decoded as ARGB_8888 and added to
     * the media store with no title or description, while cancel only closes the dialog.
     */
    @Override
    public void arPluginSaveImageToLibrary(SeacARPlugin seacARPlugin, final String filepath) {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                TextManager tm = app.getTextManager();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(tm.localizedMessage("button.savetolibrary"));
                builder.setPositiveButton(tm.localizedMessage("OK.button"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        //save
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(filepath, options);
                        MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                bitmap, null, null);
                    } });
                builder.setNegativeButton(tm.localizedMessage("cancel.button"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    } });
                
                AlertDialog saveDia = builder.create();
                saveDia.show();
            }
        });
    }
    @Override public void showAlert(String title, String message, String buttonName, String id, FGANotification listener)
    {
        Intent sui = new Intent(getActivity(), FGANotificationUI.class);
        // An alert has exactly one button, type ALERT. Its result comes back under request code 41397.
        String[] buttons = new String[] {buttonName};
        System.out.println("ALERT BUTTON NAME " + buttonName);
        sui.putExtra("FGANotification.TYPE", FGANotificationUI.ALERT);
        sui.putExtra("FGANotification.TITLE", title);
        sui.putExtra("FGANotification.MESSAGE", message);
        sui.putExtra("FGANotification.BUTTONS", buttons);
        sui.putExtra("FGANotification.ID", id);
        startActivityForResult(sui, 41397);
    }
    
    /**
     * Buttons arrive as one comma-separated string, e.g. "No,Yes" becomes two buttons "No" and
     * "Yes"; the answer returns under request code 41397 and a positive offset reaches
     * confirmDismissed.
     */
    @Override public void showConfirm(String title, String message, String buttons, String id, FGANotification listener)
    {
        Intent sui = new Intent(getActivity(), FGANotificationUI.class);
        sui.putExtra("FGANotification.TYPE", FGANotificationUI.CONFIRM);
        sui.putExtra("FGANotification.TITLE", title);
        sui.putExtra("FGANotification.MESSAGE", message);
        sui.putExtra("FGANotification.BUTTONS", buttons.split(","));
        sui.putExtra("FGANotification.ID", id);
        startActivityForResult(sui, 41397);
    }

    /**
     * Must be called before onActivityCreated for the title to be shown.
     */
    public void setViewTitle(String viewTitle) {
        this.viewTitle = viewTitle;
    }

    public String getViewTitle() {
        return viewTitle;
    }

    /**
     * Must be called before the view is created, since onCreateView chooses the layout from this
     * value.
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return this.moduleName;
    }
    
}
