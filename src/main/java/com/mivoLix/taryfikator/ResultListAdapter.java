/*
 * Binds a list of row maps to list_item rows. Each map supplies a "conductType" string, rendered
 * as HTML, and a "penalty" string. The fines flag chooses how the penalty is shown: as plain text
 * that is hidden when empty or too long, or with " pkt" appended. A ViewHolder stored in each
 * row's tag caches the two TextViews, so a recycled row is rebound without looking its views up
 * again.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ResultListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;

	private List<Map<String, Object>> data;
	private boolean fines;
	
	/**
	 * category_id is accepted but not kept. The list is held by reference, so changes to the
	 * caller's list show up here after the next redraw.
	 */
	public ResultListAdapter(Context context, boolean fines, String category_id, List<Map<String, Object>> data) 
	{
		this.fines = fines;
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}
	
	public ResultListAdapter(Context context) 
	{
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public long getItemId(int position) 
	{
		// Every row reports the same id, 0.
		return 0L;
	}

	@Override
	public Map<String, Object> getItem(int pos) {
		
		return data.get(pos);
		
	}
	
	@Override
	public int getCount() {
		return data.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder myHolder;
		
		// Only a newly inflated row gets its views looked up. A recycled row reuses its holder, so
		// the binding below must set text and visibility every time, or the row would keep the
		// values of its last position.
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.list_item, null);
			myHolder = new ViewHolder();
			
			myHolder.conductType = (TextView) convertView.findViewById(R.id.description);
			myHolder.penaltyPoints = (TextView) convertView.findViewById(R.id.points);
			
			convertView.setTag(myHolder);
		} 
		else 
		{
			myHolder = (ViewHolder) convertView.getTag();
		}

		// Html.fromHtml renders any markup in conductType instead of showing the tags as literal
		// text.
		myHolder.conductType.setText(Html.fromHtml(data.get(position).get("conductType").toString()));
		
		if(fines){

			String s = data.get(position).get("penalty").toString();
			// Penalties of 14 or more characters are not shown: the view is emptied, then hidden.
			if ((s.length()) < 14) {
				myHolder.penaltyPoints.setText(s);	
			} else {
				myHolder.penaltyPoints.setText("");
			}
			
			// The check reads the text actually displayed, so an empty penalty and an overlong one
			// both end up INVISIBLE. For example, a 13-character value stays VISIBLE.
			if (myHolder.penaltyPoints.getText().toString().equals("")) {
				myHolder.penaltyPoints.setVisibility(TextView.INVISIBLE);
			} else {
				myHolder.penaltyPoints.setVisibility(TextView.VISIBLE);
			}
		}
		else{

			// A penalty of "5" shows as "5 pkt". An empty penalty still becomes " pkt", but the
			// check below tests the raw value, so the view is hidden.
			myHolder.penaltyPoints.setText(data.get(position).get("penalty").toString()+" pkt");
			
			if (data.get(position).get("penalty").toString().equals("")) {
				myHolder.penaltyPoints.setVisibility(TextView.INVISIBLE);
			} else {
				myHolder.penaltyPoints.setVisibility(TextView.VISIBLE);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		TextView conductType;
		TextView penaltyPoints;
		
		}
	

	
	

}
