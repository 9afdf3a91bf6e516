/*
 * Starts the app by copying the shipped database, then shows either the menu buttons or, when
 * launched with a "screen" extra, hosts that Fragment. The buttons for fragment screens relaunch
 * Menu itself with the class name, while the calculator and the speed-camera map start their own
 * activities.
 */
package com.mivoLix.taryfikator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.io.IOException;

/**
 * The start screen. Started with the extra "screen" (a Fragment class name) it hosts that screen
 * instead, and closes when its back stack empties, so every screen returns to the menu.
 */
public class Menu extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screens read the shipped database, so it is copied before any of them opens.
		try {
			new DBHelper(this).createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		String screen = getIntent().getStringExtra("screen");
		if (screen == null) {
			setContentView(R.layout.menu);
			openOnClick(R.id.fines, screenIntent(PenaltyListFragment.class));
			openOnClick(R.id.calc, new Intent(this, Calculator.class));
			openOnClick(R.id.validations, screenIntent(AddViolation.class));
			openOnClick(R.id.available, screenIntent(TRLostLicenceFragment.class));
			openOnClick(R.id.violation, new Intent(this, Photoradar.class));
			return;
		}

		setContentView(R.layout.myfracon);
		final FragmentManager fragmentManager = getSupportFragmentManager();
		// After a restart the fragment manager restores the screen itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			// Putting the first screen on the back stack is what lets the count reach zero when
			// the user backs out of it.
			fragmentManager.beginTransaction()
					.add(R.id.container, Fragment.instantiate(this, screen))
					.addToBackStack(null)
					.commit();
		}
		// The listener is registered on every create, including after a restart, because the
		// registration itself is not restored.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (fragmentManager.getBackStackEntryCount() == 0)
					finish();
			}
		});
	}

	private Intent screenIntent(Class<? extends Fragment> screen) {
		// Fragment.instantiate later needs the fully qualified name, so getName is used rather
		// than getSimpleName.
		return new Intent(this, Menu.class).putExtra("screen", screen.getName());
	}

	private void openOnClick(int buttonId, final Intent intent) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}
}
