/*
 * Shows calculator entries, held as maps, as rows with a penalty, a violation name and a delete
 * button. It extends SimpleCursorAdapter but uses no cursor: the count and the rows come from the
 * data list. Delete removes the entry at that index from both data and Utils.calcList, refreshes
 * the list and asks the parent CalculatorFragment to recompute its sum. Tapping the penalty or the
 * name opens PointDetailsActivity for that entry. Both lists must stay aligned index by index, and
 * the fragment passed in must be a CalculatorFragment.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class TRCalculatorListAdapter extends SimpleCursorAdapter 
{
	private final static int FRAGMENT_CONTAINER_ID = R.id.container;
	private LayoutInflater mInflater;
	private Fragment parent;
	private List<Map<String, Object>> data;
	
 
    public TRCalculatorListAdapter(Context context, List<Map<String, Object>> data, Fragment fr) {
        // Layout 0 and null cursor, from and to arrays turn off the cursor binding. getCount and
        // getView are overridden to read data instead.
        super(context, 0, null, null, null);
        this.data = data;
        mInflater = LayoutInflater.from(context);
        this.parent = fr;
    }

	@Override
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Both lists lose the same index before notifyDataSetChanged, so the redraw and the later
	 * clicks see matching positions. The sum is updated last, after the lists have changed.
	 */
	public void removeItemAtPosition(int position) {
		data.remove(position);
		Utils.calcList.remove(position);
		notifyDataSetChanged();
		((CalculatorFragment) parent).setSumText();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.calc_list_item, null);
			holder = new ViewHolder();
			holder.violation = (TextView) convertView.findViewById(R.id.name);
			holder.penalty = (TextView) convertView.findViewById(R.id.penalty);
			holder.delete = (ImageButton) convertView.findViewById(R.id.delete);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.penalty.setText(data.get(position).get("penalty").toString());
		// A missing or null conductType leaves the violation text unchanged.
		if (data.get(position).containsKey("conductType")) {
			if (data.get(position).get("conductType") != null) {
				holder.violation.setText(data.get(position).get("conductType").toString());
			}
		}
		
		// Listeners are set again on every bind because rows are recycled. Each new listener
		// captures the row's current position.
		holder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeItemAtPosition(position);
			}
		});

		setConvertViewClickListeners(holder.penalty, position);
		setConvertViewClickListeners(holder.violation, position);
		
		
		return convertView;
	}
 
	public void setConvertViewClickListeners(View convertView, final int position) {
		//Clicklistener for row
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Fragment fr = new PointDetailsActivity();
						Bundle bundle = new Bundle();
						// The fines flag comes from Utils.calcList and the id from data at the
						// same position, so the two lists must still line up when the row is
						// tapped.
						boolean isFine = Boolean.parseBoolean(Utils.calcList.get(position).get("fines").toString()); // this is the value of the calculator element
						bundle.putBoolean("fines", isFine);
						bundle.putString("received_value", data.get(position).get("id").toString()); 

						fr.setArguments(bundle);

						// Using replace with addToBackStack lets the back button return to the
						// calculator.
						FragmentTransaction ft2 = parent.getFragmentManager().beginTransaction();
						ft2.replace(FRAGMENT_CONTAINER_ID, fr);
						ft2.addToBackStack(null);
						ft2.commit();
					}
				});
	}
	class ViewHolder {
		TextView violation;
		TextView penalty;
		ImageButton delete;
	}
}
