/*
 * Shows a dialog whose seekbar picks an amount starting at from, in steps of 50. The current
 * amount is shown beside the seekbar and kept as text ending in " zł". OK passes that text to the
 * target fragment's doPositiveClick. The range and target are read back from the arguments in
 * onCreateDialog, not taken from the constructor.
 */
package com.mivoLix.taryfikator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class TRPenaltyChooserDialogFragment extends DialogFragment{
	
	private Fragment mFragment;
	private int from;
	private int to;
	private String dialogResult = "";
	
	/**
	 * The framework uses this constructor when it rebuilds the dialog. The fields are then filled
	 * in onCreateDialog from the arguments.
	 */
	public TRPenaltyChooserDialogFragment() {
		
		
	}
	
	/**
	 * parentFragment must be a PointDetailsActivity, because OK casts it to one. It and the range
	 * are kept as the target and arguments, so a dialog rebuilt after a restart still has them.
	 */
	public TRPenaltyChooserDialogFragment(int from, int to, Fragment parentFragment) {
		
		Bundle range = new Bundle();
		range.putInt("from", from);
		range.putInt("to", to);
		setArguments(range);
		setTargetFragment(parentFragment, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mFragment = getTargetFragment();
		from = getArguments().getInt("from");
		to = getArguments().getInt("to");
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View dialoglayout = inflater.inflate(R.layout.dialog_layout, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setView(dialoglayout)
					.setTitle("Wybierz kwot\u0119")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							((PointDetailsActivity)mFragment).doPositiveClick(TRPenaltyChooserDialogFragment.this.dialogResult);						
						}
					})
					.setNegativeButton("Anuluj", null);
		
		AlertDialog alertDialog = builder.create();
		
		final TextView seekbarResult = (TextView)dialoglayout.findViewById(R.id.tr_seekbar_result);
		SeekBar penaltyChooser = (SeekBar)dialoglayout.findViewById(R.id.tr_penalty_chooser);
		// The number of 50-step increments, using integer division. For example, 100 to 520 gives
		// 8 steps, so the highest value offered is 500.
		penaltyChooser.setMax((to-from)/50);
		seekbarResult.setText(String.valueOf(from));
		// Set before any movement, so pressing OK straight away returns from.
		dialogResult = seekbarResult.getText().toString() + " z\u0142";
		
		penaltyChooser.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Example: progress 3 with from = 100 shows 250.
				seekbarResult.setText(String.valueOf(progress * 50 + from));
				
				dialogResult = seekbarResult.getText().toString() + " z\u0142";
			}
		});

		return alertDialog;
	}

}
