package com.cynerix.goup.dialogfragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

/**
 * Time picker opened at hour and minute. It is always in 24-hour view, because it also picks
 * durations such as the exercise-time goal. The choice goes to onTimeSetListener.
 */
public class TimePickerDialogFragment extends DialogFragment {

	/**
	 * The picker expects hour in 0..23 and minute in 0..59; left unset, both fields open at 00:00.
	 */
	public int hour;
	public int minute;
	public TimePickerDialog.OnTimeSetListener onTimeSetListener;

	public TimePickerDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, true);
	}
}
