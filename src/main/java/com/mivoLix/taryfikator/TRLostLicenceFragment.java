/*
 * Estimates a number of months from the penalty points gained in six months, a chosen kilometre
 * value and a seekbar ratio, using a random factor. The points spinner, kilometre spinner and
 * seekbar listeners each store their value in a field. The calculate button reads those fields,
 * formats the result into a text view and copies that text to Utils.lostLicenceIn. The button
 * stays disabled while the selected points value is zero.
 */
package com.mivoLix.taryfikator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TRLostLicenceFragment extends Fragment{
	
	private View fragmentView;
	private Button calculateLicence;
	/**
	 * Defaults used until the matching widget reports a value.
	 */
	private int kilometers = 5;
	private int pointsIn6m = 0;
	private double ratio = 0;
	private static final int MAX_POINTS = 24;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fragmentView = inflater.inflate(R.layout.licence_loosing, container, false);
		
		Button backbtn = (Button)fragmentView.findViewById(R.id.backbtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				FragmentManager fm = getActivity().getSupportFragmentManager();
				fm.popBackStack();				
			}
		});
				
		setCalculateButton();
		// Enabled by the points listener only when a non-zero value is selected.
		calculateLicence.setEnabled(false);
		
		setSpinners();
		setSeekBar();

		return fragmentView;
	}
	
	public void setSpinners() {
		
		Spinner points = (Spinner)fragmentView.findViewById(R.id.tr_points);
		
		// Holds values 0 to 30, so each position equals its value, and setSelection(usersPoints)
		// selects the user's stored points.
		List<Integer> spinnerList = new LinkedList<Integer>();
		for (int i=0; i<=30; i++) {
			spinnerList.add(Integer.valueOf(i));
		}					
		ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, spinnerList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		points.setAdapter(dataAdapter); 
		
		points.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				pointsIn6m = Integer.parseInt(((TextView)view).getText().toString());
				
				if(pointsIn6m == 0) {
					calculateLicence.setEnabled(false);					
				} else {
					calculateLicence.setEnabled(true);
				}					
			}
		});
		
		DBHelper dbHelper = new DBHelper(getActivity());
		int usersPoints = dbHelper.getUsersPenaltyPoints();
		// A stored value above 30 leaves the default selection.
		if(usersPoints < points.getCount()){
			points.setSelection(usersPoints);
		}
				
		
		Spinner kilometers = (Spinner)fragmentView.findViewById(R.id.tr_km);
		
		kilometers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				String km = ((TextView)view).getText().toString();
				// Spinner items read like "N km": the text is split on a space and the first part
				// is parsed.
				km = km.split("\\ ")[0];
				TRLostLicenceFragment.this.kilometers = Integer.parseInt(km);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	public void setSeekBar() {
		
		SeekBar seekBar = (SeekBar)fragmentView.findViewById(R.id.tr_city_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
								
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Example: a progress of 7 gives a ratio of 0.7.
				ratio = (double )progress/10;
			}
		});
	}
	
	public void setCalculateButton() {
		
		calculateLicence = (Button)fragmentView.findViewById(R.id.tr_calculate);
		calculateLicence.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				TextView textView = (TextView)fragmentView.findViewById(R.id.textView2);
				
				String stringResult = prepareCalculationResult(calculate(kilometers, pointsIn6m,ratio));
				
				textView.setText(stringResult);
				
				Utils.lostLicenceIn = textView.getText().toString();
			}
		});
	}
	
	/**
	 * Returns -1 for 24 points or more. Otherwise months = floor((24−points) /
	 * ((ratio/2)·(rand/100)·(points/3))), with rand from 50 to 109. Example: 12 points, ratio 0.5
	 * and rand 80 give 12/0.8 = 15. For 10 km or more, floor(nextInt(months)·km·1000/35000) is
	 * subtracted; with 20 km and nextInt 7 that is 4, leaving 11. The result is then clamped at 0.
	 */
	public int calculate(int kilometers, int points, double ratio) {
		
		int lostLicenceInMonths;
		
		if (points >= MAX_POINTS) {
			lostLicenceInMonths = -1;
						
		}else {
					
			if (ratio == 0) {
				
				// A zero ratio becomes 0.1 here; the change is to the parameter only and does not
				// alter the field.
				ratio +=0.1;
			}				
				
			Random rd = new Random();
			int rand = rd.nextInt(60) + 50; 
			
					
			if (rand == 0) {
				
				lostLicenceInMonths = 0;
			}else {
						
				double gora = MAX_POINTS - points;
				double dol = ((ratio/2)*((double)rand/100))*((double)points/3); //wzor
					
				double wynik = gora/dol;			
				lostLicenceInMonths = (int)Math.floor(wynik);
					
				int km_tmp = kilometers * 1000;
					
				// The months > 0 check keeps nextInt's bound positive.
				if ((km_tmp >= 10000) && (lostLicenceInMonths >0)) {
						
					int minusMonths = (int)Math.floor(rd.nextInt(lostLicenceInMonths)*((double)km_tmp/35000));
					lostLicenceInMonths -= minusMonths;			
				}
					
				if (lostLicenceInMonths < 0) {
						
					lostLicenceInMonths = 0;
				}
					
			}
		}	
		
		return lostLicenceInMonths;
	}
	
	/**
	 * A negative value gives the over-the-limit message, 0 gives "1 mies", 1 to 8 give "N mies",
	 * and 9 or more give the final message.
	 */
	public String prepareCalculationResult(int calculation) {
		
		String resultString;
		
		if (calculation < 0) {
			
			resultString = "Przekroczona liczba punktów";
		}else if (calculation == 0) {
				
			resultString = "1 mies";
		}else if(calculation < 9) {
				
			resultString = String.valueOf(calculation) + " mies";
		} else {
			
			resultString = "Nie stracisz";
		}			
	
		return resultString;
	}
	
}
