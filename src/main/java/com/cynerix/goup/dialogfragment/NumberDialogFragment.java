package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.cynerix.guoan.R;

/**
 * One number picker between min and max. Every change of the picker goes to numberChangeListener
 * at once; Set delivers the shown value too when it has not been delivered yet, and Cancel only
 * closes.
 */
public class NumberDialogFragment extends DialogFragment {

	public interface NumberChangeListener {
		void onNumberChange(int value);
	}

	public NumberChangeListener numberChangeListener;

	private int min;
	private int max;
	private int value;
	/**
	 * The last value given to the listener, null before the first one.
	 */
	private Integer deliveredValue;

	public NumberDialogFragment() {
	}

	/**
	 * The starting value is brought into min..max.
	 */
	public void setValues(int min, int max, int value) {
		this.min = min;
		this.max = max;
		// For example, setValues(1, 10, 0) starts at 1. If min is above max, value becomes min.
		this.value = Math.max(min, Math.min(max, value));
	}

	private void deliver(int newValue) {
		// The value is kept, so a dialog built again from this instance opens at the last pick.
		value = newValue;
		deliveredValue = newValue;
		if (numberChangeListener != null) {
			numberChangeListener.onNumberChange(newValue);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = View.inflate(getActivity(), R.layout.number_picker_dialog, null);
		final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.number_picker);

		numberPicker.setMinValue(min);
		numberPicker.setMaxValue(max);
		// No wrapping, so open-ended ranges (up to Integer.MAX_VALUE) do not overflow.
		numberPicker.setWrapSelectorWheel(false);
		// Set after the range so that it is clamped to it.
		numberPicker.setValue(value);
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				deliver(newVal);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Taking the focus away applies a typed number, which reports it as a change.
				numberPicker.clearFocus();
				int shownValue = numberPicker.getValue();
				// deliveredValue is null-checked first because unboxing null throws. Pressing Set
				// on the untouched start value still delivers it once.
				if (deliveredValue == null || deliveredValue != shownValue) {
					deliver(shownValue);
				}
			}
		});
		// Cancel keeps the values already delivered.
		builder.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}
}
