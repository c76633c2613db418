/*
 * Shows a native date dialog from a JavaScript call and reports the outcome by running script in
 * the web view. execute reads the reference date and flags, builds listeners that call
 * window.plugins.datePicker._dateSelected or _cancelClicked, and then queues dialog creation on
 * the UI thread. The OK it returns means only that the dialog was scheduled; the chosen date
 * arrives later through the script call.
 */
package com.norrelin.pgplugins;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.phonegap.plugins.LegacyPlugin;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class DatePicker extends LegacyPlugin {

	@Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;

        try {
            int cyear, cmonth, cday;
            boolean allowOldDates, allowFutureDates;

            // Arguments by position are year, month, day, then whether earlier dates and later
            // dates are allowed; the same date is both the dialog's starting value and its limit.
            cyear = args.getInt(0);
            cmonth = args.getInt(1);
            cday = args.getInt(2);
            allowOldDates = args.getBoolean(3);
            allowFutureDates = args.getBoolean(4);

			final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					String code = "javascript:window.plugins.datePicker._dateSelected([ " + year + ", " + monthOfYear
							+ ", " + dayOfMonth + " ]);";
					System.out.println(code);
					// The month is passed exactly as the picker gives it, so it is zero-based.
					webView.loadUrl(code);
				}
			};

			final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					String code = "javascript:window.plugins.datePicker._cancelClicked();";
					System.out.println(code);
					webView.loadUrl(code);
				}
			};

			Runnable runnable = new Runnable() {
				public void run() {
					CustomDatePickerDialog datePickerDialog;
					datePickerDialog = new CustomDatePickerDialog(
							DatePicker.this,
							cordova.getActivity(), onDateSetListener,
							cyear, cmonth, cday,
							allowOldDates, cyear,
							cmonth, cday,
							allowFutureDates);
					datePickerDialog.setOnCancelListener(onCancelListener);
					datePickerDialog.show();
				}
			};

			// Dialogs must be built and shown on the UI thread, so this line only queues the work
			// and returns at once.
			cordova.getActivity().runOnUiThread(runnable);

            result = new PluginResult(Status.OK);
        } catch(JSONException jsonEx) {
            result = new PluginResult(Status.JSON_EXCEPTION);
        }

        return result;
    }

}
