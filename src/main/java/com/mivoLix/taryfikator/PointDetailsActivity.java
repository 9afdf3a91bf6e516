/*
 * Loads one row by id, from the fines or the points data depending on the "fines" argument, and
 * fills the detail views. The add button builds a calculator entry. A fine written as a range
 * first opens TRPenaltyChooserDialogFragment with both bounds, and the dialog calls back
 * doPositiveClick with the chosen amount. Any other penalty is added directly.
 */
package com.mivoLix.taryfikator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one entry of the points or fines list (arguments "fines" and "received_value", its id)
 * and adds it to the calculator.
 */
public class PointDetailsActivity extends Fragment {

	/** A fine given as a range, e.g. "50 - 100 zł". */
	private static final Pattern RANGE = Pattern.compile("(\\d+)\\D+?(\\d+)");
	/**
	 * Kept in fields because doPositiveClick runs later, from the button or the chooser dialog,
	 * and needs them to build the entry.
	 */
	private boolean fines;
	private String id;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.points_details, container, false);
		fines = getArguments().getBoolean("fines");
		id = getArguments().getString("received_value");

		DBHelper db = new DBHelper(getActivity());
		final Map<String, Object> entry = fines ? db.fetchFinesById(id) : db.fetchPenaltyPointsById(id);
		// The row is already read into the map, so the helper can be closed before the views are
		// filled.
		db.close();

		// Points get a " pkt" suffix, so a points value of 8 becomes "8 pkt"; a fine's text is
		// shown as stored.
		final String penalty = fines ? String.valueOf(entry.get("penalty")) : entry.get("penalty") + " pkt";
		((TextView) fragmentView.findViewById(R.id.category)).setText(String.valueOf(entry.get("category")));
		((TextView) fragmentView.findViewById(R.id.description)).setText(String.valueOf(entry.get("conductType")));
		((TextView) fragmentView.findViewById(R.id.details)).setText(entry.get("actClassification") + "\n"
				+ entry.get("violatedRules"));
		((TextView) fragmentView.findViewById(R.id.penalty)).setText(penalty);

		Button addToCalc = (Button) fragmentView.findViewById(R.id.add_to_calc);
		addToCalc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Matcher range = RANGE.matcher(penalty);
				// Only fines are tested for a range: "200 - 300 zł" gives 200 and 300, while "350
				// zł" has one digit run and does not match.
				if (fines && range.find()) {
					new TRPenaltyChooserDialogFragment(Integer.parseInt(range.group(1)),
							Integer.parseInt(range.group(2)), PointDetailsActivity.this)
							.show(getFragmentManager(), "chooser");
				} else {
					doPositiveClick(penalty);
				}
			}
		});
		return fragmentView;
	}

	/**
	 * Adds this entry with the given penalty text to the calculator.
	 */
	public void doPositiveClick(String penalty) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("id", id);
		item.put("fines", fines);
		item.put("penalty", penalty);
		// The entry goes to the static list that the calculator reads, with "fines" stored as a
		// Boolean.
		Utils.calcList.add(item);
		Toast.makeText(getActivity(), "Dodano do kalkulatora: " + penalty, Toast.LENGTH_SHORT).show();
	}
}
