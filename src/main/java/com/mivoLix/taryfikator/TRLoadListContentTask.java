/*
 * Builds a sectioned list adapter from database queries on a background thread, then installs it
 * on a ListView on the UI thread. doInBackground loads the categories, either fine categories or
 * point categories depending on the fines flag. It then runs one entry query per category and
 * wraps each result in a ResultListAdapter, added as a section titled by the category name.
 * onPostExecute sets the adapter and hides the progress bar. The ListView is passed as the first
 * execute argument and kept in a field so onPostExecute can reach it.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;
import java.util.Map;

public class TRLoadListContentTask extends AsyncTask<ListView,Void,SeparatedListAdapter> {
	
	private Context context;
	private ListView listView; 
	private DBHelper db;
	/**
	 * Section headers are always sorted by this fixed order. The caller's sort applies only to the
	 * entries inside each section.
	 */
	private final String DEFAULT_SORT = "nazwa ASC";
	private boolean fines;
	private String sort;
	private ProgressBar progressBar;
	
	public TRLoadListContentTask(Context context, DBHelper db ,boolean fines, String sort, ProgressBar progressBar){
		this.context = context;
		this.db = db;
		this.fines = fines;
		this.sort = sort;
		this.progressBar = progressBar;
	}
	
	@Override
	protected SeparatedListAdapter doInBackground(ListView... params) {
		// Only the first ListView argument is used.
		listView = params[0];

		List<Map<String, Object>> headers; 			/* for title of section */

		if (fines){
			headers = db.fetchFinesCategories(DEFAULT_SORT);
		}else {
			headers = db.fetchCategories(DEFAULT_SORT);
		}

		SeparatedListAdapter sla = new SeparatedListAdapter(context); 

		List<Map<String, Object>> data; 			/* for content of currentSection */

		// This runs one database query per category. With no categories, the adapter has no
		// sections.
		for(int i=0 ; i < headers.size() ; i++) {

			if (!fines) {
				data = db.fetchPenaltyPointsWCatById(headers.get(i).get("id").toString(), sort);
			} else {
				data = db.fetchFinesWCatById(headers.get(i).get("id").toString(), sort);
			}


			ResultListAdapter rla = new ResultListAdapter(context, fines, headers.get(i).get("id").toString(), data); 
			sla.addSection(headers.get(i).get("name").toString(), rla);


		}
		return sla;
	}
	
	@Override
	 protected void onPostExecute(SeparatedListAdapter result) {

			if(result != null){	
				listView.setAdapter(result);
			}
			
			// The spinner is hidden whether or not an adapter was set.
			progressBar.setVisibility(View.INVISIBLE); /*hiding Spinner*/
		}
}
