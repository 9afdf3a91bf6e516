/*
 * Robolectric tests that drive the menu, the points and fines lists, the details screen, the range
 * chooser and the calculator through clicks. They check what lands in Utils.calcList and on
 * screen. TestSupport.setUp runs before each test, and idle is called before views are read so
 * that posted work has run.
 */
package com.mivoLix.taryfikator;

import static com.mivoLix.taryfikator.TestSupport.idle;
import static com.mivoLix.taryfikator.TestSupport.openFromMenu;
import static com.mivoLix.taryfikator.TestSupport.shown;
import static com.mivoLix.taryfikator.TestSupport.startFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	/** Clicks the list row whose entry has the given penalty text and returns the details shown. */
	private PointDetailsActivity openEntry(FragmentActivity activity, String penalty) {
		// Queued work runs first so that the list has its rows.
		idle();
		ListView list = (ListView) activity.findViewById(R.id.resultList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Header rows give a String, so only Map items are compared, and the first match wins.
			if (item instanceof Map && penalty.equals(((Map<?, ?>) item).get("penalty"))) {
				list.performItemClick(null, i, i);
				return (PointDetailsActivity) shown(activity);
			}
		}
		throw new AssertionError("no entry " + penalty);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsAddPointEntry() throws Exception {
		// The points list opens first; in the shipped data, entry id 5 has 8 points.
		Menu list = openFromMenu(R.id.fines);
		openEntry(list, "8");
		assertEquals("Przekroczenie dopuszczalnej prędkości o 41-50 km/h", text(list, R.id.description));
		assertEquals("Prędkość", text(list, R.id.category));
		list.findViewById(R.id.add_to_calc).performClick();
		assertEquals(1, Utils.calcList.size());
		assertEquals("5", Utils.calcList.get(0).get("id"));
		// The details screen added the " pkt" suffix before storing.
		assertEquals("8 pkt", Utils.calcList.get(0).get("penalty"));
		// Stored as a Boolean, so it is compared with false, not "false".
		assertEquals(false, Utils.calcList.get(0).get("fines"));
	}

	@Test
	public void fineRangeIsChosenInStepsOf50() throws Exception {
		ActivityController<Menu> screen = startFromMenu(R.id.fines);
		Menu list = screen.get();
		// Switches the list to fines.
		list.findViewById(R.id.fines_chooser).performClick();
		// A ranged fine, so adding it opens the chooser instead of adding at once.
		openEntry(list, "200 - 300 zł");
		list.findViewById(R.id.add_to_calc).performClick();
		idle();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar steps = (SeekBar) chooser.findViewById(R.id.tr_penalty_chooser);
		// 200 to 300 in steps of 50 gives three positions, 0 to 2, with the lowest amount shown
		// first.
		assertEquals(2, steps.getMax());
		assertEquals("200", ((TextView) chooser.findViewById(R.id.tr_seekbar_result)).getText().toString());
		// Position 1 is 200 + 1 * 50 = 250.
		steps.setProgress(1);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("250 zł", Utils.calcList.get(0).get("penalty"));
		assertEquals(true, Utils.calcList.get(0).get("fines"));

		// The chooser rebuilt after a restart keeps its range and the entry it adds to.
		screen.get().findViewById(R.id.add_to_calc).performClick();
		idle();
		// The activity is destroyed and rebuilt while the dialog is open, so the dialog read next
		// is the one rebuilt from saved state.
		screen.recreate();
		idle();
		chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, ((SeekBar) chooser.findViewById(R.id.tr_penalty_chooser)).getMax());
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming without moving the bar adds the lowest amount, 200, as a second entry.
		assertEquals("200 zł", Utils.calcList.get(1).get("penalty"));
	}

	@Test
	public void calculatorSumsDeletesOpensDetailsAndCloses() throws Exception {
		// The calculator opens on its sum, with no entries yet.
		Calculator calculator = openFromMenu(R.id.calc);
		assertEquals("0 pkt", text(calculator, R.id.points));
		// The points list opens inside the calculator, so entries are added without leaving it.
		calculator.findViewById(R.id.add).performClick();
		assertTrue(shown(calculator) instanceof PenaltyListFragment);
		openEntry(calculator, "6");
		calculator.findViewById(R.id.add_to_calc).performClick();
		// Back returns from the details to the list.
		calculator.onBackPressed();
		calculator.findViewById(R.id.fines_chooser).performClick();
		openEntry(calculator, "350 zł");
		calculator.findViewById(R.id.add_to_calc).performClick();
		// Two backs: from the details to the list, then from the list to the calculator.
		calculator.onBackPressed();
		calculator.onBackPressed();
		assertTrue(shown(calculator) instanceof CalculatorFragment);

		ListView entries = (ListView) calculator.findViewById(R.id.calc_list);
		assertEquals(2, entries.getAdapter().getCount());
		assertEquals("6 pkt", text(calculator, R.id.points));
		// 6 points come from the first entry and 350 from the fine; the fine total is shown in
		// pln.
		assertEquals("350 pln", text(calculator, R.id.fine));

		// Deleting the points row drops the points sum to zero but leaves the fine.
		entries.getAdapter().getView(0, null, entries).findViewById(R.id.delete).performClick();
		assertEquals("0 pkt", text(calculator, R.id.points));
		assertEquals("350 pln", text(calculator, R.id.fine));
		assertEquals(1, Utils.calcList.size());

		// Tapping the name of the remaining row reopens its details.
		entries.getAdapter().getView(0, null, entries).findViewById(R.id.name).performClick();
		assertTrue(shown(calculator) instanceof PointDetailsActivity);
		assertEquals("350 zł", text(calculator, R.id.penalty));
		calculator.onBackPressed();
		idle();

		// A back key with no screen left above the sum ends the activity with RESULT_OK.
		calculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(calculator).getResultCode());
		assertTrue(calculator.isFinishing());
	}
}
