/*
 * Command-line entry that runs the Run test through JUnitCore, so the app starts in Robolectric
 * outside a test suite. main passes the calls file to Run through the calls system property,
 * because JUnit creates the test instance itself. Run prints the startup state, then replays the
 * file line by line through AppRun.call and AppRun.opened.
 */
package com.draderen.ccmalfaandroid;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;

import it.norrelin.ar_code.ARCodeApplication;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and prints what it did. Given a file of calls (a line each:
 * plugin, action, JSON arguments) it makes each call as the page would and prints the result, the
 * JavaScript sent back and any screen the call opened. See README, "Start".
 */
public class Start {

	public static void main(String[] args) {
		// An empty first argument counts as none: the property stays unset and Run only prints the
		// start.
		if (args.length > 0 && args[0].length() > 0)
			System.setProperty("calls", args[0]);
		Result r = JUnitCore.runClasses(Run.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		// Exits with 0 only when the test passed and 1 otherwise, so a script can check the
		// result.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			CordovaActivity main = AppRun.start();
			System.out.println("== Started " + main.getClass().getName() + ", page " + AppRun.launchUrl(main));
			System.out.println("== Plugins registered:");
			for (PluginEntry e : AppRun.appView(main).getPluginManager().getPluginEntries())
				System.out.println("   " + e.service + " = " + e.pluginClass);
			System.out.println("== JavaScript sent to the page:\n" + AppRun.sent(main));
			ARCodeApplication app = (ARCodeApplication) main.getApplication();
			System.out.println("== ARCodeApplication holds: SeacARPlugin " + app.getARPlugin() + ", SeacARInterface " + app.getARI()
					+ ", NativeInformer " + app.getNativeInformer() + ", Notification " + app.getNotification() + ", Connect " + app.getFacebook()
					+ ", ChildBrowser " + app.getChildBrowser() + ", FGANotification " + app.getFGANotification());
			String calls = System.getProperty("calls");
			if (calls == null)
				return;
			for (String line : Files.readAllLines(Paths.get(calls))) {
				// Splits into at most three parts, so a JSON argument containing spaces stays
				// whole. Blank lines split into one part and are skipped along with # lines. A
				// missing third part becomes [].
				String[] call = line.trim().split("\\s+", 3);
				if (call.length < 2 || call[0].startsWith("#"))
					continue;
				System.out.println("== Call " + line + "\n" + AppRun.call(main, call[0], call[1], call.length > 2 ? call[2] : "[]"));
				// Loops until opened returns null, so every screen a call started is built and
				// printed, together with the JavaScript sent meanwhile.
				for (Activity opened; (opened = AppRun.opened()) != null; )
					System.out.println("== Opened " + AppRun.describe(opened) + AppRun.sent(main));
			}
		}
	}
}
