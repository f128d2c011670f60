package com.cynerix.goup.dialogfragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker opened at date, or today when date is null. The choice goes to onDateSetListener,
 * with a zero-based month as DatePicker gives it.
 */
public class DatePickerDialogFragment extends DialogFragment {

	/**
	 * Both are set by the caller before show and live only in this instance, not in the fragment's
	 * arguments.
	 */
	public Date date;
	public DatePickerDialog.OnDateSetListener onDateSetListener;

	public DatePickerDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Default time zone and locale, so the day shown is the device's day for date.
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}

		return new DatePickerDialog(getActivity(), onDateSetListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}
}
