/*
 * A date dialog that keeps its selection on one side of a reference date. When old dates are
 * barred and the picked date falls before the reference, or future dates are barred and it falls
 * after, the picker is reset to the reference date.
 */
package com.norrelin.pgplugins;

import android.app.DatePickerDialog;
import android.content.Context;

class CustomDatePickerDialog extends DatePickerDialog {
	final boolean allowOldDates;
	/**
	 * The reference date, in the picker's own units, so cmonth is zero-based like the month the
	 * picker reports.
	 */
	final int cyear, cmonth, cday;
	final boolean allowFutureDates;
	final DatePicker owner;

	public CustomDatePickerDialog(DatePicker owner_, Context context,
			int theme, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth, boolean allowOldDates_, int cyear_, int cmonth_,
			int cday_, boolean allowFutureDates_) {
		super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		owner = owner_;
		allowOldDates = allowOldDates_;
		cyear = cyear_;
		cmonth = cmonth_;
		cday = cday_;
		allowFutureDates = allowFutureDates_;
	}

	public CustomDatePickerDialog(DatePicker owner_, Context context,
			OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth, boolean allowOldDates_, int cyear_, int cmonth_,
			int cday_, boolean allowFutureDates_) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		owner = owner_;
		allowOldDates = allowOldDates_;
		cyear = cyear_;
		cmonth = cmonth_;
		cday = cday_;
		allowFutureDates = allowFutureDates_;
	}

	@Override
	public void onDateChanged(android.widget.DatePicker view, int year,
			int month, int day) {
		super.onDateChanged(view, year, month, day);
		// Dates compare by year, then month, then day, so with reference (y, 5, 10), picking (y,
		// 5, 9) or (y, 4, 30) snaps back.
		if (allowOldDates == false) {
			if (year < cyear || (year == cyear && month < cmonth)
					|| (year == cyear && month == cmonth && day < cday))
				this.updateDate(cyear, cmonth, cday);
		}
		// When both flags are false, only the reference date itself can stay selected.
		if (allowFutureDates == false) {
			if (year > cyear || (year == cyear && month > cmonth)
					|| (year == cyear && month == cmonth && day > cday))
				this.updateDate(cyear, cmonth, cday);
		}
	}
}
