/*
 * Builds a full-screen black gallery from a JSON "options" string passed as an intent extra. Each
 * path in "images" becomes an image view stacked in a snapping scroll view. An optional
 * "buttons.close" spec adds an image button that finishes the activity. The layout and view ids
 * are looked up by name at runtime, so the host package has to define gallery_layout,
 * gallery_relative_layout and gallery_close. createButton places the button from the spec, and
 * parseDp scales its pixel strings by screen density.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norrelin.utils.FixedAspectRatioImageView;
import com.norrelin.utils.SnappingScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerticalGalleryActivity extends Activity {

	private int galleryCloseId;
	private int galleryRelativeLayoutId;
	private int galleryLayoutId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getIdentifier resolves resources by name in the application's package and returns 0 when
		// no resource matches.
		galleryLayoutId = this.getResources().getIdentifier("gallery_layout", "layout", this.getApplication().getPackageName());
		galleryRelativeLayoutId = this.getResources().getIdentifier("gallery_relative_layout", "id", this.getApplication().getPackageName());
		galleryCloseId = this.getResources().getIdentifier("gallery_close", "id", this.getApplication().getPackageName());
				
		// requestFeature has to run before setContentView, because Android rejects window features
		// requested after content is set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(galleryLayoutId);

		RelativeLayout baseLayout = (RelativeLayout)this.findViewById(galleryRelativeLayoutId);
		
		// The scroll view fills the base layout and is added before any button, so buttons added
		// later are drawn above it.
		SnappingScrollView snap = new SnappingScrollView(baseLayout.getContext());
		baseLayout.setBackgroundColor(Color.BLACK);
		baseLayout.addView(snap, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// If the extra is not valid JSON, options stays null and the screen shows only the empty
		// black scroll view, with no close button.
		JSONObject options = null;
		try {
			options = new JSONObject(getIntent().getExtras().getString("options"));
		} catch (JSONException e) {
			System.out.println("VerticalGalleryActivity: onCreate: JSONException: " + e);
		}

		if(options != null) {
			JSONArray images = options.optJSONArray("images");
			JSONObject buttons = options.optJSONObject("buttons");

			if(images != null) {

				// n is read once, so the loop visits each array index exactly once.
				for(int i=0, n=images.length(); i<n; i++) {
					FixedAspectRatioImageView v = new FixedAspectRatioImageView(snap.getContext());

					// Drawable.createFromPath returns null for a path it cannot decode, which
					// leaves that view without an image.
					v.setImageDrawable( Drawable.createFromPath(images.optString(i)) );

					snap.addUserView(v, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}

			}

			if(buttons != null) {
				
				JSONObject close = buttons.optJSONObject("close");

				if(close != null) {

					// The listener only finishes the activity. The fixed id lets the layout or
					// other code find the button by galleryCloseId.
					createButton(baseLayout, close, new OnClickListener() {
						public void onClick(View v) {
							VerticalGalleryActivity.this.finish();
						}
					}, galleryCloseId);

				}
			}
		}
	}

	/**
	 * These lifecycle overrides only call super and add no behaviour.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	
	
	/**
	 * Horizontally, "left" wins over "right", and "right" pins the button to the parent's right
	 * edge. Vertically, "top" and "bottom" work the same way. With neither key, the button sits at
	 * the top-left corner. For example, {"width":"44px","height":"44px","right":"10px"} at
	 * densityDpi 320 gives an 88x88 button, 20 from the right edge. A missing width or height
	 * makes optString return "", and parseDp then throws.
	 */
	private void createButton(RelativeLayout baseLayout, JSONObject spec, OnClickListener listener, int id) {

		ImageButton button = new ImageButton(baseLayout.getContext());

		// Setting the image as the background stretches it to the button's width and height.
		button.setBackgroundDrawable( Drawable.createFromPath(spec.optString("img")) );

		button.setId(id);
		button.setOnClickListener(listener);

		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
							parseDp(spec.optString("width")),
							parseDp(spec.optString("height")));

		if(spec.has("left")) {
			lay.leftMargin = parseDp(spec.optString("left"));
		} else if (spec.has("right")) {
			lay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lay.rightMargin = parseDp(spec.optString("right"));
		}

		if(spec.has("top")) {
			lay.topMargin = parseDp(spec.optString("top"));
		} else if (spec.has("bottom")) {
			lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lay.bottomMargin = parseDp(spec.optString("bottom"));
		}

		baseLayout.addView(button, lay);

	}

	/**
	 * Strips "px" and scales by densityDpi/160 in integer math, for example "44px" at densityDpi 320
	 * gives 44*320/160 = 88. Any non-integer text throws NumberFormatException.
	 */
	private int parseDp(String string) {
		// Integer division truncates. For example, "15px" at densityDpi 240 gives 3600/160 = 22.
		return (Integer.parseInt(string.replaceAll("px", ""), 10) * this.getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
	}
}
