/*
 * Drives the ActivityStarter plugin's XRay action through AppRun the way the page would, answers
 * the six localized texts the opened screen asks for, then inspects that screen and its callbacks.
 * The xRay helper must run first in each test, since it returns only after the screen is built and
 * the looper is idle. The tests then click, drag or press back on that activity and read what the
 * plugin sends to the callback id passed in.
 */
package com.norrelin.pgplugins;

import static com.draderen.ccmalfaandroid.AppRun.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.draderen.ccmalfaandroid.AppRun;
import com.draderen.ccmalfaandroid.R;
import com.norrelin.utils.XRayButton;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ActivityStarter "XRay": the x-ray screen over the car of assets/www/xray, until home or back. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStarterTest {
	/**
	 * Screen options passed as the single argument; the spaces around the title let the tests show
	 * that it is trimmed before display.
	 */
	static final String CAR = "{\"assets\":true,\"root\":\"xray/\",\"data\":\"data.json\",\"title\":\" Giulia \",\"frames\":[1,2],\"start\":0,\"sensitivity\":1,"
			+ "\"mask\":\"mask.png\",\"font\":\"xray/font.ttf\",\"toolbar\":{\"background\":\"xray/bar.png\",\"height\":80},\"footer\":{\"background\":\"xray/bar.png\",\"height\":60},"
			+ "\"home\":{\"background\":\"xray/home.png\"},\"help\":{\"background\":\"help.png\",\"text\":\"Help\"}}";
	/**
	 * Captures the key from each request the screen sends to the page, for example xray.wiring out
	 * of localizedMessage("xray.wiring".
	 */
	static final Pattern ASKED = Pattern.compile("localizedMessage\\(\"([^\"]+)\"");

	/** Opens the screen as the page does, answering the texts it asks for with the key and " {0}". */
	private Activity xRay(CordovaActivity a, String callbackId) throws Exception {
		AppRun.exec(a, "ActivityStarter", "XRay", callbackId, "[" + CAR + "]");
		Thread.sleep(200);
		Activity x = AppRun.opened();
		// The first request may arrive after the screen opens, so the page output is awaited for
		// up to 250 ms.
		String asked = AppRun.until(a, "localizedMessage(", 250);
		for (int i = 0; i < 6; i++) {
			Matcher key = ASKED.matcher(asked);
			assertTrue(asked, key.find());
			// Each answer is the key plus " {0}", so assertions can tell a filled placeholder from
			// a raw one; the JS returned by this call may already hold the next request.
			asked = call(a, "LocalizedMessage", "", "[\"" + key.group(1) + " {0}\"]");
			// Waits again only when the answer did not carry the next request, and never after the
			// sixth answer, since no seventh request follows.
			if (i < 5 && !asked.contains("localizedMessage("))
				asked += AppRun.until(a, "localizedMessage(", 250);
		}
		Thread.sleep(100);
		AppRun.idle();
		return x;
	}

	@Test
	public void xRayShowsTheCarAndReturnsHome() throws Exception {
		CordovaActivity a = AppRun.start();
		Activity x = xRay(a, "xray1");
		String screen = AppRun.describe(x);
		// The title comes back trimmed and upper-cased; the help header shows {0} filled with the
		// title, while the wiring toggle is upper-cased with its placeholder left as is.
		assertTrue(screen, screen.contains("#title \"GIULIA\""));
		assertTrue(screen.contains("#toggle3 \"XRAY.WIRING {0}\""));
		assertTrue(screen.contains("#header \"xray.help.title Giulia\""));
		assertEquals(0, XRayButton.current);
		// Clicking toggle2 makes the static XRayButton.current follow it, from 0 to 2.
		x.findViewById(R.id.toggle2).performClick();
		assertEquals(2, XRayButton.current);
		// a drag over the car of half its width steps one frame back
		View car = ((ViewSwitcher) x.findViewById(R.id.viewSwitcher)).getChildAt(0);
		int half = car.getWidth() / 2;
		car.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		car.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1 + half, 1, 0));
		car.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1 + half, 1, 0));
		// The frame is read from the car view's private _frame field through reflection.
		Field frame = car.getClass().getDeclaredField("_frame");
		frame.setAccessible(true);
		// A zero width would mean the view was never laid out, and then the drag above moved
		// nothing.
		assertTrue(half > 0);
		assertEquals(1, frame.get(car));
		x.findViewById(R.id.home).performClick();
		// The home button ends the screen with one non-kept success carrying GOHOME, in Cordova's
		// callbackFromNative order of id, success, status, arguments and keep-callback.
		assertTrue(AppRun.until(a, "'xray1'", 250).contains("'xray1',true,1,[\"GOHOME\"],false"));
		assertTrue(x.isFinishing());
	}

	@Test
	public void backLeavesTheHelpPageThenTheScreen() throws Exception {
		CordovaActivity a = AppRun.start();
		Activity x = xRay(a, "xray1");
		x.findViewById(R.id.help).performClick();
		// Opening help hides the toggles, checked here through toggle0.
		assertEquals(View.INVISIBLE, x.findViewById(R.id.toggle0).getVisibility());
		x.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, x.findViewById(R.id.toggle0).getVisibility());
		// The first back only leaves the help page, so nothing is sent to the callback yet.
		assertTrue(AppRun.until(a, "'xray1'", 250).isEmpty());
		x.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(AppRun.until(a, "'xray1'", 250).contains("'xray1',true,1,[\"NOP\"],false"));
		// Without options XRay fails with Cordova's JSON-error status 8, and an unknown action
		// such as Map gets invalid-action status 7.
		assertTrue(call(a, "ActivityStarter", "XRay", "[]").contains(",false,8,"));
		assertTrue(call(a, "ActivityStarter", "Map", "[]").contains(",false,7,"));
	}
}
