package com.cynerix.goup.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cynerix.guoan.R;

/**
 * Two number pickers side by side with a unit label each, such as hours and minutes or feet and
 * inches. Each picker's changes go to its own listener at once; Set then calls setClickListener,
 * and Cancel only closes.
 */
public class DoubleNumberDialogFragment extends DialogFragment {

	public NumberDialogFragment.NumberChangeListener leftNumberChangeListener;
	public NumberDialogFragment.NumberChangeListener rightNumberChangeListener;
	public View.OnClickListener setClickListener;

	/**
	 * Set only through setValues; until then everything is 0 and both pickers show 0 to 0.
	 */
	private int leftMin, leftMax, leftValue;
	private int rightMin, rightMax, rightValue;
	private String leftUnit, rightUnit;

	public DoubleNumberDialogFragment() {
	}

	/**
	 * The starting values are brought into their ranges. The context is not kept: the dialog is
	 * built from the host activity when shown.
	 */
	public void setValues(Context context, int leftMin, int leftMax, int leftValue,
			int rightMin, int rightMax, int rightValue, String leftUnit, String rightUnit) {
		this.leftMin = leftMin;
		this.leftMax = leftMax;
		// For example, min 0, max 23 and value 30 give 23, and value -1 gives 0. If min is above
		// max, the result is min.
		this.leftValue = Math.max(leftMin, Math.min(leftMax, leftValue));
		this.rightMin = rightMin;
		this.rightMax = rightMax;
		this.rightValue = Math.max(rightMin, Math.min(rightMax, rightValue));
		this.leftUnit = leftUnit;
		this.rightUnit = rightUnit;
	}

	/**
	 * The listener is read at each change, so one set after showing is used too.
	 */
	private void setUpPicker(NumberPicker picker, int min, int max, int value, final boolean isLeft) {
		// Min and max come before the value, because NumberPicker clamps the value to the current
		// range.
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
				NumberDialogFragment.NumberChangeListener changeListener = isLeft ? leftNumberChangeListener : rightNumberChangeListener;
				if (changeListener != null) {
					changeListener.onNumberChange(newVal);
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = View.inflate(getActivity(), R.layout.numberpickers, null);

		((TextView) dialogView.findViewById(R.id.leftTextView)).setText(leftUnit);
		((TextView) dialogView.findViewById(R.id.rightTextView)).setText(rightUnit);

		// Whatever the units, lbNumberPicker is the left picker and kgNumberPicker the right.
		final NumberPicker leftPicker = (NumberPicker) dialogView.findViewById(R.id.lbNumberPicker);
		final NumberPicker rightPicker = (NumberPicker) dialogView.findViewById(R.id.kgNumberPicker);
		setUpPicker(leftPicker, leftMin, leftMax, leftValue, true);
		setUpPicker(rightPicker, rightMin, rightMax, rightValue, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Taking the focus away applies typed numbers, which reports them as changes.
				leftPicker.clearFocus();
				rightPicker.clearFocus();
				// Set passes no values; its listener must rely on what the change listeners have
				// already delivered.
				if (setClickListener != null) {
					setClickListener.onClick(((AlertDialog) dialog).getButton(which));
				}
			}
		});
		// Cancel rolls nothing back: changes already reported to the change listeners stay
		// reported.
		builder.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}
}
