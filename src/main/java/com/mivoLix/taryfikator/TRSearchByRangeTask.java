/*
 * On a background thread it reads the categories, then for each one queries the entries in the
 * min-to-max range, sorted by points or by fine, and wraps them in a ResultListAdapter section
 * named after the category. On the main thread the built adapter is set on the ListView passed to
 * execute, and the progress bar is hidden.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;
import java.util.Map;

/**
 * Builds a list with one section per category, each holding the entries whose points or fine lie
 * between min and max, both included.
 */
public class TRSearchByRangeTask extends AsyncTask<ListView, Void, SeparatedListAdapter> {

	private Context context;
	private DBHelper db;
	private boolean fines;
	private ListView listView;
	private ProgressBar progressBar;
	private int min, max;

	private static final String DEFAULT_SORT_POINTS = "liczba_punktow ASC";
	private static final String DEFAULT_SORT_FINES = "grzywna_wartosc ASC";
	/**
	 * Categories are ordered by name, so sections appear alphabetically.
	 */
	private static final String DEFAULT_SORT = "nazwa ASC";

	public TRSearchByRangeTask(Context context, DBHelper db, boolean fines, ProgressBar progressBar, int min, int max) {
		this.context = context;
		this.db = db;
		this.fines = fines;
		this.progressBar = progressBar;
		this.min = min;
		this.max = max;
	}

	@Override
	protected SeparatedListAdapter doInBackground(ListView... params) {
		listView = params[0];

		List<Map<String, Object>> categories;
		if (fines) {
			categories = db.fetchFinesCategories(DEFAULT_SORT);
		} else {
			categories = db.fetchCategories(DEFAULT_SORT);
		}

		SeparatedListAdapter sla = new SeparatedListAdapter(context);
		for (int i = 0; i < categories.size(); i++) {
			// Each category row must hold "name" and "id", or toString throws
			// NullPointerException.
			String category = categories.get(i).get("name").toString();
			List<Map<String, Object>> data;
			if (fines) {
				// Bounds go to the query as strings, e.g. min 200 and max 300 select fines from
				// 200 to 300.
				data = db.fetchFinesFromTo(String.valueOf(min), String.valueOf(max), category, DEFAULT_SORT_FINES);
			} else {
				data = db.fetchPenaltyPointsFromTo(String.valueOf(min), String.valueOf(max), category, DEFAULT_SORT_POINTS);
			}
			ResultListAdapter rla = new ResultListAdapter(context, fines, categories.get(i).get("id").toString(), data);
			// A category with no matching entries still gets a header with no rows.
			sla.addSection(category, rla);
		}
		return sla;
	}

	@Override
	protected void onPostExecute(SeparatedListAdapter result) {
		if (result != null) {
			listView.setAdapter(result);
		}
		// The progress bar is hidden whether or not an adapter was set.
		progressBar.setVisibility(ProgressBar.INVISIBLE);
	}
}
