package it.norrelin.ar_code.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.norrelin.ar_code.ARCodeApplication;
import it.norrelin.ar_code.arplugin.TextManager;
import it.norrelin.ar_code.arplugin.TextProcessor;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The translucent heads-up display shown on top of the AR interface.
 * The overlay has several internal states, implemented as a state machine.
 * Each state is associated to an overlay subview layout; switching the
 * state swaps the current subview with the one for the new state.
 * The overlay itself fades in and out with alpha animations.
 */

public class ARScanOverlayFragment extends Fragment
    implements Animation.AnimationListener {

  /**
   * Only Start, Found, NotFound, NetError and Disambiguation get a subview in subViewForState;
   * every other state leaves the overlay with no subview.
   */
  private enum State {
	Invalid,
	Start,       //< "Scan code" label; ready to scan.
	Launch,      //< No subview; goes back to Start after a delay.
	Tracking,    //< Matched a code; the overlay is hidden.
	Searching,   //< Currently scanning for a new code; the overlay is hidden.
	Found,       //< Found a new code, undergoing ad download.
    NotFound,    //< No code found; go back to Start after delay.
	NetError,    //< Network error; go back to Start after delay.
    Disambiguation,//< More than one campaign: the user should be asked for which.
    WaitForUser,
  };
  /**
   * Starting from Invalid lets the first setState(Start) pass the state != _state check, so the
   * Start subview gets built.
   */
  State _state = State.Invalid;
  /// Timer for shutting down notifications.
  Timer _timer = new Timer();

  // Time-related tuning quantities.
  /// How long "not found" and "network error" are shown before going back to Start.
  long _notificationTime = 5000L; //< in msecs.
  /// If user does not scan, how much time to fire "not found".
  long _searchTimeSlot = 2000L; //< in msecs.
  /// How long the Launch state lasts before going back to Start.
  long _launchTimeSlot = 10000L;

  /// The progress level for the download bar.
  double _progressLevel = 0.0;

  /// Animations used for fading the overlay in and out.
  AlphaAnimation _fadeinAnimation = new AlphaAnimation(0F, 1F);
  AlphaAnimation _fadeoutAnimation = new AlphaAnimation(1F, 0F);

  /// The campaign object that got detected by its code.
  JSONObject _currentCampaign = null;
  /// The subview handling the current state.
  View _currentSubView = null;

  // Dynamically retrieved IDs.
  private int _overlayLayout;
  private int _overlayLayoutId;
  private int _overlaySubviewStart;
  private int _overlaySubviewFound;
  private int _overlaySubviewNotfound;
  private int _overlaySubviewNeterror;
  private int _overlaySubviewDisambiguation;
  private int _jeepProgressBarId;
  private int _progressTextId;
  private int _disambiguationViewPagerId;
  private int _disambiguationPageIndicatorId;
  private int _pageIndicatorElementLayout;
  private int _disaCloseButtonId;
  /// The object containing disambiguation parameters: an array of campaigns.
  private JSONArray _campaignsToDisambiguate;
  
  // Strips the asterisks surrounding localized strings.
  // Only applied to subviews.
  BoldProcessor bProcessor = new BoldProcessor();

  ARCodeApplication app;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // IDs are looked up by name at runtime, and getIdentifier returns 0 for a missing name. This
    // must run before onCreateView, which inflates _overlayLayout.
    _overlayLayout = getResources().getIdentifier("overlay_layout", "layout",
      this.getActivity().getApplication().getPackageName());
    _overlayLayoutId = getResources().getIdentifier("overlay_layout_id", "id",
      this.getActivity().getApplication().getPackageName());
    _overlaySubviewStart = getResources().getIdentifier("overlay_subview_start", "layout",
      this.getActivity().getApplication().getPackageName());
    _overlaySubviewFound = getResources().getIdentifier("overlay_subview_found", "layout",
      this.getActivity().getApplication().getPackageName());
    _overlaySubviewNotfound = getResources().getIdentifier("overlay_subview_notfound", "layout",
      this.getActivity().getApplication().getPackageName());
    _overlaySubviewNeterror = getResources().getIdentifier("overlay_subview_neterror", "layout",
      this.getActivity().getApplication().getPackageName());
    _overlaySubviewDisambiguation = getResources().getIdentifier("overlay_subview_disambiguation", "layout",
      this.getActivity().getApplication().getPackageName());
    _disambiguationPageIndicatorId = getResources().getIdentifier("disambiguation_page_indicator", "id",
      this.getActivity().getApplication().getPackageName());
    _pageIndicatorElementLayout = getResources().getIdentifier("page_indicator_element", "layout",
      this.getActivity().getApplication().getPackageName());
    _jeepProgressBarId = getResources().getIdentifier("the_jeep_progress_bar", "id",
      this.getActivity().getApplication().getPackageName());
    _progressTextId = getResources().getIdentifier("progress_text", "id",
      this.getActivity().getApplication().getPackageName());
    _disambiguationViewPagerId = getResources().getIdentifier("disambiguation_view_pager", "id",
      this.getActivity().getApplication().getPackageName());
    _disaCloseButtonId = getResources().getIdentifier("disa_close_button", "id",
      this.getActivity().getApplication().getPackageName());
  }

  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(_overlayLayout, null);
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
	  
	// setState and subViewForState read app, so it has to be assigned before the setState(Start)
	// below.
	app = (ARCodeApplication) this.getActivity().getApplication();
	  
    System.out.println("AR OVERLAY VIEW CREATED");
    View v = getView();
    // AQuery binds the tap on the whole overlay to the method looked up by the name "eventTapped",
    // so renaming that method silently breaks the binding.
    AQuery aq = new AQuery(v);
    aq.id(v).clicked(this, "eventTapped");
    
    _fadeinAnimation.setAnimationListener(this);
    _fadeoutAnimation.setAnimationListener(this);
    // Fading should last, but also not be too slow..
    _fadeinAnimation.setDuration(300);
    _fadeoutAnimation.setDuration(300);
          
    // The overlay begins in the Start state.
    setState(State.Start);
  }

  /**
   * Only "targetSearchSlot" (msecs) is read. A missing key keeps the 2000 ms default, a
   * non-numeric value is logged and ignored, and the new slot applies from the next entry into
   * Searching.
   */
  public void setOptions(JSONObject options) {
      try {
          if (options.has("targetSearchSlot"))
              _searchTimeSlot = options.getLong("targetSearchSlot");
      }catch (JSONException e)
      {
          e.printStackTrace();
      }
  }
  
  /**
   * Re-render all views when the user twists the screen.
   * We just need to touch the topmost view.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebuilds the subview of the current state without going through setState, so timers and
    // fades are left untouched.
    rebuildSubViewForState(_state);
  }

  /**
   * Removes the old subview from whatever parent holds it and adds the new one to the fragment
   * root. Returns null for states that have no subview.
   */
  private View rebuildSubViewForState(State state)
  {
    ViewGroup v = (ViewGroup) this.getView();
    // Destroy the current one if existent.
    if (_currentSubView != null) {
      ViewGroup parent = (ViewGroup) _currentSubView.getParent();
      if (parent != null)
        parent.removeView(_currentSubView);
    }
          
    View sv = subViewForState(state);
    this._currentSubView = sv;
    if (sv != null)
      v.addView(sv);
    return sv;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // This stops pending TimerTasks from calling getActivity() after detach, when it would return
    // null.
    if (_timer != null)
      _timer.cancel();
  }

  /**
   * Select one of the possible overlay views as the current one.
   * Invoked when something interesting happens, or after
   * transient time has passed.
   */
  private void setState(State state) {
	// A repeated state is a no-op: timers are not restarted, so a second Searching does not extend
	// the search slot.
	if(state != _state) {
	  // Cancelling drops any pending transition of the old state, such as the NotFound timeout
	  // once Found arrives. A cancelled java.util.Timer cannot schedule again, hence the new
	  // instance.
	  _timer.cancel();
      _timer = new Timer();
      ViewGroup v = (ViewGroup)getView();
          
      // The subview is swapped before _state changes, so subViewForState still sees the old
      // _state.
      rebuildSubViewForState(state);
      
      switch (state) {
      case Start:
    	if (v.getVisibility() != View.VISIBLE) {
          // Fade in when start,
          fadeIn();
        }

            app.getAR().setTargetSearchEnabled(false);
        break;
      case Tracking:
        if(v.getVisibility() == View.VISIBLE) {
            // But fade out upon going into tracking.
            fadeOut();
        }
            app.getAR().setTargetSearchEnabled(false);
        break;
       case WaitForUser:
             if(v.getVisibility() == View.VISIBLE) {
                 // Fade out while waiting for the user.
                 fadeOut();
             }
                 app.getAR().setTargetSearchEnabled(false);
             break;
      case Launch:
          if(v.getVisibility() == View.VISIBLE) {
              fadeOut();
          }
          app.getAR().setTargetSearchEnabled(false);
        // Launch returns to Start after _launchTimeSlot (10000 ms) unless another state change
        // cancels the timer first.
        _timer.schedule(new TimerTask(){
          public void run() { timerFired(State.Start); }
        }, 
        _launchTimeSlot);
        break;
      case Searching:
        // Commit the previous search before searching again.
        app.getAR().commitSearch();
        
        if (v.getVisibility() == View.VISIBLE) {
          // Fade out to raise recognition probability.
          fadeOut();
        }
        app.getAR().setTargetSearchEnabled(true);
        // Fire a not-found notification after the search time has expired.
        _timer.schedule(new java.util.TimerTask(){
            public void run() { timerFired(State.NotFound); }
          },
        _searchTimeSlot);
        break;
      case Found:
        // Downloading out: fade in again, disable recognition.
        if(v.getVisibility() != View.VISIBLE)
           fadeIn();
        app.getAR().setTargetSearchEnabled(false);
        break;
      case NotFound:
          // Indicate explicitly that the search has failed---
    	  // some users might not be aware this is a button as well.
        if(v.getVisibility() != View.VISIBLE)
            fadeIn();

            app.getAR().setTargetSearchEnabled(false);
        // NotFound and NetError both fall back to Start after _notificationTime (5000 ms).
        _timer.schedule(new TimerTask(){
          public void run() { timerFired(State.Start); }
        }, 
        _notificationTime);
        break;
      case NetError:
    	if(v.getVisibility() != View.VISIBLE)
            fadeIn();

            app.getAR().setTargetSearchEnabled(false);
        _timer.schedule(new TimerTask(){
            public void run() { timerFired(State.Start); }
          }, _notificationTime);
        break;

           case Disambiguation:
               // Fade in again, disable recognition.
               if(v.getVisibility() != View.VISIBLE)
                   fadeIn();

                   app.getAR().setTargetSearchEnabled(false);
               break;

      default:
        break;
      }
      // This is set only after the switch, and only when the state actually changed.
      _state = state;
    }
  }
	
  private View subViewForState(State s) {
      
	  // With no activity no subview is built, and rebuildSubViewForState just removes the old one.
	  if(getActivity() == null)
		  return null;
	  
	  TextManager tm = this.app.getTextManager();
	  View v = null;
	  // root only supplies layout params, because inflation below uses attachToRoot false.
	  ViewGroup root = (ViewGroup)getActivity().findViewById(_overlayLayoutId);

	  // Drop the reference to the previous download bar.
	  forgetDownloadRow();
	  
	  switch (s) {
	  default:
	  case Invalid:
	    break;
	  case Start:
	    v = getActivity().getLayoutInflater().inflate(_overlaySubviewStart, root, false);
	    tm.localizeView(v, bProcessor);
	    break;
	  case Launch:
	    // Launch shows no subview.
	    break;
	  case Found:
	    v = getActivity().getLayoutInflater().inflate(_overlaySubviewFound, root, false);
  	    tm.localizeView(v, bProcessor);
	    // Also save a reference to the progress bar
  	    // and immediately update its value.
	    grabDownloadRow(v);
	    new AQuery(v).id(getResources().getIdentifier("cancel_download_button", "id", getActivity().getApplication().getPackageName())).clicked(this, "clickedCancel");
	    break;
	  case Searching:
        break;
	  case NotFound:
	    v = getActivity().getLayoutInflater().inflate(_overlaySubviewNotfound, root, false);
 	    tm.localizeView(v, bProcessor);
	    break;
	  case NetError:
	    v = getActivity().getLayoutInflater().inflate(_overlaySubviewNeterror, root, false);
 	    tm.localizeView(v, bProcessor);
	    break;
          case Disambiguation:
              // _campaignsToDisambiguate must already be set; eventDisambiguateCampaigns assigns
              // it before entering this state.
              v = createDisambiguator(root);
              break;
        }
        return v;
  }

  private View createDisambiguator(ViewGroup parent) {
      // Inflate against the parent without attaching to it.
      View v = getActivity().getLayoutInflater().inflate(_overlaySubviewDisambiguation, parent, false);

      ViewPager vp = (ViewPager)v.findViewById(_disambiguationViewPagerId);
      vp.setAdapter(new ARDisambiguationAdapter(_campaignsToDisambiguate, this.app));

      // Render the page indicator and install its listener.
      vp.setOnPageChangeListener(new PageIndicator((ViewGroup) v.findViewById(_disambiguationPageIndicatorId), vp, _pageIndicatorElementLayout));

      // And the close button is in, if it's possible to cancel.
      View cb = v.findViewById(_disaCloseButtonId);
      // The close button is optional in the layout; without it the disambiguation can only be left
      // by another event.
      if (cb != null)
          cb.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  // Commit the search and go back to searching.
                  app.getAR().commitSearch();
                  eventEnableTargetSearchForOneSlot(null);
              }
          });

      return v;
  }

  /// The download bar. It may be a ProgressBar View.
  private View _jeepBar = null;
  /// A text element for showing the completion percentage textually.
  private TextView _progressText = null;
  
  /// Called when a new view is rebuilt, to save references to stateful views.
  private void grabDownloadRow(View v) {
      _jeepBar = v.findViewById(_jeepProgressBarId);
      _progressText = (TextView)v.findViewById(_progressTextId);   
      // Re-stamp the progress.
      updateProgress(_progressLevel);
  }
  /// Called when a state change is about to occur.
  private void forgetDownloadRow()
  {
      _jeepBar = null;
  }
  
  public void clickedCancel(View v) { 
	  // _currentCampaign is non-null only between eventStartDownload and either finish event.
	  app.getARI().cancelDownload(_currentCampaign.optString("campaignId"));
	  // If the user pressed OK... disable the button.
	  v.setEnabled(false);
  }


  /// Update the progress bar. Operates on whatever view is onscreen, fading
  /// smoothly to the next value.
  /// Progress level: 0 = 0%, 1 = 100%.
  /// Can operate on either a ProgressBar or any other view being scaled.
  public void updateProgress(final double progress)
  {
      // Always trigger on the GUI thread.
      getActivity().runOnUiThread(new Runnable() {
          public void run() {
              if (_jeepBar != null) {
                  if (_jeepBar instanceof ProgressBar) {
                      ProgressBar pbar = (ProgressBar)_jeepBar;
                      // Example: progress 0.42 with max 100 gives 42. The cast truncates, so 0.999
                      // gives 99.
                      pbar.setProgress((int)(progress * pbar.getMax()));
                  } else {
                      // Generic view is expected to be sized as the maximum progress value.
                      ScaleAnimation sa = new ScaleAnimation((float) _progressLevel, (float) progress,
                              1, 1);
                      sa.setDuration(300);
                      sa.setFillAfter(true);
                      _jeepBar.startAnimation(sa);
                  }
              }
              if (_progressText != null)
                  _progressText.setText(""+(int)Math.round(progress*100.0)+"%");
              
              // Remember the last value, or new progress bars won't have any more.
              _progressLevel = progress;
          }
      });
  }
  
  /**
   * Set by plaseHide() and cleared by pleaseShow(); while set, fadeIn()
   * does nothing.
   */
  boolean _pleaseHidden = false;

  /**
   * Request to show the view. This might not actually do anything---if the
   * plugin requested it to be hidden, it should come back when a simple
   * "show" is issued.
   */
  public void pleaseShow() {
      _pleaseHidden = false;
      // The overlay is meant to stay hidden in Searching, Launch and Tracking, so only the flag is
      // cleared there.
      if (_state != State.Searching && _state != State.Launch && _state != State.Tracking)
          fadeIn();
  }

  /**
   * The opposite of pleaseShow().
   */
  public void plaseHide() {
      _pleaseHidden = true;
      fadeOut();
  }

  private void fadeIn() {
      // Only fade-in honours the hide request; fadeOut always runs.
      if (!_pleaseHidden) {
          View v = getView();
          _fadeinAnimation.reset();
          // Both animations are shared instances, so the running one is cleared and this one
          // rewound before reuse.
          v.clearAnimation();
          // De-mute the view so the animation can run.
          v.setVisibility(View.VISIBLE);
          v.startAnimation(_fadeinAnimation);
      }
  }
  
  private void fadeOut() {
    View v = getView();
    _fadeoutAnimation.reset();
    v.clearAnimation();
    v.startAnimation(_fadeoutAnimation);
  }
  
  /**
   * One listener serves both animations, so they are told apart by identity.
   */
  public void onAnimationEnd(Animation animation) {
    View v = getView();
    // Hide view if we were fading out.
    if (_fadeoutAnimation == animation) {
      v.setVisibility(View.GONE);
    }
  }

  public void onAnimationRepeat(Animation animation) { }
  
  public void onAnimationStart(Animation animation) { 
    View v = getView();
    // And show it if we were fading in.
    if (_fadeinAnimation == animation)
      v.setVisibility(View.VISIBLE);
  }
   
    private class BoldProcessor extends TextProcessor {
        public String processText(String input) {
            // Remove a leading and a trailing asterisk.
            return input.replaceAll("(^\\*)|(\\*$)", "");
        }

        public String processKey(String input) {
            return input;
        }
    };

  // Event manager.
  // Tapping the overlay starts a search from Start, NotFound or NetError.
  public void eventTapped(View v) {
    switch(_state) {
    case Start:
      setState(State.Searching);
      break;
    case NotFound:
      setState(State.Searching);
      break;
    case NetError:
       setState(State.Searching);
      break;
    default:
      break;
    }
  }

    /**
     * This runs on the Timer thread, and setState touches views, so it is posted to the UI thread.
     */
    public void timerFired(State target) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() { setState(target); }
        });
    }

    public void eventEnableTargetSearchForOneSlot(JSONObject params) {
        getActivity().runOnUiThread(new Runnable() { public void run() {
            setState(State.Searching);
        } });
    }

    /**
     * A launch never interrupts Tracking.
     */
    public void eventLaunch(JSONObject params) {
        getActivity().runOnUiThread(new
        Runnable() { public void run() {
        // Don't visually close AR upon showing any view if the user is in tracking.
            if (_state != State.Tracking)
                setState(State.Launch);
        } });
   }

    public void eventTrackingFound(JSONObject params) {
        getActivity().runOnUiThread(new Runnable() { public void run() {
            setState(State.Tracking);
        } });
    }

    public void eventStartWaitForUser(JSONObject params) {
        getActivity().runOnUiThread(new Runnable() { public void run() {
            setState(State.WaitForUser);
        } });
    }

    public void eventNetworkError(JSONObject params) {
        getActivity().runOnUiThread(new
        Runnable() { public void run() {
        // A network error only counts while Searching; in any other state it is dropped.
        if (_state == State.Searching)
            setState(State.NetError);
        } });
    }

    /**
     * _currentCampaign is set on the caller's thread before posting. updateProgress(0) runs first
     * so the Found bar starts at 0 rather than at the previous download's level.
     */
    public void eventStartDownload(JSONObject params) {
        _currentCampaign = params;
        getActivity().runOnUiThread(new Runnable() { public void run() {
            updateProgress(0);
            setState(State.Found);
        } });
    }

    /**
     * Ignored in Start, Tracking and Launch; any other state goes to Launch.
     */
    public void eventFinishDownload(JSONObject params) {
        _currentCampaign = null;
        getActivity().runOnUiThread(new Runnable() { public void run() {
            // Finishing download while tracking? Just ignore it:
            // this is already ad time!
            if (_state != State.Start && _state != State.Tracking 
                && _state != State.Launch)
                setState(State.Launch);
        } });
    }

    // If the download finished with error, go back to "Start" without going
    // into launch.
    public void eventFinishDownloadWithError(JSONObject params) {
        _currentCampaign = null;
        getActivity().runOnUiThread(new
        Runnable() { public void run() {
            // Same guard as a successful finish, but the target is Start, skipping Launch.
            if (_state != State.Start && _state != State.Tracking
                    && _state != State.Launch)
                setState(State.Start);
        } });
    }

    /**
     * Any other state, including Searching, is left as it is.
     */
    public void eventScanShown(JSONObject params) {
        getActivity().runOnUiThread(new
        Runnable() { public void run() {
        // Searching while in Start, NotFound or NetError?
        if (_state == State.Start || _state == State.NotFound ||
                _state == State.NetError)
            // Return to a searching state.
            setState(State.Searching);
        } });
    }

    public void eventDisambiguateCampaigns(JSONObject params) {
        getActivity().runOnUiThread(new
        Runnable() { public void run() {
            // Retrieve from the parameters the JSON array.
            try {
                // A missing "choices" key is logged, and the state and the previous array stay
                // unchanged.
                _campaignsToDisambiguate = params.getJSONArray("choices");
                // Don't hide the plugin if the user is tracking or being waited for.
                if (_state != State.Tracking && _state != State.WaitForUser)
                    setState(State.Disambiguation);
            }
        catch (JSONException e) {
            e.printStackTrace();
        }
        } });
    }
}
