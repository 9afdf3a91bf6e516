/*
 * Hosts the penalty calculator. onCreate sets the container height from the "height" extra and
 * adds CalculatorFragment as the first back-stack entry. When the back key is pressed with only
 * that entry left, the activity returns RESULT_OK with an intent naming Menu and finishes.
 */
package com.mivoLix.taryfikator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class Calculator extends FragmentActivity {
	private static final int FRAGMENT_CONTAINER_ID = R.id.container;
	private FragmentManager fragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfracon);

		// retrieve or create needed objects
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// If the extra is missing, the container fills its parent.
		int height = getIntent().getIntExtra("height", LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout container = (LinearLayout) findViewById(R.id.container);
		container.getLayoutParams().height = height;
		CalculatorFragment fragment = new CalculatorFragment();
		fragmentTransaction.add(FRAGMENT_CONTAINER_ID, fragment);
		// Putting the first fragment on the back stack makes the count 1 while only the calculator
		// is shown; PenaltyListFragment pushed above it raises the count.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the last remaining entry finishes the activity; with deeper entries, back falls
		// through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& fragmentManager.getBackStackEntryCount() == 1) {
			Intent myIntent = new Intent(Calculator.this, Menu.class);
			setResult(Activity.RESULT_OK, myIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
