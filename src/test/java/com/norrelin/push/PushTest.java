/*
 * Robolectric tests for push that start the app through AppRun and check the JavaScript it sends
 * to the page. The device token must reach SCore.fn.initNotifications both when the page finishes
 * loading and when RegistrationIntentService runs. A GCM message must post a notification and also
 * be forwarded to SCore.app.incomingNotification. The expected token comes from token(), which
 * must run off the main thread. offMain therefore runs a Callable on a new thread and blocks until
 * it returns.
 */
package com.norrelin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.draderen.ccmalfaandroid.AppRun;
import com.draderen.ccmalfaandroid.MainActivity;
import com.draderen.ccmalfaandroid.R;
import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CordovaActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: the registration token and the messages reach the page; a message shows a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private CordovaActivity a;
	/** JavaScript sent while the page loaded, up to the push init the page-finished hook sends. */
	private String started;

	@Before
	public void start() throws Exception {
		// Each test gets a freshly started activity, and started keeps the JavaScript read right
		// after start.
		a = AppRun.start();
		started = AppRun.sent(a);
	}

	@Test
	public void pageFinishedSendsTheTokenToThePage() throws Exception {
		// The expected call embeds the token fetched now, so this holds only if InstanceID gives
		// the same token at load time and here.
		assertTrue(started, started.contains("SCore.fn.initNotifications({ deviceToken: \"" + token() + "\", urban_app_key: \"alfa_android\" })"));
	}

	@Test
	public void registrationSendsTheTokenToThePage() throws Exception {
		// Starting the app must have queued a RegistrationIntentService start; the intent is taken
		// from that queue, and its component is checked before it is reused.
		final Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		// The service is only built and created here; its work runs below through a direct
		// onHandleIntent call.
		final RegistrationIntentService service = Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get();
		// an IntentService handles its intents on a worker thread
		offMain(new Callable<Void>() {
			public Void call() {
				service.onHandleIntent(registration);
				return null;
			}
		});
		// Lets work posted to the main looper run, so the JavaScript has reached the page before
		// it is read.
		AppRun.idle();
		String js = AppRun.sent(a);
		assertTrue(js, js.contains("SCore.fn.initNotifications({ deviceToken: \"" + token() + "\", urban_app_key: \"alfa_android\" })"));
	}

	@Test
	public void messageShowsANotificationAndReachesThePage() throws Exception {
		Intent push = new Intent(a, MyGcmListenerService.class).putExtra("message", "Service \"due\"");
		Robolectric.buildIntentService(MyGcmListenerService.class, push).create().get().onHandleIntent(push);
		AppRun.idle();
		NotificationManager manager = a.getSystemService(NotificationManager.class);
		// get(0) assumes at least one notification was posted; with none, it throws instead of
		// failing an assertion.
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(a.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Service \"due\"", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's tap intent must open MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		String js = AppRun.sent(a);
		assertTrue(js, js.contains("javascript:SCore.app.incomingNotification({ aps: { alert: \"Service \\\"due\\\"\" } });"));
	}

	/** The install's token; InstanceID gives it off the main thread only. */
	private String token() throws Exception {
		return offMain(new Callable<String>() {
			public String call() throws Exception {
				return InstanceID.getInstance(a).getToken(a.getString(R.string.gcm_defaultSenderId), "GCM", null);
			}
		});
	}

	/**
	 * FutureTask.get blocks until call returns and rethrows any exception from call wrapped in an
	 * ExecutionException.
	 */
	private static <T> T offMain(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		new Thread(task).start();
		return task.get();
	}
}
