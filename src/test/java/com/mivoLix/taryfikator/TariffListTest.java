/*
 * Tests the list screen opened from the menu's fines entry. The ListView adapter mixes String
 * section headers with Map rows holding keys such as "penalty" and "conductType". The helpers
 * split the two kinds, and each helper idles first so pending UI updates have landed. The tests
 * cover the switch between points and fines, sorting that is saved in preferences, text search,
 * and the range bar.
 */
package com.mivoLix.taryfikator;

import static com.mivoLix.taryfikator.TestSupport.idle;
import static com.mivoLix.taryfikator.TestSupport.openFromMenu;
import static com.mivoLix.taryfikator.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TariffListTest {

	private Menu list;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		list = openFromMenu(R.id.fines);
	}

	/**
	 * Idles before reading, so an adapter swapped in by a click, a search or a spinner change is
	 * the one returned.
	 */
	private Adapter adapter() {
		idle();
		return ((ListView) list.findViewById(R.id.resultList)).getAdapter();
	}

	/**
	 * Items that are Strings are section headers. An empty result still keeps its headers, as the
	 * search test shows.
	 */
	private List<String> headers() {
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < adapter().getCount(); i++)
			if (adapter().getItem(i) instanceof String)
				headers.add((String) adapter().getItem(i));
		return headers;
	}

	/**
	 * Everything that is not a header is cast to a row map. The unchecked cast fails only when a
	 * row is read, not here.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> entries() {
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < adapter().getCount(); i++)
			if (!(adapter().getItem(i) instanceof String))
				entries.add((Map<String, Object>) adapter().getItem(i));
		return entries;
	}

	/**
	 * Setting the text alone does not search. The button click starts the search, and idle lets
	 * its result reach the adapter.
	 */
	private void search(String text) {
		((EditText) list.findViewById(R.id.editText1)).setText(text);
		list.findViewById(R.id.search).performClick();
		idle();
	}

	@Test
	public void pointsListBySectionAndFinesToggle() throws Exception {
		assertTrue(shown(list) instanceof PenaltyListFragment);
		// In points mode there are 3 sections with 12 rows, and no penalty shows a currency. After
		// switching to fines there are 11 rows, with amounts and a 0 - 500 range. Switching back
		// gives 12 rows again.
		assertEquals(3, headers().size());
		assertEquals("Bezpieczeństwo", headers().get(0));
		assertEquals(12, entries().size());
		assertFalse(entries().get(0).get("penalty").toString().contains("zł"));

		list.findViewById(R.id.fines_chooser).performClick();
		assertEquals(11, entries().size());
		assertTrue(entries().get(0).get("penalty").toString().contains("zł"));
		assertEquals("0 - 500", ((TextView) list.findViewById(R.id.range)).getText().toString());

		list.findViewById(R.id.penalty_points_chooser).performClick();
		assertEquals(12, entries().size());
	}

	@Test
	public void longFineIsNotShownOnARecycledRow() throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String penalty : new String[] { "100 zł", "1000 - 5000 zł" }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("conductType", "Wykroczenie");
			row.put("penalty", penalty);
			rows.add(row);
		}
		// Feeds two fine rows straight into an adapter. The first row's view is then passed back
		// as the convertView for the second, as a ListView recycles rows. The points field must
		// end up INVISIBLE for the range fine "1000 - 5000 zł", even though the view was reused.
		ResultListAdapter adapter = new ResultListAdapter(list, true, "1", rows);
		ListView parent = (ListView) list.findViewById(R.id.resultList);
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.points).getVisibility());
	}

	@Test
	public void sortChoiceReordersAndIsKept() throws Exception {
		Spinner sort = (Spinner) list.findViewById(R.id.spinnerco);
		// The spinner offers six sort orders, and position 5 is the last one.
		assertEquals(6, sort.getCount());
		sort.setSelection(5); // Kara malejąco
		idle();
		// First section, Bezpieczeństwo: 6, 5, 2 points.
		assertEquals("6", entries().get(0).get("penalty"));
		assertEquals("2", entries().get(2).get("penalty"));
		// The choice is saved under "sort_position" in the "shared_sort" preferences. Opening the
		// screen again reads it back and selects position 5.
		assertEquals(5, list.getSharedPreferences("shared_sort", 0).getInt("sort_position", -1));

		Menu again = openFromMenu(R.id.fines);
		assertEquals(5, ((Spinner) again.findViewById(R.id.spinnerco)).getSelectedItemPosition());
	}

	@Test
	public void searchByAmountByNameAndApostrophe() throws Exception {
		// Amount search only matches in fines mode. "350" finds exactly one row.
		list.findViewById(R.id.fines_chooser).performClick();
		search("350");
		assertEquals(1, entries().size());
		assertEquals("350 zł", entries().get(0).get("penalty"));

		search("pasów");
		assertEquals(1, entries().size());
		assertEquals("Jazda bez zapiętych pasów bezpieczeństwa", entries().get(0).get("conductType"));

		// The apostrophe is turned into a space in the field, and the toast quotes the changed
		// text. The search finds no rows, but all 3 section headers remain.
		search("pas'ów");
		assertEquals("pas ów", ((EditText) list.findViewById(R.id.editText1)).getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("'pas ów'"));
		assertEquals(0, entries().size());
		assertEquals(3, headers().size());
	}

	@Test
	public void rangeBarFiltersWhenThumbIsLetGo() throws Exception {
		ViewGroup seek = (ViewGroup) list.findViewById(R.id.seek);
		View bar = seek.getChildAt(0);
		TextView range = (TextView) list.findViewById(R.id.range);
		// The bar starts at 0 - 10 in points mode. Its width must already be laid out so the touch
		// positions mean something.
		assertEquals("0 - 10", range.getText().toString());
		int width = bar.getWidth();
		assertTrue(width > 0);

		long t = SystemClock.uptimeMillis();
		// Pressing near the right end grabs the upper thumb. Moving to half the width sets the
		// label to 5 on the 0-10 scale, so the label reads 0 - 5.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 16, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, width / 2, 10, 0));
		String dragged = range.getText().toString();
		assertEquals("0 - 5", dragged);
		// The list only changes on ACTION_UP. After release, 6 of the 12 rows are left, all at 5
		// points or fewer.
		assertEquals(12, entries().size()); // nothing searched while dragging

		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, width / 2, 10, 0));
		List<Map<String, Object>> shown = entries();
		assertEquals(6, shown.size());
		for (Map<String, Object> entry : shown)
			assertTrue(Integer.parseInt(entry.get("penalty").toString()) <= 5);
	}
}
