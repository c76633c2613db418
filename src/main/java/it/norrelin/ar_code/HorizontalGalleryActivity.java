/*
 * A full-screen image pager built from the JSON string in the "options" intent extra. onCreate
 * looks up layout and view ids by name, adds a ViewPager filling the RelativeLayout, and fills a
 * GalleryAdapter with the "images" paths. It then adds image buttons described under "buttons".
 * Close always finishes the activity. Next and prev exist only for more than one image with
 * "showButtons" true, and a page-change listener hides prev on the first page and next on the
 * last. createButton places each button using pixel strings scaled by parseDp.
 */
package it.norrelin.ar_code;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalGalleryActivity extends Activity {

    private int galleryLayoutId;
    private int galleryRelativeLayoutId;
    private int galleryCloseId;
    private int galleryNextId;
    private int galleryPrevId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        galleryLayoutId = getResources().getIdentifier("gallery_layout", "layout", getApplication().getPackageName());
        galleryRelativeLayoutId = getResources().getIdentifier("gallery_relative_layout", "id", getApplication().getPackageName());
        galleryCloseId = getResources().getIdentifier("gallery_close", "id", getApplication().getPackageName());
        galleryNextId = getResources().getIdentifier("gallery_next", "id", getApplication().getPackageName());
        galleryPrevId = getResources().getIdentifier("gallery_prev", "id", getApplication().getPackageName());

        // Must come before setContentView, or Android rejects the feature request.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(galleryLayoutId);

        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(galleryRelativeLayoutId);
        final ViewPager viewPager = new ViewPager(relativeLayout.getContext());
        relativeLayout.setBackgroundColor(Color.BLACK);
        relativeLayout.addView(viewPager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        JSONObject options = null;
        try {
            // Malformed JSON is only logged and leaves options null, so the screen stays black
            // with no pages or buttons.
            options = new JSONObject(getIntent().getExtras().getString("options"));
        } catch (JSONException e) {
            System.out.println("HorizontalGalleryActivity: onCreate: JSONException: " + e);
        }

        if (options != null) {

            JSONArray images = options.optJSONArray("images");
            JSONObject buttons = options.optJSONObject("buttons");

            // Stays 0 when there is no "images" array, which also suppresses the next and prev
            // buttons.
            int length = 0;

            if (images != null) {
                GalleryAdapter galleryAdapter = new GalleryAdapter();
                length = images.length();
                for (int i = 0; i < length; i++) {
                    galleryAdapter.addSource(images.optString(i));
                }
                viewPager.setAdapter(galleryAdapter);
            }

            if (buttons != null) {

                JSONObject close = buttons.optJSONObject("close");
                // The close button is added whenever it is described, regardless of the image
                // count or showButtons.
                if (close != null) {
                    createButton(relativeLayout,close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {finish();
                        }
                    }, galleryCloseId);
                }

                // For example, with 3 images and showButtons true, next and prev are created, and
                // prev starts hidden.
                if (length > 1 && options.optBoolean("showButtons")) {

                    JSONObject next = buttons.optJSONObject("next");
                    if (next != null) {
                        createButton(relativeLayout,next, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ViewPager keeps the index within range, so extra taps at either
                                // end do nothing.
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                            }
                        }, galleryNextId);
                    }

                    JSONObject prev = buttons.optJSONObject("prev");
                    if (prev != null) {
                        createButton(relativeLayout,prev, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                            }
                        }, galleryPrevId);
                        // The pager opens on page 0, and onPageSelected does not fire for that
                        // initial page, so prev is hidden here.
                        findViewById(galleryPrevId).setVisibility(View.GONE);
                    }

                    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // either button may be missing from the options
                            View nextButton = findViewById(galleryNextId);
                            View prevButton = findViewById(galleryPrevId);
                            // Both buttons are shown, then the one at the end is hidden. With 3
                            // pages, position 2 hides next and position 0 hides prev.
                            if (nextButton != null)
                                nextButton.setVisibility(View.VISIBLE);
                            if (prevButton != null)
                                prevButton.setVisibility(View.VISIBLE);
                            if (position == 0) {
                                if (prevButton != null)
                                    prevButton.setVisibility(View.GONE);
                            } else if (position == viewPager.getAdapter().getCount() - 1) {
                                if (nextButton != null)
                                    nextButton.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                }

            }

        }

    }

    /**
     * These lifecycle overrides only call through to the superclass.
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

    private void createButton(RelativeLayout relativeLayout, JSONObject button, View.OnClickListener onClickListener, int id) {
        ImageButton imageButton = new ImageButton(relativeLayout.getContext());
        // The image is a file path used as the background. The id lets findViewById locate the
        // button later.
        imageButton.setBackgroundDrawable(Drawable.createFromPath(button.optString("img")));
        imageButton.setId(id);
        imageButton.setOnClickListener(onClickListener);
        // width and height are required: a missing key gives "", which parseDp cannot parse.
        RelativeLayout.LayoutParams rlayoutParams = new RelativeLayout.LayoutParams(parseDp(button.optString("width")), parseDp(button.optString("height")));
        // left wins over right, and top over bottom. With neither key on an axis, the button sits
        // at the top or left edge with no margin.
        if (button.has("left")) {
            rlayoutParams.leftMargin = parseDp(button.optString("left"));
        } else if (button.has("right")) {
            rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlayoutParams.rightMargin = parseDp(button.optString("right"));
        }
        if (button.has("top")) {
            rlayoutParams.topMargin = parseDp(button.optString("top"));
        } else if (button.has("bottom")) {
            rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayoutParams.bottomMargin = parseDp(button.optString("bottom"));
        }

        relativeLayout.addView(imageButton, rlayoutParams);
    }

    private int parseDp(String s) {
        // Removes "px", parses a decimal integer and scales it by densityDpi over 160, multiplying
        // before the integer division. For example, "24px" at 480 dpi gives 24*480/160 = 72
        // pixels. A value such as "24.5px" throws NumberFormatException.
        return Integer.parseInt(s.replaceAll("px", ""), 10) * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

}
