/*
 * Calls, through AppRun, the plugins that answer without a server: assets, gzip, image scaling,
 * orientation, screen height, date picker, keyboard, localized texts, language loading,
 * notifications over the AR screen and the tweet input. Each test starts a fresh activity and
 * reads the answer from the callback JS, where ",true,1," is success and ",false,N," is a failure
 * with Cordova's status N: 6 for I/O, 7 for an unknown action, 8 for bad JSON and 9 for a generic
 * error. Some plugins answer later or through dialogs and activities, so those tests click the
 * shown views and then wait for the page output.
 */
package com.norrelin.pgplugins;

import static com.draderen.ccmalfaandroid.AppRun.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.draderen.ccmalfaandroid.AppRun;
import com.norrelin.utils.AppStoragePath;
import com.norrelin.utils.FGATwitterInput;

import it.norrelin.ar_code.ARCodeApplication;
import it.norrelin.ar_code.arplugin.TextManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The page's plugins that answer on their own, each called through MainActivity's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private CordovaActivity a;
	private File storage;

	@Before
	public void start() throws Exception {
		a = AppRun.start();
		// Same app-storage root that the plugins resolve their paths against.
		storage = new File(AppStoragePath.appStoragePath);
	}

	@Test
	public void assetDownloaderReadsThePageFiles() throws Exception {
		// Read from the project's assets folder relative to the working directory, the same file
		// the plugin serves.
		String json = new String(Files.readAllBytes(new File("assets/www/xray/data.json").toPath()), "UTF-8");
		// The whole file comes back as one JSON-quoted string.
		assertTrue(call(a, "AssetDownloader", "get", "[\"xray/data.json\"]").contains("[" + JSONObject.quote(json) + "]"));
		// A missing asset gives I/O status 6.
		assertTrue(call(a, "AssetDownloader", "get", "[\"none.json\"]").contains(",false,6,"));
	}

	@Test
	public void gzipInflateUnpacksAndDropsTheInput() throws Exception {
		File in = new File(storage, "plan.json.gz"), out = new File(storage, "plan.json");
		OutputStream gz = new GZIPOutputStream(new FileOutputStream(in));
		gz.write("{\"plan\":1}".getBytes());
		gz.close();
		// drop_input asks the plugin to delete the .gz once it is unpacked.
		String options = new JSONObject().put("filepath", in.getPath()).put("filepath_out", out.getPath()).put("drop_input", true).toString();
		assertTrue(call(a, "GzipInflate", "gzipInflate", "[" + options + "]").contains(",true,1,"));
		assertEquals("{\"plan\":1}", new String(Files.readAllBytes(out.toPath())));
		assertFalse(in.exists());
		// an output folder that isn't there: an error, and the input stays
		gz = new GZIPOutputStream(new FileOutputStream(in));
		gz.write("{\"plan\":2}".getBytes());
		gz.close();
		options = new JSONObject(options).put("filepath_out", new File(storage, "none/plan.json").getPath()).toString();
		// Writing into a missing folder fails with status 6, and as the next check shows, the
		// input is kept even though drop_input is set.
		assertTrue(call(a, "GzipInflate", "gzipInflate", "[" + options + "]").contains(",false,6,"));
		assertTrue(in.exists());
		// Without filepath_out the options are a JSON error.
		assertTrue(call(a, "GzipInflate", "gzipInflate", "[{\"filepath\":\"x\"}]").contains(",false,8,"));
		assertTrue(call(a, "GzipInflate", "inflate", "[]").contains(",false,7,"));
	}

	@Test
	public void imageFileScaleShrinksToTheMegapixels() throws Exception {
		File image = new File(storage, "photo.jpg");
		// A 2000 by 1000 image is 2 megapixels, four times the 0.5 asked for.
		ImageIO.write(new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", image);
		// The image is scaled in place, at the same path.
		String js = call(a, "ImageFileScale", "scale", "[{\"imagePath\":\"" + image + "\",\"maxResolution\":0.5}]");
		assertTrue(js.contains(",true,1,"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), bounds);
		// Each side is halved, since quartering the area gives 1000 by 500, which is exactly 0.5
		// megapixels.
		assertEquals(1000, bounds.outWidth);
		assertEquals(500, bounds.outHeight);
		// Missing options are reported by message, not only by a status.
		assertTrue(call(a, "ImageFileScale", "scale", "[]").contains("options required"));
	}

	@Test
	public void orientationAndScreenHeight() throws Exception {
		// An angle of 90 requests landscape.
		call(a, "Orientation", "update", "[90]");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertTrue(call(a, "Orientation", "readOrient", "[]").contains("{\"orient\":0}"));
		call(a, "ScreenHeightHolder", "set", "[640]");
		assertEquals(640, ScreenHeightHolder.screenHeight);
		assertTrue(call(a, "ScreenHeightHolder", "set", "[]").contains(",false,8,"));
	}

	@Test
	public void datePickerKeepsTheRangeAndReportsTheChoice() throws Exception {
		// The date is given as year, month and day, then two flags, and the dialog opens on these
		// values.
		call(a, "DatePicker", "show", "[2020, 5, 15, false, true]");
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// A date before the allowed range is chosen, yet the callback still reports 2020, 5, 15.
		dialog.updateDate(2019, 0, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String js = AppRun.until(a, "_dateSelected", 250);
		assertTrue(js, js.contains("_dateSelected([ 2020, 5, 15 ])"));
		// A short 10 ms wait shows that no cancel follows the OK.
		js += AppRun.until(a, "_cancelClicked", 10);
		assertFalse(js, js.contains("_cancelClicked"));
		// Cancel reports the cancel alone
		call(a, "DatePicker", "show", "[2020, 5, 15, false, true]");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		js = AppRun.until(a, "_cancelClicked", 250);
		assertTrue(js, js.contains("_cancelClicked") && !js.contains("_dateSelected"));
	}

	@Test
	public void keyboardShowsHidesAndAsksForTextOnTheNote() throws Exception {
		InputMethodManager keyboard = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		call(a, "KeyboardManager", "show", "[]");
		// The Robolectric input-method shadow records whether the soft keyboard is shown.
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		call(a, "KeyboardManager", "hide", "[]");
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		String box = "[{\"text\":\"Via\",\"title\":\"Address\",\"singleLine\":true,\"hint\":\"street\",\"maxLength\":\"40\",\"yes\":\"OK\",\"no\":\"Cancel\"}]";
		// inputBox is refused as an unknown action, status 7, until the device model is changed on
		// the next line.
		assertTrue(call(a, "KeyboardManager", "inputBox", box).contains(",false,7,"));
		// From here on, the reported model lets inputBox open its dialog.
		ShadowBuild.setModel("GT-N7000");
		AppRun.exec(a, "KeyboardManager", "inputBox", "box1", box);
		// The dialog is built on another thread, so the test waits and then runs the main looper
		// before looking for it.
		Thread.sleep(200);
		AppRun.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) dialog.findViewById(com.draderen.aliases.R.id.editText);
		// The box opens on the given text, and OK sends the edited text to box1.
		assertEquals("Via", text.getText().toString());
		text.setText("Via Roma 1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppRun.until(a, "'box1'", 250).contains("[\"Via Roma 1\"]"));
		// options without a hint: a JSON error, and the next box still opens
		assertTrue(call(a, "KeyboardManager", "inputBox", box.replace("\"hint\":\"street\",", "")).contains(",false,8,"));
		// The failed call left no dialog behind that would block this one.
		AppRun.exec(a, "KeyboardManager", "inputBox", "box2", box);
		Thread.sleep(200);
		AppRun.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel answers with the original text, not an empty one.
		assertTrue(AppRun.until(a, "'box2'", 250).contains("[\"Via\"]"));
	}

	@Test
	public void localizedMessageAsksThePageAndWaitsForIt() throws Exception {
		// An array, so the anonymous thread can hand back its result.
		final String[] text = new String[1];
		Thread asking = new Thread() {
			public void run() {
				// Blocks this thread until the page replies, so it can't run on the test thread
				// that sends the reply.
				text[0] = LocalizedMessage.localizedMessage("xray.engine");
			}
		};
		asking.start();
		// The request names the key and is routed back to the LocalizedMessage plugin.
		assertTrue(AppRun.until(a, "localizedMessage(\"xray.engine\", null, true)", 250).contains("'LocalizedMessage'"));
		// The empty action delivers the page's translation to the waiting call.
		call(a, "LocalizedMessage", "", "[\"Motore\"]");
		// The join is bounded, so a missing reply fails the assertion instead of hanging the test.
		asking.join(2000);
		assertEquals("Motore", text[0]);
		// a key the page has no text for: an empty translation ends the wait too
		asking = new Thread() {
			public void run() {
				text[0] = LocalizedMessage.localizedMessage("xray.body");
			}
		};
		// A daemon, so a call that never returns can't keep the test JVM running.
		asking.setDaemon(true);
		asking.start();
		assertTrue(AppRun.until(a, "localizedMessage(\"xray.body\", null, true)", 250).contains("'LocalizedMessage'"));
		call(a, "LocalizedMessage", "", "[\"\"]");
		asking.join(2000);
		assertEquals("", text[0]);
	}

	@Test
	public void nativeInformerLoadsThePageMessagesThenItsLanguage() throws Exception {
		// localization_ready makes the plugin ask the page for SCore.global.messages with a
		// numeric callback id, which is captured below.
		String asked = call(a, "NativeInformer", "informNative", "[{\"info\":\"localization_ready\"}]") + AppRun.until(a, "SCore.global.messages", 250);
		Matcher id = Pattern.compile("responseObject\\( SCore.global.messages, (\\d+) \\)").matcher(asked);
		assertTrue(asked, id.find());
		// The reply goes through DialoguePlugin.responseObject with the same id and carries one
		// message table per language.
		asked = call(a, "DialoguePlugin", "responseObject", "[{\"callbackId\":" + id.group(1) + ",\"object\":{\"en\":{\"OK.button\":\"OK\"},\"it-it\":{\"OK.button\":\"Va bene\"}}}]");
		// Loading the messages triggers a second request, for the preferred language, with its own
		// id.
		id = Pattern.compile("preferredLanguage\\(\\) \\}, (\\d+) \\)").matcher(asked + AppRun.until(a, "preferredLanguage()", 250));
		assertTrue(id.find());
		TextManager texts = ((ARCodeApplication) a.getApplication()).getTextManager();
		// Until the language is known, texts come from the en table.
		assertEquals("OK", texts.localizedMessage("OK.button"));
		// The reply it-IT selects the it-it table.
		call(a, "DialoguePlugin", "responseObject", "[{\"callbackId\":" + id.group(1) + ",\"object\":{\"result\":\"it-IT\"}}]");
		// The switch is applied on the main looper, which idle runs.
		AppRun.idle();
		assertEquals("Va bene", texts.localizedMessage("OK.button"));
	}

	@Test
	public void fgaNotificationAsksOverTheARScreen() throws Exception {
		// Opens the AR activity first, so the notification shows over it.
		call(a, "SeacARPlugin", "pushExternal", "[{\"moduleName\":\"jeepAR\",\"viewTitle\":\"Scan\",\"options\":{}}]");
		Activity ar = AppRun.opened();
		AppRun.exec(a, "FGANotification", "confirm", "fga1", "[{\"title\":\"Save\",\"message\":\"Keep the trip?\",\"buttons\":\"Yes,No\"}]");
		// The dialog activity starts asynchronously, and the wait lets it open.
		Thread.sleep(200);
		Activity ui = AppRun.opened();
		String screen = AppRun.describe(ui);
		assertTrue(screen, screen.contains("\"Keep the trip?\"") && screen.contains("#btn_two \"No\""));
		// btn_two has no constant here, so its id is looked up by name in the app's resources.
		ui.findViewById(ui.getResources().getIdentifier("btn_two", "id", ui.getPackageName())).performClick();
		// Robolectric doesn't deliver activity results by itself, so the dialog's result code and
		// intent are handed to the AR activity by hand.
		shadowOf(ar).receiveResult(ui.getIntent(), shadowOf(ui).getResultCode(), shadowOf(ui).getResultIntent());
		// The answer is the number of the chosen button, 2 for the second one.
		assertTrue(AppRun.until(a, "'fga1'", 250).contains("'fga1',true,1,[2],false"));
		// prompt without options fails with the generic error 9.
		assertTrue(call(a, "FGANotification", "prompt", "[]").contains(",false,9,"));
	}

	@Test
	public void twitterInputKeepsTheEditsOverPauseAndRecreate() throws Exception {
		// The text extra prefills the input.
		Intent prefilled = new Intent(a, FGATwitterInput.class).putExtra("FGATwitterInput.TEXT", "Hello");
		ActivityController<FGATwitterInput> input = Robolectric.buildActivity(FGATwitterInput.class, prefilled).setup();
		int id = a.getResources().getIdentifier("twt_text", "id", a.getPackageName());
		EditText text = (EditText) input.get().findViewById(id);
		assertEquals("Hello", text.getText().toString());
		text.setText("Hello AR");
		// The edit survives a pause and resume of the same view; after recreate, the new view's
		// text is compared.
		input.pause().resume();
		assertEquals("Hello AR", text.getText().toString());
		input.recreate();
		assertEquals("Hello AR", ((EditText) input.get().findViewById(id)).getText().toString());
	}
}
