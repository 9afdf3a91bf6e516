/*
 * Builds a sectioned list of entries matched against the given name, with one section per
 * category. The fines flag chooses both the category list and the query used per category.
 * doInBackground runs the queries and fills a SeparatedListAdapter. onPostExecute puts that
 * adapter on the ListView passed to execute and hides the progress bar.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;
import java.util.Map;

public class TRSearchByNameTask extends AsyncTask<ListView, Void, SeparatedListAdapter> {
	
	private Context context;
	private DBHelper db;
	private boolean fines;
	private ListView listView;
	private ProgressBar progressBar;
	private String name;
	
	private static final String DEFAULT_SORT_POINTS = "rodzaj_czynu ASC";
	private static final String DEFAULT_SORT_FINES = "naruszenie ASC";
	private static final String DEFAULT_SORT = "nazwa ASC";
	
	public TRSearchByNameTask(Context context, DBHelper db, boolean fines, ProgressBar progressBar, String name) {
		
		this.context = context;
		this.db = db;
		this.fines = fines;
		this.progressBar = progressBar;
		this.name = name;
	}

	@Override
	protected SeparatedListAdapter doInBackground(ListView... params) {
		
		// The ListView is the first argument to execute and is kept for onPostExecute.
		listView = params[0];
		
		List<Map<String, Object>> categories;
		
		if(fines) {
			categories = db.fetchFinesCategories(DEFAULT_SORT);
		}else {
			categories = db.fetchCategories(DEFAULT_SORT);
		}
		
		SeparatedListAdapter sla = new SeparatedListAdapter(context);
		
		for (int i=0; i<categories.size(); i++){
			// One query per category, filtered by name and the category name.
			List<Map<String, Object>> data;
			if(!(fines)) {
				
				data = db.fetchPContains(name, categories.get(i).get("name").toString(), DEFAULT_SORT_POINTS);
			} else {
				
				data = db.fetchFContains(name, categories.get(i).get("name").toString(), DEFAULT_SORT_FINES);
			}
			// The category id and the fines flag go to ResultListAdapter, and the category name
			// becomes the section header.
			ResultListAdapter rla = new ResultListAdapter(context, fines, categories.get(i).get("id").toString(), data);
			sla.addSection(categories.get(i).get("name").toString(), rla);
		}
		
		return sla;
	}

	@Override
	protected void onPostExecute(SeparatedListAdapter result) {
		
		if(result != null) {
			
			listView.setAdapter(result);
		}
		
		// The progress bar is hidden whether or not an adapter was set.
		progressBar.setVisibility(ProgressBar.INVISIBLE);
	}

}
