/*
 * Tests the violation form, the stored violation queries, the photo viewer and the licence
 * estimate. Screens are opened through TestSupport.openFromMenu, and results are read back through
 * DBHelper and the tracker's SQLite helper. pickPlace drives the map activity by hand and passes
 * its result back to the form, because Robolectric does not deliver results between activities on
 * its own.
 */
package com.mivoLix.taryfikator;

import static com.mivoLix.taryfikator.TestSupport.idle;
import static com.mivoLix.taryfikator.TestSupport.openFromMenu;
import static com.mivoLix.taryfikator.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvavel.tracker.DalvavelSQLiteHelper;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ViolationTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		context = RuntimeEnvironment.getApplication();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the map from the form, taps its centre and hands the map's answer back to the form. */
	private void pickPlace(Menu form) {
		form.findViewById(R.id.mapbtn).performClick();
		// The form starts the map for a result, and that intent is reused both to build the map
		// activity and to deliver the map's answer.
		Intent mapIntent = shadowOf(form).getNextStartedActivityForResult().intent;
		LocationMap map = Robolectric.buildActivity(LocationMap.class, mapIntent).setup().get();
		idle();
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		long t = SystemClock.uptimeMillis();
		// A single ACTION_UP at the centre of the map counts as choosing the place. The map must
		// then finish itself with its result set.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mapView.getWidth() / 2,
				mapView.getHeight() / 2, 0));
		assertTrue(map.isFinishing());
		shadowOf(form).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
	}

	@Test
	public void recordViolationWithPlaceDateAndPhoto() throws Exception {
		// The tap is expected to return exactly these coordinates, formatted as "52.2297,
		// 21.0122".
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.2297);
		here.setLongitude(21.0122);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Menu form = openFromMenu(R.id.validations);
		assertTrue(shown(form) instanceof AddViolation);
		Calendar today = Calendar.getInstance();
		// The date field is filled with today's date in dd-MM-yyyy order. Calendar months start at
		// 0, so 1 is added.
		assertEquals(String.format("%02d-%02d-%d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1,
				today.get(Calendar.YEAR)), text(form, R.id.editDate));
		assertEquals("0 zł", ((Spinner) form.findViewById(R.id.spinpln)).getSelectedItem());
		assertEquals("10 pkt", ((Spinner) form.findViewById(R.id.spinpoints)).getItemAtPosition(10));

		pickPlace(form);
		assertEquals("52.2297, 21.0122", text(form, R.id.lc));

		form.findViewById(R.id.editDate).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 2 is March because months count from 0, so the field shows "07-03-2013".
		date.updateDate(2013, 2, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("07-03-2013", text(form, R.id.editDate));

		// The camera button stays hidden until the photo option is turned on.
		assertEquals(View.INVISIBLE, form.findViewById(R.id.imageButton1).getVisibility());
		form.findViewById(R.id.ph).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.imageButton1).getVisibility());
		form.findViewById(R.id.imageButton1).performClick();
		Uri photo = shadowOf(form).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(photo.toString().endsWith("/Pictures/Photoradar1.jpg"));

		((Spinner) form.findViewById(R.id.spinpoints)).setSelection(5);
		((Spinner) form.findViewById(R.id.spinpln)).setSelection(6);
		form.findViewById(R.id.addV).performClick();
		idle();

		// This is the first stored violation, so its id is "1" and its name is "Wykroczenie 1".
		// The stored photo_uri equals the EXTRA_OUTPUT given to the camera. The save also queues
		// one tracker event.
		List<Map<String, Object>> stored = new DBHelper(context).getUsersViolation("1");
		assertEquals(1, stored.size());
		assertEquals("Wykroczenie 1", stored.get(0).get("name"));
		assertEquals("5", stored.get(0).get("points"));
		assertEquals("300", stored.get(0).get("fine"));
		assertEquals("07-03-2013", stored.get(0).get("date"));
		assertEquals("52.2297, 21.0122", stored.get(0).get("location"));
		assertEquals(photo.toString(), stored.get(0).get("photo_uri"));
		assertEquals(1, new DalvavelSQLiteHelper(context).fetchEventsCount());
		assertTrue(form.isFinishing()); // back to the menu
	}

	@Test
	public void formChecksSaveNothing() throws Exception {
		Menu form = openFromMenu(R.id.validations);
		// The checks run in order: place first, then points or fine, then date. Each test click
		// fixes only the problem before it.
		form.findViewById(R.id.addV).performClick();
		assertEquals("Zaznacz miejsce!", ShadowToast.getTextOfLatestToast());

		pickPlace(form);
		form.findViewById(R.id.addV).performClick();
		assertEquals("Wybierz ilość punktów karnych lub wielkość mandatu!", ShadowToast.getTextOfLatestToast());

		((Spinner) form.findViewById(R.id.spinpoints)).setSelection(2);
		((AddViolation) shown(form)).onDateSet(null, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
		form.findViewById(R.id.addV).performClick();
		assertEquals("Zły format daty! Wpisz datę wg formatu dd-mm-yyyy", ShadowToast.getTextOfLatestToast());

		// None of the failed attempts stored a row or closed the form.
		assertTrue(new DBHelper(context).getUsersViolations().isEmpty());
		assertFalse(form.isFinishing());
	}

	@Test
	public void storedViolationQueries() throws Exception {
		Robolectric.buildActivity(Menu.class).setup();
		DBHelper db = new DBHelper(context);
		// The rows get ids 1 and 2. Points add up to 5 + 2 = 7 and fines to 300 + 100 = 400. The
		// true flag on the second row is stored as "1" in its sleuth field.
		db.insertViolation("5", "300", false, "", "Warszawa", false, "07-03-2013", null);
		db.insertViolation("2", "100", true, "", "Kraków", true, "01-12-2014", "file:///sdcard/Pictures/Photoradar2.jpg");

		assertEquals(2, db.getUsersViolations().size());
		assertEquals("Kraków", db.getUsersViolation("2").get(0).get("location"));
		assertEquals("1", db.getUsersViolation("2").get(0).get("sleuth"));
		assertEquals(1, db.getUsersViolationsByYear("2014", null).size());
		assertEquals("2014", db.fetchUsersDates("data ASC").get(0).get("date")); // text order: "01-12-2014" first
		assertEquals(7, db.getUsersPenaltyPoints());
		assertEquals(400, db.getUsersFines());
		// A second delete of the same id returns false because the row is gone. Only the 2 points
		// of row 2 remain.
		assertTrue(db.deleteUsers("1"));
		assertFalse(db.deleteUsers("1"));
		assertEquals(2, db.getUsersPenaltyPoints());
		// The next id follows the highest one left.
		db.insertViolation("1", "0", false, "", "Gdańsk", false, "02-02-2015", null);
		assertEquals("Wykroczenie 3", db.getUsersViolation("3").get(0).get("name"));
	}

	@Test
	public void photoViewShowsPicture() throws Exception {
		// Writes a 40x30 JPEG where the camera output would go, so the viewer has a real file to
		// load.
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		pictures.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(pictures, "Photoradar1.jpg"));
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + pictures + "/Photoradar1.jpg"));
		// The manifest must route a VIEW of this file URI to TRRadarPicture.
		assertEquals(TRRadarPicture.class.getName(),
				context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		TRRadarPicture picture = Robolectric.buildActivity(TRRadarPicture.class, view).setup().get();
		idle();
		assertEquals("Photoradar1.jpg", text(picture, R.id.tr_name));
		assertNotNull(((ImageView) picture.findViewById(R.id.photo)).getDrawable());
		// Once the image has loaded, the progress view is GONE and the file name is shown.
		assertEquals(View.GONE, picture.findViewById(R.id.tr_progress).getVisibility());
	}

	@Test
	public void licenceEstimateFromStoredPoints() throws Exception {
		Robolectric.buildActivity(Menu.class).setup();
		// The one stored violation has 6 points, so the estimate screen preselects points position
		// 6.
		new DBHelper(context).insertViolation("6", "0", false, "", "Warszawa", false, "07-03-2013", null);

		Menu estimate = openFromMenu(R.id.available);
		assertTrue(shown(estimate) instanceof TRLostLicenceFragment);
		Spinner points = (Spinner) estimate.findViewById(R.id.tr_points);
		assertEquals(6, points.getSelectedItemPosition());
		assertTrue(estimate.findViewById(R.id.tr_calculate).isEnabled());
		estimate.findViewById(R.id.tr_calculate).performClick();
		String result = text(estimate, R.id.textView2);
		// Either result text is accepted, and the same text must be copied into
		// Utils.lostLicenceIn.
		assertTrue(result, result.endsWith(" mies") || result.equals("Nie stracisz"));
		assertEquals(result, Utils.lostLicenceIn);

		// Zero points disables the calculate button. Position 24 gives the over-limit message.
		points.setSelection(0);
		idle();
		assertFalse(estimate.findViewById(R.id.tr_calculate).isEnabled());
		points.setSelection(24);
		idle();
		estimate.findViewById(R.id.tr_calculate).performClick();
		assertEquals("Przekroczona liczba punktów", text(estimate, R.id.textView2));

		estimate.findViewById(R.id.backbtn).performClick();
		idle();
		assertTrue(estimate.isFinishing());
	}

	@Test
	public void licenceResultBands() {
		TRLostLicenceFragment estimate = new TRLostLicenceFragment();
		// calculate returns -1 for this input, which prepareCalculationResult shows as the
		// over-limit message. The month bands read: 0 is shown as "1 mies", 8 as "8 mies", and 9
		// means the licence is not lost.
		assertEquals(-1, estimate.calculate(5, 24, 0.5));
		assertEquals("Przekroczona liczba punktów", estimate.prepareCalculationResult(-1));
		assertEquals("1 mies", estimate.prepareCalculationResult(0));
		assertEquals("8 mies", estimate.prepareCalculationResult(8));
		assertEquals("Nie stracisz", estimate.prepareCalculationResult(9));
		// Only a range is checked here, from 0 to 5 months inclusive.
		int months = estimate.calculate(50, 23, 0);
		assertTrue(months >= 0 && months <= 5);
	}
}
