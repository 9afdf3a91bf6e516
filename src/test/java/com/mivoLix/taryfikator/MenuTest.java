package com.mivoLix.taryfikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void menuOpensEachScreen() {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		int[] buttons = { R.id.fines, R.id.calc, R.id.validations, R.id.available, R.id.violation };
		Class<?>[] screens = { PenaltyListFragment.class, Calculator.class, AddViolation.class,
				TRLostLicenceFragment.class, Photoradar.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivity();
			ActivityController<?> screen = Robolectric.buildActivity(intent.getComponent().getClassName().equals(Menu.class.getName())
					? Menu.class : (Class) screens[i], intent).setup();
			if (screen.get() instanceof Menu) {
				Fragment shown = ((Menu) screen.get()).getSupportFragmentManager().findFragmentById(R.id.container);
				assertEquals(screens[i], shown.getClass());
			} else {
				assertEquals(screens[i], screen.get().getClass());
			}
		}
		assertTrue(menu.findViewById(R.id.bannerTop) != null);
	}
}
