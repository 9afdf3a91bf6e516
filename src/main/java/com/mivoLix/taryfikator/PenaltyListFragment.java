/*
 * Shows a list of database records in one of two modes, penalty points or fines, chosen by two
 * toggle buttons that stay opposite and drive the fines flag. onCreateView inflates the layout,
 * prepares the database, and wires the toggles, search box, sort spinner and range slider. Each of
 * these ends by starting one of the TR…Task background tasks with the shared db, the current fines
 * flag and the loading ProgressBar, executed against listView. Tapping a row opens
 * PointDetailsActivity. The sort choice persists in shared preferences, and the agent reports page
 * views between onResume and onStop.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvavel.tracker.DalvavelAgent;

import java.io.IOException;
import java.util.Map;

public class PenaltyListFragment extends Fragment {

    /**
     * Created in onCreateView, resumed in onResume and stopped in onStop, so it is only active
     * while the fragment is visible.
     */
    private DalvavelAgent agent;

    private ListView listView;
    private View fragmentView;
    private ToggleButton fineschooser, pointschooser;
    private TextView ppChooser, fChooser;
    private RangeSeekBar<Integer> seekBar;
    /**
     * True in fines mode and false in penalty points mode; the default false matches the points
     * toggle being checked in setChooser. Every task receives it, and it selects the slider range
     * and the sort columns.
     */
    private boolean fines;
    /**
     * Made visible just before each background task starts; the task receives the same instance.
     */
    private ProgressBar loading;

    private DBHelper db;

    /**
     * setListContent always uses this order, so a mode switch reloads sorted this way whatever the
     * spinner shows.
     */
    private final String DEFAULT_SORT = "nazwa ASC";
    private static final int FRAGMENT_CONTAINER_ID = R.id.container;

    /**
     * Clears the whole "shared_sort" file before writing, so sort_position is the only key kept;
     * commit writes synchronously.
     */
    private void setSort(int position) {
        SharedPreferences store = getActivity().getSharedPreferences("shared_sort", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = store.edit();
        editor.clear();
        editor.putInt("sort_position", position);
        editor.commit();
    }

    /**
     * Returns 0 when nothing has been stored yet, which selects the first spinner entry.
     */
    private int getSort() {
        SharedPreferences settings = getActivity().getSharedPreferences("shared_sort", Context.MODE_PRIVATE);
        return settings.getInt("sort_position", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        fragmentView = inflater.inflate(R.layout.main, container, false);

        loading = (ProgressBar) fragmentView.findViewById(R.id.t_loading);

        // The db field is the helper handed to every task; DBConnect uses a separate helper only
        // to create and open the database first.
        db = new DBHelper(fragmentView.getContext());
        DBConnect();

        agent = new DalvavelAgent(fragmentView.getContext(), "YOUR_DALVAVEL_APP_ID", 10);

        ImageButton home = (ImageButton) fragmentView.findViewById(R.id.btnhome);
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        listView = (ListView) fragmentView.findViewById(R.id.resultList);
        // No list load starts directly here; loads come later from the chooser, search, spinner
        // and slider callbacks. setChooser must run before seekBarOptions because seekBarOptions
        // reads the toggles' state through fines.
        setListOnClickListeners();
        setChooser();
        setSearchOptions();
        spinnerOptions();
        seekBarOptions();



        return fragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The reported page name follows the mode active at the moment of resuming.
        if (fines)
            agent.reportPageView("Fines List | Taryfikator Activity");
        else
            agent.reportPageView("Penalty points List | Taryfikator Activity");
        agent.resumeAgent();

    }

    @Override
    public void onStop() {
        // The agent is stopped before the superclass call, while the fragment is still fully set
        // up.
        agent.stopAgent();
        super.onStop();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open over whatever screen comes next.
        hideKeyboard();
    }

    /**
     * Reloads the list for the current mode in DEFAULT_SORT order; the toggle listeners call it on
     * each mode switch.
     */
    public void setListContent() {
        loading.setVisibility(View.VISIBLE);
        TRLoadListContentTask loadListContentTask = new
                TRLoadListContentTask(fragmentView.getContext(), db, fines, DEFAULT_SORT, loading);
        loadListContentTask.execute(listView);
    }

    @SuppressWarnings("unchecked")
    public void setListOnClickListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are plain Strings are ignored; any other row is cast to a Map, and its
                // "id" entry is passed as text. A missing key would become the string "null".
                if (!(parent.getItemAtPosition(position) instanceof String)) {
                    Fragment fr = new PointDetailsActivity();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fines",fines);
                    bundle.putString("received_value", String.valueOf(((Map<String, String>)parent.getItemAtPosition(position)).get("id")));
                    fr.setArguments(bundle);

                    FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                    ft2.replace(FRAGMENT_CONTAINER_ID, fr);
                    // Adding to the back stack lets the back button return to this list.
                    ft2.addToBackStack(null);
                    ft2.commit();
                }
            }
        });
    }

    public void setChooser() {
        pointschooser = (ToggleButton) fragmentView.findViewById(R.id.penalty_points_chooser);
        fineschooser = (ToggleButton) fragmentView.findViewById(R.id.fines_chooser);

        ppChooser = (TextView) fragmentView.findViewById(R.id.pp_chooser);
        fChooser = (TextView) fragmentView.findViewById(R.id.f_chooser);

        // These states are set before the listeners are attached below, so no callback and no list
        // load fire during setup.
        pointschooser.setChecked(true);
        fineschooser.setChecked(false);

        ppChooser.setTextAppearance(fragmentView.getContext(), R.style.chooser_text_checked);
        fChooser.setTextAppearance(fragmentView.getContext(), R.style.chooser_text_unchecked);

        setPointsOnCheckedChangedListener(true);
        setFinesOnCheckedChangedListener(true);
    }

    /**
     * Passing false removes the listener. When fines is checked, this listener unchecks points.
     * The points listener then calls setChecked(true) on fines, which is already checked and fires
     * nothing, and sets fines to false. Control then returns here, which sets fines back to true,
     * so each switch loads the list once and rebuilds the slider twice.
     */
    public void setFinesOnCheckedChangedListener(boolean ifSet) {
        if (ifSet) {
            fineschooser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    pointschooser.setChecked(!isChecked);
                    fines = isChecked;
                    if (isChecked) {
                        fChooser.setTextAppearance(fragmentView.getContext(), R.style.chooser_text_checked);
                        setListContent();
                    } else {
                        fChooser.setTextAppearance(fragmentView.getContext(), R.style.chooser_text_unchecked);
                    }
                    // Rebuilds the slider on both check and uncheck so its range always matches
                    // the current fines value.
                    seekBarOptions();
                }
            });
        } else {
            fineschooser.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Mirror of setFinesOnCheckedChangedListener with the flag inverted. Unchecking fines lands
     * here with isChecked true, which sets fines to false and performs the single list load.
     */
    public void setPointsOnCheckedChangedListener(boolean ifSet) {
        if (ifSet) {
            pointschooser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fineschooser.setChecked(!isChecked);
                    fines = !isChecked;
                    if (isChecked) {
                        ppChooser.setTextAppearance(fragmentView.getContext(), R.style.chooser_text_checked);

                        setListContent();

                    } else {
                        ppChooser.setTextAppearance(fragmentView.getContext(), R.style.chooser_text_unchecked);
                    }

                    seekBarOptions();
                }
            });

        } else {
            pointschooser.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Wires the search button and the keyboard's search action. Both replace every apostrophe with
     * a space, show a toast, search, and write the cleaned text back into the box.
     */
    public void setSearchOptions() {
        final EditText searchEditText = (EditText) fragmentView.findViewById(R.id.editText1);
        ImageButton search = (ImageButton) fragmentView.findViewById(R.id.search);

        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s = searchEditText.getText().toString();
                if(s.contains("\'")) {
                    String replace = s.replace("\'", " ");
                    Toast.makeText(getActivity(), "Zostały użyte niepoprawne znaki. Wyszukuję wyniki dla frazy " +
                            "\'" + replace + "\'.", Toast.LENGTH_SHORT).show();
                    checkWhatToSearch(replace);
                    searchEditText.setText(replace);
                } else {
                    checkWhatToSearch(s);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is acted on, but returning true reports every editor
                // action as handled.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String s = v.getText().toString();
                    if(s.contains("\'")) {
                        String replace = s.replace("\'", " ");
                        Toast.makeText(getActivity(), "Zostały użyte niepoprawne znaki. Wyszukuję wyniki dla frazy " +
                                "\"" + replace + "\".", Toast.LENGTH_SHORT).show();
                        checkWhatToSearch(replace);
                        v.setText(replace);
                    } else {
                        checkWhatToSearch(s);
                    }
                    // Unlike the button path, the keyboard path also drops focus and hides the
                    // soft keyboard.
                    v.clearFocus();

                    InputMethodManager imm = (InputMethodManager) fragmentView.getContext().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
                }
                return true;
            }
        });

    }

    /**
     * matches() needs the whole string to be digits, so "150" searches by fine, while "150 zł" or
     * an empty string searches by name.
     */
    public void checkWhatToSearch(String expression) {
        String reg ="(\\d+)";
        if(expression.matches(reg)) {
            searchByFine(expression);
        } else {
            searchByName(expression);
        }
    }//checkWhatToSearch

    /**
     * Searches by name in the current mode and shows the results in listView.
     */
    public void searchByName(String name) {
        loading.setVisibility(View.VISIBLE);
        TRSearchByNameTask searchByNameTask = new
                TRSearchByNameTask(fragmentView.getContext(), db, fines, loading, name);
        searchByNameTask.execute(listView);

    }//searchByName

    /**
     * Searches by the fine amount in the current mode; checkWhatToSearch calls it only for
     * all-digit input.
     */
    public void searchByFine(String fine) {
        loading.setVisibility(View.VISIBLE);
        TRSearchByFineTask searchByFineTask = new
                TRSearchByFineTask(fragmentView.getContext(), db, fines, loading, fine);
        searchByFineTask.execute(listView);

    }//searchByFine

    /**
     * Fills the spinner from R.array.sortWhat_array and restores the saved position. Selection
     * events go to MyOnItemSelectedListener, which sorts by the item's label text, not its
     * position.
     */
    public void spinnerOptions() {
        Spinner spinner = (Spinner) fragmentView.findViewById(R.id.spinnerco);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(fragmentView.getContext(),
                R.array.sortWhat_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        spinner.setSelection(getSort());
    }//spinnerOptions

    /**
     * Replaces the range slider each time it is called, because its bounds depend on the mode.
     */
    public void seekBarOptions() {
        final TextView range= (TextView) fragmentView.findViewById(R.id.range);
        ViewGroup layout = (ViewGroup) fragmentView.findViewById(R.id.seek);

        // On the first call seekBar is null, and the indexOfChild check avoids removing a bar that
        // is not in this layout.
        if (seekBar != null && layout.indexOfChild(seekBar) > -1) {
            layout.removeView(seekBar);
            layout.invalidate();
        }
        if(fines) {
            // Fines use the range 0–500 and points use 0–10. The range label is reset to match,
            // since the new bar starts at its full range.
            seekBar = new RangeSeekBar<Integer>(0, 500, fragmentView.getContext(),range);
            range.setText("0 - 500");

            seekBar.setNotifyWhileDragging(true);
            seekBar.setOnRangeSeekBarChangeListener(
                    new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, double minValue,
                                                                double maxValue, boolean refresh) {
                            // The double values are cast to int, which drops the fraction, so 12.7
                            // shows as 12. The label follows every drag step, but a search runs
                            // only when refresh is true.
                            range.setText((int) minValue + " - " + (int) maxValue);
                            if(refresh) {
                                searchByRange((int) minValue, (int) maxValue);
                            }
                        }
                    }
            );
        } else {
            seekBar = new RangeSeekBar<Integer>(0, 10, fragmentView.getContext(),range);
            range.setText("0 - 10");

            seekBar.setNotifyWhileDragging(true);
            seekBar.setOnRangeSeekBarChangeListener(
                    new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                        @Override
                        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, double minValue,
                                                                double maxValue, boolean refresh) {
                            range.setText((int) minValue + " - " + (int) maxValue);
                            if(refresh) {
                                searchByRange((int) minValue, (int) maxValue);
                            }
                        }
                    }
            );
        }
        // The new bar is appended to the seek layout, taking the place of the one removed above.
        layout.addView(seekBar);

    }//seekBarOptions

    /**
     * Loads only rows whose fine or point value lies between min and max in the current mode.
     */
    public void searchByRange(int min, int max) {
        loading.setVisibility(View.VISIBLE);
        TRSearchByRangeTask searchByRangeTask = new
                TRSearchByRangeTask(fragmentView.getContext(), db, fines, loading, min, max);
        searchByRangeTask.execute(listView);
    }//searchByRange

    /**
     * Turns the selected label and the current mode into an ORDER BY string. Labels are compared
     * as exact text, and any label not matched falls through to the descending penalty column; for
     * example, points mode with "Kara rosnąco" gives "liczba_punktow ASC".
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String label = parent.getSelectedItem().toString();
            String orderBy ="";
            if (!fines) {
                if(label.equals("Nazwa rosnąco")) {
                    orderBy="rodzaj_czynu ASC";
                } else if (label.equals("Nazwa malejąco")) {
                    orderBy="rodzaj_czynu DESC";
                } else if (label.equals("Kategoria rosnąco")) {
                    // Both modes sort their category labels by the same "nazwa" column, while the
                    // name and penalty columns differ per mode.
                    orderBy="nazwa ASC";
                } else if (label.equals("Kategoria malejąco")) {
                    orderBy="nazwa DESC";
                } else if (label.equals("Kara rosnąco")) {
                    orderBy="liczba_punktow ASC";
                } else {
                    orderBy="liczba_punktow DESC";
                }
            } else {
                if(label.equals("Nazwa rosnąco")) {
                    orderBy="naruszenie ASC";
                } else if (label.equals("Nazwa malejąco")) {
                    orderBy="naruszenie DESC";
                } else if (label.equals("Kategoria rosnąco")) {
                    orderBy="nazwa ASC";
                } else if (label.equals("Kategoria malejąco")) {
                    orderBy="nazwa DESC";
                } else if (label.equals("Kara rosnąco")) {
                    orderBy="grzywna_wartosc ASC";
                } else {
                    orderBy="grzywna_wartosc DESC";
                }
            }
            if(!orderBy.equals(DEFAULT_SORT) || !orderBy.equals("nazwa DESC")) {
                loading.setVisibility(View.VISIBLE);
                TRLoadListContentTask loadListSortedContentTask = new
                        TRLoadListContentTask(fragmentView.getContext(),  db, fines, orderBy, loading);
                loadListSortedContentTask.execute(listView);
            }
            // Stores the position so that getSort restores the same spinner entry the next time
            // the view is created.
            setSort(pos);
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }//MyOnItemSelectedListener

    /**
     * Runs at view creation, before any task uses the db field. An IOException from createDataBase
     * is turned into an Error, and an SQLException from openDataBase is rethrown. This helper is
     * closed once the database opens without an exception.
     */
    public void DBConnect() {
        DBHelper myDbHelper = new DBHelper(fragmentView.getContext());

        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            myDbHelper.openDataBase();
        }
        catch (SQLException sqle) {
            throw sqle;
        }
        myDbHelper.close();
    }//DBConnect

    /**
     * Uses the fragment view's window token, so it works whichever child view holds focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) fragmentView.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
    }//hideKeyboard
}//end of PenaltyListFragment
