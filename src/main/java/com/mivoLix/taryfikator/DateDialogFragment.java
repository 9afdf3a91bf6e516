/*
 * Builds a DatePickerDialog preset to the current date and hands the picked date to the target
 * fragment given to the constructor.
 */
package com.mivoLix.taryfikator;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.Calendar;

/**
 * Date picker opened on today's date; the chosen date goes to the fragment that opened it.
 */
public class DateDialogFragment extends DialogFragment {

	private Fragment target;

	public DateDialogFragment(Fragment target) {
		this.target = target;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		// The target must implement DatePickerDialog.OnDateSetListener, or this cast throws
		// ClassCastException; Calendar.MONTH is zero-based, as DatePickerDialog expects.
		return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) target,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
