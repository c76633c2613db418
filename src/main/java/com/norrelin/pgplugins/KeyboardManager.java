/*
 * Shows or hides the soft keyboard for the app's WebView. Where the device's DEVICE, MODEL or
 * PRODUCT string contains a fixed model code, it also shows a blocking text-input dialog and
 * returns the entered text to JavaScript. For "inputBox", the calling thread posts the dialog to
 * the UI thread and then waits on its own Thread object until a button press or a JSON failure
 * sets done and notifies it. While a dialog is open, the usingInputBox flag makes further inputBox
 * requests fall through to INVALID_ACTION.
 */
package com.norrelin.pgplugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.draderen.aliases.R;
import com.phonegap.plugins.LegacyPlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardManager extends LegacyPlugin {
    /**
     * These static references are assigned outside this class and are used without null checks, so
     * they must be set before execute runs.
     */
    public static WebView mAppView = null;
    public static CordovaActivity mGap = null;
    /**
     * Set on the UI thread when the dialog is built, and cleared by either button or by a JSON
     * failure.
     */
    private boolean usingInputBox = false;

    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;

        if (action.equals("show")) {
            // The keyboard is requested twice, first with the SHOW_IMPLICIT flag and then with no
            // flags.
            InputMethodManager mgr = (InputMethodManager)mGap.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(mAppView, InputMethodManager.SHOW_IMPLICIT);

            InputMethodManager mgr2 = (InputMethodManager)mGap.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr2.showSoftInput(mAppView, 0);


            result = new PluginResult(Status.OK);
        }
        else if (action.equals("hide")) {
            InputMethodManager mgr = (InputMethodManager)mGap.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mAppView.getWindowToken(), 0);
            result = new PluginResult(Status.OK);
        }
        else if (action.equals("inputBox") && !usingInputBox) {

            // A device whose DEVICE, MODEL and PRODUCT all lack the code gets INVALID_ACTION, so
            // only matching devices reach the dialog path.
            if(!Build.DEVICE.contains("GT-N7000") && !Build.MODEL.contains("GT-N7000") && !Build.PRODUCT.contains("GT-N7000")){
                result = new PluginResult(PluginResult.Status.INVALID_ACTION);
            }
            else{
                // The caller's Thread object is the monitor for the wait/notify handshake with the
                // UI thread.
                final Thread currentThread = Thread.currentThread();
                // Shows the dialog on the UI thread; the calling thread waits until a button is pressed
                class InputBoxRunnable implements Runnable
                {
                    /**
                     * Starts as the preset text from the arguments and is replaced only by the
                     * positive button. Cancelling therefore returns the preset text unchanged.
                     */
                    public String text = "";
                    /**
                     * done ends the caller's wait loop, and failed tells a JSON error apart from a
                     * button press. Both are written while holding the currentThread lock, so the
                     * waiter sees them once wait returns.
                     */
                    public boolean done = false, failed = false;
                    private JSONArray params;
                    public InputBoxRunnable(JSONArray p){
                        params = p;
                    }

                    public void run()
                    {
                        try {
                            usingInputBox = true;

                            // The required keys are text, title, singleLine, hint, maxLength, yes
                            // and no. Any missing or mistyped key jumps to the catch, which ends
                            // the wait with failed set.
                            JSONObject object = params.getJSONObject(0);
                            text = object.getString("text");

                            AlertDialog.Builder builder = new AlertDialog.Builder(mGap);

                            builder.setCancelable(false);
                            builder.setTitle(object.getString("title"));
                            LayoutInflater inflater = (LayoutInflater)mGap.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            View layout = inflater.inflate(R.layout.inputbox, (ViewGroup)mGap.findViewById(R.id.inputbox));
                            final EditText editText = (EditText) layout.findViewById(R.id.editText);
                            editText.setSingleLine(object.getBoolean("singleLine"));
                            editText.setHint(object.getString("hint"));
                            editText.setText(text);
                            // maxLength arrives as a string. An empty string means no limit, while
                            // "20" installs a filter that caps input at 20 characters.
                            String jsonMaxLen = object.getString("maxLength");
                            if(!jsonMaxLen.equals("")){
                                int maxLength = Integer.parseInt(jsonMaxLen);
                                InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength);
                                editText.setFilters(new InputFilter[] { maxLengthFilter });
                            }
                            builder.setView(layout);
                            builder.setPositiveButton(object.getString("yes"), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    usingInputBox = false;
                                    dialog.dismiss();
                                    // The edited text is stored before notify, so the waiting
                                    // thread reads the final value.
                                    text = editText.getText().toString();
                                    synchronized (currentThread) {
                                        done = true;
                                        currentThread.notify();
                                    }
                                }
                            });
                            builder.setNegativeButton(object.getString("no"), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    usingInputBox = false;
                                    dialog.dismiss();
                                    synchronized (currentThread) {
                                        done = true;
                                        currentThread.notify();
                                    }
                                }
                            });


                            AlertDialog alert = builder.create();
                            // Keeps the keyboard open as soon as the dialog appears.
                            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            alert.show();
                            // The custom view gets its parent only once show attaches it, so this
                            // step must follow alert.show().
                            FrameLayout parent = (FrameLayout)layout.getParent();
                            parent.setBackgroundColor(Color.WHITE);
                            // Puts the cursor after the preset text.
                            editText.setSelection(editText.length());
                        }
                        catch (JSONException e) {
                            System.out.println("InputBoxRunnable: run: JSONException");
                            usingInputBox = false;
                            synchronized (currentThread) {
                                // Sets both flags so the waiter stops and reports JSON_EXCEPTION
                                // instead of text.
                                failed = done = true;
                                currentThread.notify();
                            }
                        }
                    }
                }
                final InputBoxRunnable runnable = new InputBoxRunnable(args);
                // The dialog is built on the UI thread while this thread blocks below until a
                // button callback runs there.
                mGap.runOnUiThread(runnable);

                synchronized (currentThread) {
                    try {
                        // done is checked while holding the same lock, so a notify that comes
                        // before wait is not lost, and a spurious wakeup just loops.
                        while (!runnable.done)
                            currentThread.wait();
                    } catch (InterruptedException e) {
                        System.out.println("KeyboardManager: inputBox: InterruptedException");
                    }
                }

                // A JSON failure maps to JSON_EXCEPTION. Otherwise the current text is returned,
                // either the edited text or, after cancel, the preset text.
                result = runnable.failed ? new PluginResult(Status.JSON_EXCEPTION) : new PluginResult(Status.OK, runnable.text);
            }
        }
        else {
            System.out.println("KeyboardManager: Invalid action");
            result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }

        return result;
    }
}
