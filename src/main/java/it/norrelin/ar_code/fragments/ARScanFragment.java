/*
 * Sits on the AR tracking fragment it extends, adds an overlay fragment into the
 * "central_fragment" container and reacts to callbacks from the AR plugin. Options and progress
 * from the plugin are passed on to the overlay, and named overlay events are dispatched to overlay
 * methods by reflection. Requests to show web pages, bundled HTML, raw HTML or videos each start
 * an activity for a result and pause AR. onActivityResult resumes AR only while the application's
 * current section is "scan". Sharing depends on the isTracking flag kept by AR events: while a
 * target is tracked, a screenshot is scheduled, and when it arrives it is saved as a JPEG and
 * attached to the kept share intent.
 */
package it.norrelin.ar_code.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.utils.AppStoragePath;

import it.norrelin.ar_code.ARCodeApplication;
import it.norrelin.ar_code.ARCodeSection;
import it.norrelin.ar_code.ARWebActivity;
import it.norrelin.ar_code.VideoPlayerActivity;
import it.norrelin.ar_code.arplugin.SeacARPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARScanFragment extends MyARFragment implements ARCodeSection {
	
	/**
	 * Created in onActivityCreated and null until then, which is why every method that forwards to
	 * it checks for null first.
	 */
	private ARScanOverlayFragment _ovFragment =null;
	/**
	 * Holds options the plugin may send before the overlay exists, so onActivityCreated can apply
	 * them when it creates the overlay.
	 */
	private JSONObject _options=null;
	private ARCodeApplication app;
	/**
	 * Set by AR_TRACKINGFOUND and cleared by AR_TRACKINGLOST in internalNotifyAREventWithData; it
	 * decides which path shareNow takes.
	 */
	private boolean isTracking;

	/**
	 * Resolves the container id by name at run time through getIdentifier, so the layout must
	 * define an id called central_fragment in the application's package. Options received earlier
	 * are set before the transaction commits, so the overlay starts with them.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (ARCodeApplication) this.getActivity().getApplication();
        
        FragmentTransaction t = this.getActivity().getSupportFragmentManager().beginTransaction();
		_ovFragment = new ARScanOverlayFragment();
		if (_options!=null) {
			_ovFragment.setOptions(_options);
		}
		t.add(getResources().getIdentifier("central_fragment","id", this.getActivity().getApplication().getPackageName()), _ovFragment);
		t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		t.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		t.commit();
    }

	@Override
	public void userWantsToShow() {
		app.getARI().deactivateCurrentTarget();
	}

	@Override
	public void arPluginInited(SeacARPlugin arPlugin) {
		
	}

	@Override
	public void arPluginHasNewFeaturedCampaign(SeacARPlugin arPlugin, JSONObject campaign) {
		
	}

	@Override
	public void arPluginSetOptions(SeacARPlugin arPlugin, JSONObject options) {
		_options = options;
		if (_ovFragment!=null) {
			_ovFragment.setOptions(_options);
		}
	}


	@Override
	public void arPluginShowProgress(SeacARPlugin arPlugin, double progress) {
		if (_ovFragment!=null) {
			System.out.println("PROGRESS is "+progress);
			_ovFragment.updateProgress(progress);
		}
	}

	@Override
	public void arPluginHideProgress(SeacARPlugin arPlugin) {
		
	}
	
	@Override
	public void arPluginShowURL(SeacARPlugin arPlugin, String url, boolean showFullscreen,
			boolean makeTransparent, boolean allowLandscape, boolean forceLandscape) {
		Uri uri = Uri.parse(url);
		List<String> segs = uri.getPathSegments();
		if (segs!=null && segs.size()>0) {
			String last = segs.get(segs.size()-1);
			// PDF documents are opened through the Google Docs viewer
			if (last.toLowerCase().endsWith(".pdf")) {
				try {
					// The whole URL is form-encoded, then +, %21, %27, %28, %29 and %7E are turned
					// back into %20, !, ', (, ) and ~. For example, "a b(1).pdf" becomes
					// a+b%281%29.pdf and then a%20b(1).pdf. If encoding fails, the original uri is
					// kept.
					uri = Uri.parse("http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// All three web callbacks use the same request code, so onActivityResult handles them
		// alike. AR stays paused until that result arrives.
		Intent sui = new Intent(getActivity().getApplicationContext(), ARWebActivity.class);
		sui.putExtra("ARWebActivity.ACTION", "OPENURL");
		sui.putExtra("ARWebActivity.URL", uri.toString());
		sui.putExtra("ARWebActivity.ALLOWLANDSCAPE", allowLandscape);
		sui.putExtra("ARWebActivity.FORCELANDSCAPE", forceLandscape);
		sui.putExtra("ARWebActivity.TRANSPARENT", makeTransparent);
		sui.putExtra("ARWebActivity.FULLSCREEN", showFullscreen);
		startActivityForResult(sui, 6662);
		pauseAR();
	}
	
	@Override
	public void arPluginShowBundleURL(SeacARPlugin arPlugin, String relativeUrl,
			boolean showFullscreen, String queryString, boolean makeTransparent,
			boolean allowLandscape, boolean forceLandscape) {
		String burl = relativeUrl;
		if (relativeUrl.charAt(0)!='/' && !relativeUrl.startsWith("file:///android_asset/www/")) {
			burl = "file:///android_asset/www/"+relativeUrl;
		}
		if (queryString!=null && queryString.length()>0) {
        	burl += "?"+queryString;
        }
		Intent sui = new Intent(getActivity().getApplicationContext(), ARWebActivity.class);
		sui.putExtra("ARWebActivity.ACTION", "OPENURL");
		sui.putExtra("ARWebActivity.URL", burl);
		sui.putExtra("ARWebActivity.FULLSCREEN", showFullscreen);
		sui.putExtra("ARWebActivity.TRANSPARENT", makeTransparent);
		sui.putExtra("ARWebActivity.NOSCALE", true);
		sui.putExtra("ARWebActivity.ALLOWLANDSCAPE", allowLandscape);
		sui.putExtra("ARWebActivity.FORCELANDSCAPE", forceLandscape);
		startActivityForResult(sui, 6662);
		pauseAR();
	}

	@Override
	public void arPluginShowHTML(SeacARPlugin arPlugin, String baseUrl, boolean showFullscreen,
			String htmlString, boolean makeTransparent, boolean noBouncing, boolean isYoutube, boolean allowLandscape, boolean forceLandscape) {
		Intent sui = new Intent(getActivity().getApplicationContext(), ARWebActivity.class);
		sui.putExtra("ARWebActivity.ACTION", "SHOWHTML");
		// An empty or null base URL leaves the URL extra out entirely rather than passing an empty
		// string.
		if (baseUrl!=null && baseUrl.length()>0) {
			sui.putExtra("ARWebActivity.URL", baseUrl);
		}
		sui.putExtra("ARWebActivity.FULLSCREEN", showFullscreen);
		sui.putExtra("ARWebActivity.TRANSPARENT", makeTransparent);
		sui.putExtra("ARWebActivity.HTML", htmlString);
		sui.putExtra("ARWebActivity.ALLOWLANDSCAPE", allowLandscape);
		sui.putExtra("ARWebActivity.FORCELANDSCAPE", forceLandscape);
		startActivityForResult(sui, 6662);
		pauseAR();
	}
	
	@Override
	public void arPluginSendEventToOverlay(SeacARPlugin arPlugin, String message,
			JSONObject args) {
		if (_ovFragment!=null) {
			// the event name is the name of an overlay method taking a JSONObject
			Method method = null;
			try {
				method = _ovFragment.getClass().getMethod(message, JSONObject.class);
			} catch (SecurityException e) {
				System.out.println("arPluginSendEventToOverlay EXCEPTION: security exception");
			} catch (NoSuchMethodException e) {
				System.out.println("arPluginSendEventToOverlay EXCEPTION: no such method "+message);
			}
			// A missing or inaccessible method is only logged, so unknown event names are ignored.
			if (method == null) {
				return;
			}
			// Failures while invoking are swallowed here, including exceptions thrown by the
			// overlay method itself.
			try {
				method.invoke(_ovFragment, args);
			}catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} 
		}
	}
	
	/**
	 * Stops a second video activity from starting. It is set in startVideoWithIntent and cleared
	 * in onActivityResult.
	 */
	private boolean showingVideo = false;

	@Override
	public void arPluginShowVideoPlayerURL(SeacARPlugin arPlugin, String videoUrl) {
		Intent vi = new Intent(getActivity().getApplicationContext(), VideoPlayerActivity.class);
		vi.putExtra("ARWebActivity.ACTION", "OPENURI");
		vi.putExtra("ARWebActivity.URL", videoUrl);
		startVideoWithIntent(vi);
	}
	
	@Override
	public void arPluginShowVideoPlayerPath(SeacARPlugin arPlugin, String videoPath) {
		File f = new File(videoPath);
		Uri uri = Uri.fromFile(f);
		Intent vi = new Intent(getActivity().getApplicationContext(), VideoPlayerActivity.class);
		vi.putExtra("ARWebActivity.ACTION", "OPENFILE");
		vi.putExtra("ARWebActivity.URL", uri.toString());
		startVideoWithIntent(vi);
	}
	
	/**
	 * A call made while a video is showing is only logged: no second activity starts and AR is not
	 * paused again.
	 */
	private void startVideoWithIntent(Intent vi) {
		if (showingVideo) {
			System.out.println("VIDEO already showing!");
		}else {
			showingVideo=true;			
			startActivityForResult(vi, 6661);
			pauseAR();
		}	
	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for both the video and the web request codes clear showingVideo; other request
		// codes are ignored here. AR resumes only if the current section is still "scan", so
		// switching sections while the activity was open leaves AR paused.
		if (requestCode==6661 || requestCode == 6662) {
			showingVideo=false;
            if (app.getCurrentSection().equals("scan")) {
                resumeAR();
            }
		}
	}

	/**
	 * Lays the view out at its layout-params width and height, so the view must have layout
	 * params. It then draws it into a fixed 480x640 ARGB bitmap, clipping anything beyond that
	 * size.
	 */
	public static Bitmap loadBitmapFromView(View v) {
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
		v.draw(c);
		return b;
	}

	public File saveBitmapToTmp(Bitmap b) {
		// Files go to the temp folder under the app storage path and are named shot-<current
		// millis>.jpg, written at JPEG quality 75. Write errors are only printed, and the File is
		// returned whether or not the write succeeded.
		File cacheDir = new File(AppStoragePath.appStoragePath + "temp/");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		String filename = "shot-" + System.currentTimeMillis() + ".jpg";
		File dest = new File(cacheDir, filename);
		try {
			FileOutputStream out = new FileOutputStream(dest);
			b.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dest;
	}


	@Override
	public void arPluginHasAccountInformation(SeacARPlugin arPlugin, JSONObject infos) {
		
	}


	@Override
	public void arPluginHasNewAvailableCountries(SeacARPlugin arPlugin,
			JSONArray countries) {
		
	}


	@Override
	public void arPluginHasNewAvailableCampaigns(SeacARPlugin arPlugin,
			JSONArray campaigns) {
		
	}


	@Override
	public void arPluginHasUpdatedCategories(SeacARPlugin arPlugin,
			JSONArray categories) {
		
	}


	@Override
	public void arPluginRegisteredUserCategories(SeacARPlugin arPlugin) {
		
	}


	@Override
	public void arPluginNetworkError(SeacARPlugin arPlugin, boolean showMessage) {
		
	}

	@Override
	public void arPluginSetBadgeForSection(SeacARPlugin arPlugin, int badgeNumber, String sectionName) {
		
	}

	@Override
	public void arPluginNotifyGPSAuthError(SeacARPlugin arPlugin) {
		
	}


	@Override
	public void arPluginNotifyDownloadStop(SeacARPlugin arPlugin, String campaignID) {
		
	}


	@Override
	public void arPluginShowHorizontalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
	}

    @Override
    public void arPluginShowVerticalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
    }

    @Override
    public void arPluginShowContinuousHorizontalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
    }

    @Override
    public void arPluginShowContinuousVerticalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
    }

    @Override
    public void arPluginShowInputBox(SeacARPlugin seacARPlugin, String message) {
    }

    @Override
    public void arPluginWantsToShare(SeacARPlugin seacARPlugin, JSONObject options) {
    }

	@Override
	public void shareNow(Intent intent, String activityType) {
		// While tracking, the intent and activity type are kept and a screenshot is scheduled on
		// the AR view; the share itself starts later, on AR_SCREENSHOTREADY. Otherwise text alone
		// is shared at once, looked up by a key built from the type: type mail gives
		// share.scan.message.mail.
		if (isTracking) {
			shareIntent = intent;
			shareActivityType = activityType;

            intent.setType("image/jpeg");
            getARView().scheduleOperationNameWithParams("makeScreenshot", null);
		}else {
			String text= app.getTextManager().localizedMessage("share.scan.message."+activityType);
			intent.putExtra(Intent.EXTRA_TEXT,text);
			this.getActivity().startActivity(intent);
		}
	}

	@Override
	public void shareNow(String msg) {
		// The message is passed as the msg parameter of the screenshot operation and shareIntent
		// is not set, so the resulting AR_SCREENSHOTREADY starts no share from this class. When
		// not tracking, nothing happens.
		if (isTracking) {
			try {
				JSONObject params = new JSONObject();
				params.put("msg", msg);
				getARView().scheduleOperationNameWithParams("makeScreenshot", params);
			}catch(JSONException ex) {
				System.out.println("ARScanFragment: shareNow: JSONException: "+ex);
			}
		}
	}

	/**
	 * Kept between shareNow and AR_SCREENSHOTREADY, and cleared once the share starts so a later
	 * screenshot does not reuse it.
	 */
	private Intent shareIntent;
	private String shareActivityType;

	/**
	 * isTracking changes only on these two events. A screenshot made for a kept intent is shared
	 * with it. Every other event type leaves it as it is.
	 */
	public void internalNotifyAREventWithData(AREventType tp, JSONObject data) {
		switch(tp) {
		case AR_TRACKINGLOST:
			isTracking=false;
			break;
		case AR_TRACKINGFOUND:
			isTracking=true;
			break;
		case AR_SCREENSHOTREADY:
			if (shareIntent!=null) {
				// The event data must carry w, h and a ByteBuffer under "buffer". optInt gives 0
				// for a missing size, which createBitmap rejects. The buffer must hold at least
				// w*h*4 bytes: 480x640 needs 1,228,800.
				Bitmap b = Bitmap.createBitmap(data.optInt("w"), data.optInt("h"), Bitmap.Config.ARGB_8888);
				b.copyPixelsFromBuffer((ByteBuffer) data.opt("buffer"));
				// The stream is the file URI from saveBitmapToTmp, and the text uses the same
				// localized key scheme as the non-tracking path.
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveBitmapToTmp(b)));
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getTextManager().localizedMessage("share.scan.message."+shareActivityType));
				this.getActivity().startActivity(shareIntent);
				shareIntent = null;
			}
			break;
		default:
			break;
		}
	}

	private AlertDialog myAlertDialog;

	@Override
	public boolean shouldShare() {
		return true;
	}

	@Override
	public void arPluginShowLoading(SeacARPlugin seacARPlugin, boolean show) {
	}

    @Override
    public void arPluginSaveImageToLibrary(SeacARPlugin seacARPlugin, String filepath) {

    }

    /**
     * Returns null until onActivityCreated has created the overlay.
     */
    public ARScanOverlayFragment get_ovFragment() {
        return _ovFragment;
    }
}
