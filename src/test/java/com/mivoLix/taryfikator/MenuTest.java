/*
 * Checks that each menu button shows the right screen: hosted fragments are read through shown,
 * while the speed-camera button opens Photoradar as an activity of its own.
 */
package com.mivoLix.taryfikator;

import static com.mivoLix.taryfikator.TestSupport.openFromMenu;
import static com.mivoLix.taryfikator.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		assertEquals(PenaltyListFragment.class, shown(openFromMenu(R.id.fines)).getClass());
		// instanceof rather than an exact class, so a subclass of CalculatorFragment also passes.
		assertTrue(shown(openFromMenu(R.id.calc)) instanceof CalculatorFragment);
		assertEquals(AddViolation.class, shown(openFromMenu(R.id.validations)).getClass());
		assertEquals(TRLostLicenceFragment.class, shown(openFromMenu(R.id.available)).getClass());
		assertEquals(Photoradar.class, openFromMenu(R.id.violation).getClass());
	}
}
