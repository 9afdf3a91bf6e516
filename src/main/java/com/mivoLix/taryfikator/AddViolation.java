/*
 * Records a traffic violation from a form and saves it through DBHelper. The user picks a fine and
 * a point value from two spinners, a place from the LocationMap activity, a date that defaults to
 * today and can be changed through a date dialog, and optionally a photo from the camera.
 * onActivityResult and onDateSet fill the fields gp, details, imageUri and vDate, and the add
 * button's handler reads them. That handler checks the input in a fixed order, inserts one row,
 * reports an event to the tracking agent, stops the agent and pops the back stack.
 */
package com.mivoLix.taryfikator;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.dalvavel.tracker.DalvavelAgent;

import java.io.File;
import java.util.Calendar;

public class AddViolation extends Fragment implements DatePickerDialog.OnDateSetListener {

	/**
	 * Request codes that onActivityResult uses to tell a map result from a camera result.
	 */
	private static final int MAP_CODE = 1;
	private static final int CAMERA_CODE = 2;
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Handled in onActivityResult as a no-op.
	 */
	static final int GET_CODE = 0;

	private Spinner spinnerPLN;
	private TextView details;

	private Spinner spinnerPoints;
	/**
	 * Coordinates of the picked place, null until a map pick succeeds; while null the add handler
	 * stores an empty point string.
	 */
	private GeoPoint gp;
	private View fragmentView;
	private Fragment pushFragment;
	private DBHelper myHelper;
	private Button vDate;
	/**
	 * Set by takePhoto before the camera opens and cleared if the camera is cancelled; whether it
	 * is null decides which insert call the add handler makes.
	 */
	private Uri imageUri;
	private DalvavelAgent agent;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentView = inflater.inflate(R.layout.addviolation, container,
				false);

		myHelper = new DBHelper(fragmentView.getContext());
		// Kept so the anonymous click listener can hand this fragment, as the OnDateSetListener,
		// to the date dialog.
		pushFragment = this;
		// Stopped in onStop and again after a successful add.
		agent = new DalvavelAgent(fragmentView.getContext(), "YOUR_DALVAVEL_APP_ID", 10);

		// The add handler stores only the text before the first space of the selected fine item.
		spinnerPLN = (Spinner) fragmentView.findViewById(R.id.spinpln);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				container.getContext(), R.array.plns,
				android.R.layout.simple_spinner_item);

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinnerPLN.setAdapter(adapter);

		spinnerPoints = (Spinner) fragmentView.findViewById(R.id.spinpoints);
		adapter = ArrayAdapter.createFromResource(
				container.getContext(), R.array.points_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPoints.setAdapter(adapter);

		final ImageButton gps = (ImageButton) fragmentView
				.findViewById(R.id.mapbtn);
		gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(fragmentView.getContext(),
						LocationMap.class);
				startActivityForResult(myIntent, MAP_CODE);
			}
		});

		// Starts empty, and the add handler refuses to save while it is empty, so a map pick is
		// needed before a save.
		details = (TextView) fragmentView.findViewById(R.id.lc);
		details.setText("");

		final ImageButton home = (ImageButton) fragmentView
				.findViewById(R.id.btnhome);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close current activity
				getActivity().finish();
			}
		});

		vDate = (Button) fragmentView.findViewById(R.id.editDate);

		// Calendar.MONTH is zero-based, hence the +1 below; day 5 with month index 2 gives
		// "05-03-" followed by the year.
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		String d, m;

		// day / 10 is 0 only for 1 to 9, so only single-digit days get a leading zero.
		if ((day / 10) < 1)
			d = "0" + day;
		else
			d = "" + day;

		if ((month + 1) / 10 < 1)
			m = "0" + (month + 1);
		else
			m = "" + (month + 1);

		vDate.setText(d + "-" + m + "-" + year);
		vDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				DateDialogFragment frag = new DateDialogFragment(pushFragment);
				frag.show(ft, "dialog");
			}
		});

		// Blank labels on both toggles; their checked states are stored as flags when the
		// violation is inserted.
		ToggleButton tb = (ToggleButton) fragmentView.findViewById(R.id.sl);

		tb.setText("");
		tb.setTextOff("");
		tb.setTextOn("");

		final ImageButton takePhoto = (ImageButton) fragmentView.findViewById(R.id.imageButton1);
		takePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto(fragmentView);
			}
		});
		// Hidden until the ph toggle is checked, which shows it again.
		takePhoto.setVisibility(View.INVISIBLE);

		final ToggleButton ph = (ToggleButton) fragmentView.findViewById(R.id.ph);
		ph.setText("");
		ph.setTextOff("");
		ph.setTextOn("");
		ph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					takePhoto.setVisibility(View.VISIBLE);
				} else {
					takePhoto.setVisibility(View.INVISIBLE);
				}
			}
		});

		Button add = (Button) fragmentView.findViewById(R.id.addV);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GeoPoint holds micro-degrees, so 52229676 becomes 52.229676 after dividing by
				// 1E6.
				String point = "";
				if (gp != null)
					point = gp.getLatitudeE6() / 1E6 + ","
							+ gp.getLongitudeE6() / 1E6;

				// Split on "-" to get day, month and year for the range check further down.
				String[] d = vDate.getText().toString().split("-");

				Calendar c = Calendar.getInstance();
				int y = c.get(Calendar.YEAR);

				// The checks run in order, and the first one that fails shows a toast and saves
				// nothing.
				if (details.getText().toString().equals(""))
					Toast.makeText(v.getContext(), "Zaznacz miejsce!",
							Toast.LENGTH_SHORT).show();
				else if (vDate.getText().equals(""))
					Toast.makeText(v.getContext(), "Wybierz datę!",
							Toast.LENGTH_SHORT).show();
				else if (spinnerPLN.getSelectedItem().toString().equals("0 zł")
						&& spinnerPoints.getSelectedItem().toString()
								.equals("0 pkt")) {
					Toast.makeText(v.getContext(),
							"Wybierz ilość punktów karnych lub wielkość mandatu!",
							Toast.LENGTH_SHORT).show();
				} else if (!vDate.getText().toString().contains("-")) {
					Toast.makeText(v.getContext(),
							"Zły format daty! Wpisz datę wg formatu dd-mm-yyyy",
							Toast.LENGTH_SHORT).show();
				} else if (Integer.parseInt(d[0]) > 31
						|| Integer.parseInt(d[1]) > 12
						|| Integer.parseInt(d[2]) < 1900
						|| Integer.parseInt(d[2]) > y)
					Toast.makeText(v.getContext(),
							"Zły format daty! Wpisz datę wg formatu dd-mm-yyyy",
							Toast.LENGTH_SHORT).show();
				else {
					// Item text such as "200 zł" is split on the space, and index 0 holds the
					// number that gets stored.
					String[] fine = spinnerPLN.getSelectedItem().toString()
							.split(" ");
					String[] points = spinnerPoints.getSelectedItem()
							.toString().split(" ");

					// The two calls differ only in the last argument: null without a photo,
					// otherwise the photo's URI string.
					if (imageUri == null) {
						myHelper.insertViolation(
								points[0],
								fine[0],
								((ToggleButton) fragmentView
										.findViewById(R.id.sl)).isChecked(),
								point,
								details.getText().toString(),
								((ToggleButton) fragmentView
										.findViewById(R.id.ph)).isChecked(),
								vDate.getText().toString(), null);
					} else {
						myHelper.insertViolation(
								points[0],
								fine[0],
								((ToggleButton) fragmentView
										.findViewById(R.id.sl)).isChecked(),
								point,
								details.getText().toString(),
								((ToggleButton) fragmentView
										.findViewById(R.id.ph)).isChecked(),
								vDate.getText().toString(), imageUri.toString());
					}
					// The event is reported before the agent is stopped; popping the back stack
					// then returns to the previous fragment.
					agent.reportEvent("Add Violation", "Add", "Added new violation");
					FragmentManager fm = getActivity().getSupportFragmentManager();
					
					agent.stopAgent();
					fm.popBackStack();
				}
			}
		});
		return fragmentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case GET_CODE:
			break;
		case MAP_CODE:
			// Cancelled map picks leave the place and gp unchanged.
			if (resultCode == Activity.RESULT_OK) {
				// drop the last character of the returned location
				String location = data.getStringExtra("location");
				// The loop copies every character except the last; "abc;" becomes "abc", and an
				// empty string stays empty because the loop bound is -1.
				char[] chars = location.toCharArray();
				location = "";
				for (int i = 0; i < chars.length - 1; i++)
					location += chars[i];
				details.setText(location);
				details.setTextColor(Color.BLACK);
				details.setVisibility(TextView.VISIBLE);
				// Coordinates come back as micro-degree ints and default to 0 when an extra is
				// missing.
				gp = new GeoPoint(data.getIntExtra("latitude", 0),
						data.getIntExtra("longitude", 0));
			}
			break;
		case CAMERA_CODE:
			// A cancelled camera leaves no photo to store.
			if (resultCode != Activity.RESULT_OK)
				imageUri = null;
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		// Stops the agent whenever the fragment stops, including after the add handler has already
		// stopped it.
		agent.stopAgent();
		super.onStop();
	}

	/**
	 * The photo file is named after the next row id (getLastId() + 1), so it matches the violation
	 * about to be inserted. imageUri is recorded when the camera starts, and cleared if it is
	 * cancelled.
	 */
	public void takePhoto(View view) {
		// The URI set as EXTRA_OUTPUT is the same one kept in imageUri, so the stored path points
		// where the camera writes the image.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		int picNo = myHelper.getLastId();
		File photo = new File(Environment.getExternalStorageDirectory()
				+ "/Pictures", "Photoradar" + (picNo + 1) + ".jpg");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		imageUri = Uri.fromFile(photo);
		// onActivityResult forgets imageUri if the camera is cancelled.
		startActivityForResult(intent, CAMERA_CODE);

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		String d, m;

		// Same zero padding as in onCreateView; monthOfYear is zero-based, so 0 becomes "01".
		if ((dayOfMonth / 10) < 1)
			d = "0" + dayOfMonth;
		else
			d = "" + dayOfMonth;

		if ((monthOfYear + 1) / 10 < 1)
			m = "0" + (monthOfYear + 1);
		else
			m = "" + (monthOfYear + 1);

		// Written as dd-mm-yyyy, which the add handler splits on "-".
		vDate.setText(d + "-" + m + "-" + year);

	}
}
