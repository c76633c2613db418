/*
 * Full-screen activity that shows a frame-based surface view with switchable x-ray layers and a
 * help page, driven by the static params object that ActivityStarter fills before launch. onCreate
 * starts a background thread that reads a JSON data file from assets, localizes toggle names and
 * help sections, and collects frame numbers. It then posts a UI-thread task that sizes the toolbar
 * and footer, builds the help rows, configures XRaySurfaceView, and wires four toggles plus the
 * home and help buttons. Leaving through home or back stores a result in
 * ActivityStarter.intentResult and notifies its waiting thread, so ActivityStarter.currentThread
 * must already be set.
 */
package com.draderen.ccmalfaandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norrelin.pgplugins.LocalizedMessage;
import com.norrelin.utils.XRayButton;
import com.norrelin.utils.XRaySurfaceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XRay extends Activity {

	/**
	 * Set by MainActivity.init; used here for the layout inflater, the help-part parent lookup and
	 * posting work to the UI thread.
	 */
	public static CordovaActivity mGap = null;
	/**
	 * Launch arguments: asset flag, root path, data file, title, frames, toolbar, footer, home,
	 * help, font, mask, sensitivity and start frame.
	 */
	public static JSONObject params = null;

	private XRaySurfaceView surfaceView;
	/**
	 * True while the help page is shown; the back key then returns to the surface view instead of
	 * closing the activity.
	 */
	private boolean helpPage = false;
	/**
	 * Footer toggle buttons. Their count also sets how many xrayTypes entries are read, so the
	 * data must hold at least four.
	 */
	private int[] toggleIDs = new int[] {
			R.id.toggle0,
			R.id.toggle1,
			R.id.toggle2,
			R.id.toggle3
	};


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// requestFeature must come before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xray);
		// File reading and JSON parsing run off the UI thread; all view work is posted back to the
		// UI thread at the end.
		Runnable internalThread = new Runnable() {
			public void run() {
				try {

					boolean assets = params.getBoolean("assets");
					String root = params.getString("root");
					String dataURL = params.getString("data");
					InputStream dataStream = null;
					// The data path is www/ + root + data under assets, e.g. root "cars/a/" and
					// data "x.json" read www/cars/a/x.json.
					if(assets) dataStream = getAssets().open("www/" + root + dataURL);
					InputStreamReader isReader = new InputStreamReader(dataStream);
					BufferedReader reader = new BufferedReader(isReader);
					String jsonText = "";
					String textLine;
					// readLine drops line breaks, so lines are joined directly; JSON parsing does
					// not need them.
					while((textLine = reader.readLine()) != null) {
						jsonText = jsonText + textLine;
					}
					isReader.close();
					JSONObject data = new JSONObject(jsonText);
					JSONArray togglesArray = data.getJSONArray("xrayTypes");
					for(int i = 0; i < toggleIDs.length; i++) {
						JSONObject toggleObject = togglesArray.getJSONObject(i);
						// Each name is replaced in place with its localized text, which is later
						// shown upper-cased on its toggle.
						toggleObject.put("Name", LocalizedMessage.localizedMessage(toggleObject.getString("Name")));
					}
					final String carName = params.getString("title").trim();
					final JSONArray sectionsArray = data.getJSONObject("helpData").getJSONArray("sections");
					for(int i = 0; i < sectionsArray.length(); i++) {
						JSONObject sectionObject = sectionsArray.getJSONObject(i);
						// {0} in each localized title and text becomes the trimmed title, e.g.
						// "Inside {0}" with title " Demo " gives "Inside Demo".
						sectionObject.put("title", LocalizedMessage.localizedMessage(sectionObject.getString("title")).replace("{0}", carName));
						sectionObject.put("text", LocalizedMessage.localizedMessage(sectionObject.getString("text")).replace("{0}", carName));
					}
					JSONArray framesArray = params.getJSONArray("frames");
					final int[] frames = new int[framesArray.length()];
					for(int i = 0; i < frames.length; i++) {
						frames[i] = framesArray.getInt(i);
					}

					// Runs on the UI thread. Any JSON, I/O or other exception only prints a
					// message, so the screen stays partly built from that point on.
					Runnable externalThread = new Runnable() {

						public void run() {
							try {
								//Calculating values and adding listeners
								LinearLayout toolbar = (LinearLayout) findViewById(R.id.toolbar);
								JSONObject toolbarObject = params.getJSONObject("toolbar");
								// Toolbar, footer, home icon and font files are read from www/
								// directly, while section images, toggle icons and the help icon
								// also add root.
								toolbar.setBackgroundDrawable(Drawable.createFromStream(getAssets().open("www/" + toolbarObject.getString("background")), null));
								final int toolbarHeight = toolbarObject.getInt("height");
								toolbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, toolbarHeight));
								LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
								final JSONObject footerObject = params.getJSONObject("footer");
								footer.setBackgroundDrawable(Drawable.createFromStream(getAssets().open("www/" + footerObject.getString("background")), null));
								final int footerHeight = footerObject.getInt("height");
								footer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
								Typeface font = Typeface.createFromAsset(getAssets(), "www/" + params.getString("font"));
								TextView title = (TextView) findViewById(R.id.title);
								title.setText(carName.toUpperCase());
								// Title text is 3/8 of the toolbar height in pixels, e.g. a height
								// of 80 gives 30 px.
								title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (toolbarHeight * 3) / 8);
								title.setTypeface(font);
								final XRayButton home = (XRayButton) findViewById(R.id.home);
								JSONObject homeObject = params.getJSONObject("home");
								// The home button and the frame spacer are both as wide as the
								// toolbar is tall.
								home.setWidth(toolbarHeight);
								FrameLayout frameSpace = (FrameLayout) findViewById(R.id.frameSpace);
								frameSpace.setMinimumWidth(toolbarHeight);
								Drawable homeBackground = Drawable.createFromStream(getAssets().open("www/" + homeObject.getString("background")), null);
								// The icon fills the middle half of a square the size of the
								// toolbar height, e.g. height 80 gives bounds 20,20 to 60,60.
								homeBackground.setBounds(toolbarHeight / 4, toolbarHeight / 4, (toolbarHeight * 3) / 4, (toolbarHeight * 3) / 4);
								home.setBackgroundDrawable(homeBackground);
								home.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The result must be set before notify, because the
										// waiting loop keeps waiting while the result is empty.
										ActivityStarter.intentResult = "GOHOME";
										synchronized(ActivityStarter.currentThread) {
											ActivityStarter.currentThread.notify();
										}
										finish();
									}
								});

								//Creating help view
								LayoutInflater inflater = ((LayoutInflater) mGap.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
								LinearLayout linearLayout = new LinearLayout(XRay.this);
								linearLayout.setOrientation(LinearLayout.VERTICAL);
								linearLayout.setBackgroundColor(Color.WHITE);
								for(int i = 0; i < sectionsArray.length(); i++) {
									JSONObject sectionObject = sectionsArray.getJSONObject(i);
									// Each help section becomes an inflated row with a header,
									// body text, and an image a quarter of the display width
									// square on the text's right side.
									View view = inflater.inflate(R.layout.helpart, (ViewGroup) mGap.findViewById(R.id.helpart));
									((TextView) view.findViewById(R.id.header)).setText(sectionObject.getString("title"));
									((TextView) view.findViewById(R.id.content)).setText(sectionObject.getString("text"));
									Drawable imageBackground = null;
									if(assets) imageBackground = Drawable.createFromStream(getAssets().open("www/" + root + sectionObject.getString("image")), null);
									int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
									imageBackground.setBounds(0, 0, displayWidth / 4, displayWidth / 4);
									((TextView) view.findViewById(R.id.content)).setCompoundDrawables(null, null, imageBackground, null);
									linearLayout.addView(view);
								}
								// Help rows sit in one white vertical column that scrolls. The
								// surface view is added first, so the switcher starts on it and
								// showNext reveals help.
								ScrollView scrollView = new ScrollView(XRay.this);
								scrollView.addView(linearLayout);
								surfaceView = new XRaySurfaceView(XRay.this);
								final ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
								viewSwitcher.addView(surfaceView);
								viewSwitcher.addView(scrollView);

								//Passing parameters to surface view
								JSONObject threeSixty = data.getJSONObject("threeSixty");
								surfaceView.setRoot(assets, root);
								// Frame numbers and the sensitivity from params complete the
								// surface view setup.
								surfaceView.set360(threeSixty.getString("dataOrigin"), threeSixty.getString("dataFormat"), threeSixty.getString("imgType"), threeSixty.getString("replaceString"), frames, params.getInt("sensitivity"));

								//Creating toggles' views
								final XRayButton[] toggles = new XRayButton[toggleIDs.length];
								final JSONObject[] togglesObject = new JSONObject[toggleIDs.length];
								// Toggle layout unit is the footer height plus 10. For example, a
								// footer of 60 gives 70, so buttons are 140 wide, icons span x
								// 43..96 and y 4..43, the text top padding is 39, and the text
								// size is 15.
								int padded = footerHeight + 10;
								for(int i = 0; i < toggleIDs.length; i++) {
									toggles[i] = (XRayButton) findViewById(toggleIDs[i]);
									togglesObject[i] = togglesArray.getJSONObject(i);
									toggles[i].setWidth(padded * 2);
									Drawable toggleBackground = null;
									if(assets) toggleBackground = Drawable.createFromStream(getAssets().open("www/" + root + togglesObject[i].getJSONObject("icon").getString("off")), null);
									toggleBackground.setBounds((padded * 5) / 8, (padded * 1) / 16, (padded * 11) / 8, (padded * 10) / 16);
									toggles[i].setBackgroundDrawable(toggleBackground);
									toggles[i].setText(togglesObject[i].getString("Name").toUpperCase());
									toggles[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (footerHeight * 2) / 8);
									toggles[i].setTypeface(font);
									toggles[i].setPadding(0, (padded * 9) / 16, 0, 0);
									// Each button stores its index so the shared click logic can
									// find its data entry.
									toggles[i].setToggle(i);
									toggles[i].setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											try {
												int toggle = ((XRayButton) v).getToggle();
												// Clicking the already active toggle does nothing.
												// Otherwise the surface view gets the new layer
												// value and mask, the previous button gets its off
												// icon, the clicked one gets its on icon, and then
												// current moves and the view redraws.
												if(XRayButton.current != toggle) {
													surfaceView.setXRay(togglesObject[toggle].getString("Value"), params.getString("mask"));
													Drawable toggleOff = null, toggleOn = null;
													if(assets) {
														toggleOff = Drawable.createFromStream(getAssets().open("www/" + root + togglesObject[XRayButton.current].getJSONObject("icon").getString("off")), null);
														toggleOn = Drawable.createFromStream(getAssets().open("www/" + root + togglesObject[toggle].getJSONObject("icon").getString("on")), null);
													}
													toggleOff.setBounds((padded * 5) / 8, (padded * 1) / 16, (padded * 11) / 8, (padded * 10) / 16);
													toggleOn.setBounds((padded * 5) / 8, (padded * 1) / 16, (padded * 11) / 8, (padded * 10) / 16);
													toggles[XRayButton.current].setBackgroundDrawable(toggleOff);
													toggles[toggle].setBackgroundDrawable(toggleOn);
													// current is static on XRayButton, so all buttons
													// share it; it is reset to 0 below each time the
													// screen is built.
													XRayButton.current = toggle;
													surfaceView.reDraw();
												}
											} catch (JSONException e) {
												System.out.println("XRay: onClick: JSONException");
											} catch (IOException e) {
												System.out.println("XRay: onClick: IOException");
											}catch(Exception e){
												System.out.println("XRay: onClick: Exception");
											}
										}
									});
								}

								//Creating help button
								final XRayButton help = (XRayButton) findViewById(R.id.help);
								JSONObject helpObject = params.getJSONObject("help");
								help.setWidth(footerHeight * 2);
								Drawable helpBackground = null;
								if(assets) helpBackground = Drawable.createFromStream(getAssets().open("www/" + root + helpObject.getString("background")), null);
								// The help icon uses the footer height instead of the padded unit,
								// e.g. footer 60 gives a width of 120 and an icon at x 37..82, y
								// 3..37.
								helpBackground.setBounds((footerHeight * 5) / 8, (footerHeight * 1) / 16, (footerHeight * 11) / 8, (footerHeight * 10) / 16);
								help.setBackgroundDrawable(helpBackground);
								help.setText(helpObject.getString("text").toUpperCase());
								help.setTextSize(TypedValue.COMPLEX_UNIT_PX, (footerHeight * 2) / 8);
								help.setTypeface(font);
								help.setPadding(0, (footerHeight * 9) / 16, 0, 0);
								help.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// Showing help hides the toggles and the help button; the
										// back key restores them.
										XRay.this.helpPage = true;
										viewSwitcher.showNext();
										for(int i = 0; i < toggleIDs.length; i++) {
											toggles[i].setVisibility(View.INVISIBLE);
										}
										help.setVisibility(View.INVISIBLE);
									}
								});
								// Starts with the first toggle active: it gets its on icon, its
								// layer value and the mask go to the surface view, and then the
								// start frame is set.
								XRayButton.current = 0;
								Drawable toggleBackground = null;
								if(assets) toggleBackground = Drawable.createFromStream(getAssets().open("www/" + root + togglesObject[XRayButton.current].getJSONObject("icon").getString("on")), null);
								toggleBackground.setBounds((padded * 5) / 8, (padded * 1) / 16, (padded * 11) / 8, (padded * 10) / 16);
								toggles[XRayButton.current].setBackgroundDrawable(toggleBackground);

								surfaceView.setXRay(togglesObject[XRayButton.current].getString("Value"), params.getString("mask"));
								surfaceView.setFrame(params.getInt("start"));
							} catch (JSONException e) {
								System.out.println("XRay: JSONException");
							} catch (IOException e) {
								System.out.println("XRay: IOException");
							}catch(Exception e){
								System.out.println("XRay: Exception");
							}
						}
					};
					mGap.runOnUiThread(externalThread);
				} catch(JSONException e) {
					System.out.println("XRay: JSONException");
				} catch(IOException e) {
					System.out.println("XRay: IOException");
				}
			}
		};
		new Thread(internalThread).start();
	}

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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the help page, back returns to the surface view and restores the buttons; otherwise
		// it reports "NOP" to ActivityStarter and closes. Either way the key is consumed.
		if((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(helpPage) {
				helpPage = false;
				((ViewSwitcher) findViewById(R.id.viewSwitcher)).showPrevious();
				for(int i = 0; i < toggleIDs.length; i++) {
					findViewById(toggleIDs[i]).setVisibility(View.VISIBLE);
				}
				findViewById(R.id.help).setVisibility(View.VISIBLE);
				surfaceView.reDraw();
			}else{
				ActivityStarter.intentResult = "NOP";
				synchronized(ActivityStarter.currentThread) {
					ActivityStarter.currentThread.notify();
				}
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
