/*
 * Lists the entries of the shared Utils.calcList, where each map has "id", "fines" and "penalty"
 * keys, and shows their totals. setListContent looks up each entry in DBHelper as a fine or a
 * penalty point and binds the rows to TRCalculatorListAdapter, while setSumText adds up the
 * numeric penalties. The add button replaces this fragment with PenaltyListFragment on the back
 * stack, and on return onResume rebuilds the list and the totals from calcList.
 */
package com.mivoLix.taryfikator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalculatorFragment extends Fragment {
	private View fragmentView;
	private DBHelper database;
	private static final int FRAGMENT_CONTAINER_ID = R.id.container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.calculator, container, false);
		database = new DBHelper(getActivity());

		// The list is built here and rebuilt in onResume; the totals are set only in onResume.
		setListContent();

		// back to main menu
		final ImageButton home = (ImageButton) fragmentView
				.findViewById(R.id.btnhome);

		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close current activity
				getActivity().finish();
			}
		});

		final ImageButton add = (ImageButton) fragmentView.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fr = new PenaltyListFragment();
				FragmentManager manager = CalculatorFragment.this
						.getFragmentManager();
				FragmentTransaction ft2 = manager.beginTransaction();
				ft2.replace(FRAGMENT_CONTAINER_ID, fr);
				ft2.addToBackStack(null);

				// Commit the transaction
				ft2.commit();
			}
		});

		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		setListContent();
		setSumText();
	}

	public void setListContent() {
		ListView calculatorList = (ListView) fragmentView
				.findViewById(R.id.calc_list);
		List<Map<String, Object>> data = new LinkedList<Map<String, Object>>();
		// "fines" equal to "true" selects the fines table, any other value the penalty-point
		// table.
		for (int i = 0; i < Utils.calcList.size(); i++) {

			if (Utils.calcList.get(i).get("fines").toString().equals("true")) {
				data.add(database.fetchFineById(Utils.calcList.get(i).get("id")
						.toString()));
			} else {
				data.add(database.fetchPenaltyPointById(Utils.calcList.get(i)
						.get("id").toString()));
			}

			// data.get(i) matches calcList entry i because exactly one row is added per iteration;
			// the entry's penalty is copied onto the fetched row.
			data.get(i).put("penalty", Utils.calcList.get(i).get("penalty"));

		}
		TRCalculatorListAdapter adapter = new TRCalculatorListAdapter(
				getActivity(), data, this);
		calculatorList.setAdapter(adapter);

	}

	public void setSumText() {

		int points = 0;
		int fine = 0;
		int value;
		for (int i = 0; i < Utils.calcList.size(); i++) {
			// Only entries whose first space-separated token is all digits count: "200 zł" adds
			// 200, and others are skipped.
			if (Utils.calcList.get(i).get("penalty").toString().split("\\ ")[0]
					.matches("(\\d+)"))
				value = Integer.parseInt(Utils.calcList.get(i).get("penalty")
						.toString().split("\\ ")[0]);
			else
				continue;
			if (Utils.calcList.get(i).get("fines").toString().equals("true"))
				fine += value;
			else
				points += value;
		}
		// Points and fines are summed separately and shown with their units.
		TextView pointSum = (TextView) fragmentView.findViewById(R.id.points);
		pointSum.setText(points + " pkt");
		TextView fineSum = (TextView) fragmentView.findViewById(R.id.fine);
		fineSum.setText(fine + " pln");
	}
}
