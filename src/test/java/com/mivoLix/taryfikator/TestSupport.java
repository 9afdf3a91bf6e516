/*
 * Shared helpers for the Robolectric tests. setUp must run first in each test, because it resets
 * shared static state and starts StubServer. Screens are always reached the way a user reaches
 * them: build Menu, click an entry, then build the activity from the intent Menu started. Results
 * are checked by polling the main looper and StubServer.LOG.
 */
package com.mivoLix.taryfikator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Shared steps: tasks run inline, the stand-in server, and opening a screen from the menu. */
final class TestSupport {

	/**
	 * The executor is swapped before anything starts a task, so AsyncTasks run inline on the
	 * caller. LOG and Utils.calcList are static, and clearing them keeps one test's requests and
	 * data from showing up in the next.
	 */
	static void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		StubServer.start();
		StubServer.LOG.clear();
		Utils.calcList.clear();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds of real time. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is tested before the deadline. A condition that already holds returns
		// without idling. Otherwise each pass idles the main looper and then sleeps 20 ms, and it
		// fails after about 10000 ms.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			idle();
		}
	}

	static boolean logged(String part) {
		// Holds LOG's monitor for the whole scan, so the iteration does not run alongside writes
		// made under the same lock. The match is a plain substring test.
		synchronized (StubServer.LOG) {
			for (String line : StubServer.LOG)
				if (line.contains(part))
					return true;
		}
		return false;
	}

	/** Starts the menu, clicks one of its entries and starts the activity it asks for. */
	static <T extends Activity> T openFromMenu(int button) throws Exception {
		// The caller chooses T. A T that does not match the started activity fails with a
		// ClassCastException only where the result is used.
		return TestSupport.<T>startFromMenu(button).get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> startFromMenu(int button) throws Exception {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		menu.findViewById(button).performClick();
		// The clicked entry must start an activity, otherwise intent is null. The class is loaded
		// by the name in the intent's component.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
		idle();
		return activity;
	}

	static Fragment shown(FragmentActivity activity) {
		// Idles first, so fragment transactions committed during setup have been applied before
		// the container is queried.
		idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
