/*
 * Robolectric tests for the two network paths behind the menu: tracker reports sent to StubServer,
 * and the ad banner. Every test starts with TestSupport.setUp, so tasks run inline, the server is
 * up and its request LOG is empty. Server traffic is checked by searching LOG with logged.
 * Main-looper time is moved on with idle, idleFor or waitFor. Stored report counts are read back
 * through a DalvavelSQLiteHelper built on the application context.
 */
package com.mivoLix.taryfikator;

import static com.mivoLix.taryfikator.TestSupport.idle;
import static com.mivoLix.taryfikator.TestSupport.logged;
import static com.mivoLix.taryfikator.TestSupport.openFromMenu;
import static com.mivoLix.taryfikator.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.View;
import android.webkit.WebView;

import com.dalvavel.adsdk.Ad;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.AdWebViewClient;
import com.dalvavel.adsdk.Handle;
import com.dalvavel.adsdk.HandleTask;
import com.dalvavel.adsdk.SetAdSize;
import com.dalvavel.tracker.DalvavelSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsAndAdsTest {

	private Context context;
	/**
	 * Reads queued page views and events from the application's tracker storage, so a test can
	 * check what is still waiting to be sent.
	 */
	private DalvavelSQLiteHelper reports;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		context = RuntimeEnvironment.getApplication();
		reports = new DalvavelSQLiteHelper(context);
	}

	@Test
	public void listReportsAreSentAndClearedOnOk() throws Exception {
		// Opening the list screen queues one page view. The first-run event is answered OK right
		// away, so one page view is still pending at this point.
		openFromMenu(R.id.fines);
		assertTrue(logged("report ok: {\"eventReports\":[{\"eventCategory\":\"Application\",\"eventAction\":\"firstRun\""));
		assertEquals(1, reports.fetchPageViewsCount());

		// Moves the main looper's clock ten seconds ahead, so work the screen has posted with a
		// delay within that window runs. After that the page view has been sent and both queues
		// are empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(logged("Penalty points List | Taryfikator Activity"));
		assertEquals(0, reports.fetchPageViewsCount());
		assertEquals(0, reports.fetchEventsCount());
	}

	@Test
	public void reportsAreKeptWithoutAnOkAnswer() throws Exception {
		// With the server down no OK answer can arrive, so the page view and the event must both
		// stay stored.
		StubServer.stop();
		try {
			openFromMenu(R.id.fines);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		} finally {
			StubServer.start();
		}
		assertEquals(1, reports.fetchPageViewsCount());
		assertEquals(1, reports.fetchEventsCount());
	}

	/**
	 * Waits until the top banner holds exactly one child and the server has logged the hit for the
	 * menu placement, then returns the banner. This proves that the ad request, the image download
	 * and the hit report have all finished.
	 */
	private AdDisplay bannerWithAd(Menu menu) throws Exception {
		final AdDisplay banner = (AdDisplay) menu.findViewById(R.id.bannerTop);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banner.getChildCount() == 1 && logged("/hit/taryfikator0menu");
			}
		});
		return banner;
	}

	@Test
	public void bannerIsShownHitAndClickReachTheServer() throws Exception {
		AdDisplay banner = bannerWithAd(Robolectric.buildActivity(Menu.class).setup().get());
		assertTrue(logged("GET mob.adserver.example/vm/json/taryfikator0menu.json?sizex=320&sizey=50"));
		assertTrue(logged("GET mob.adserver.example/banner/320x50.png"));
		Ad ad = (Ad) banner.getChildAt(0);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Lets the layout pass queued on the main looper run, so the measured size matches the
		// 320x50 size that was requested.
		idle();
		assertEquals(320, ad.getMeasuredWidth());
		assertEquals(50, ad.getMeasuredHeight());

		// Clicking the banner container must both report the click to the server and start a VIEW
		// activity for the landing address.
		banner.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logged("GET mob.adserver.example/click/taryfikator0menu");
			}
		});
		// The landing intent is recorded on the application's shadow, because it is started from
		// there rather than from the Menu activity.
		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals("http://mob.adserver.example/landing/taryfikator0menu", landing.getDataString());
	}

	@Test
	public void refreshReplacesTheAdAndDestroyEndsTheRotation() throws Exception {
		ActivityController<Menu> menu = Robolectric.buildActivity(Menu.class).setup();
		final AdDisplay banner = bannerWithAd(menu.get());
		final Ad first = (Ad) banner.getChildAt(0);
		banner.refreshAd();
		// The old ad counts as replaced once the last child is no longer the first ad. The count
		// check that follows then proves that the old view was removed, not kept beside the new
		// one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banner.getChildAt(banner.getChildCount() - 1) != first;
			}
		});
		assertEquals(1, banner.getChildCount());

		Ad shown = (Ad) banner.getChildAt(0);
		menu.pause().stop().destroy();
		// Shown for 30 s, then hidden: unless the rotation ended with the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertEquals(View.VISIBLE, shown.getVisibility());
	}

	@Test
	public void cdmaCellIdStillGetsAnAd() throws Exception {
		// Sets a default CDMA cell location. The ad must still load, and the logged query must
		// carry phone=null and bts=0.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
		Ad ad = new Ad(context, "cdma", SetAdSize.XX_LARGE, false, true, false);
		assertEquals("http://mob.adserver.example/click/cdma", ad.getClick());
		assertTrue(logged("/vm/json/cdma.json?sizex=320&sizey=50&platform=android&version=15&phone=null&bts=0"));
	}

	@Test
	public void htmlLandingOpensInWebViewKeepingItsDomain() throws Exception {
		AdDisplay banner = bannerWithAd(Robolectric.buildActivity(Menu.class).setup().get());
		((Ad) banner.getChildAt(0)).setLanding_html(1);
		banner.performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Links on the set domain stay inside the WebView (false). Any other host is handed to an
		// activity (true), and that activity's data is the clicked address.
		AdWebViewClient client = new AdWebViewClient();
		client.setDomain("mob.adserver.example");
		WebView webView = new WebView(banner.getContext());
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://mob.adserver.example/landing/next"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/page"));
		assertEquals("http://other.example/page",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void noNetworkNoRequest() throws Exception {
		// With no active network, the banner must make no request at all.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		// Waits real time before idling, so any background request would have had time to start
		// and be logged. The banner must still have no child.
		Thread.sleep(300);
		idle();
		assertEquals(0, ((AdDisplay) menu.findViewById(R.id.bannerTop)).getChildCount());
		assertFalse(logged("mob.adserver.example"));
	}

	@Test
	public void handleImagesComeFromTheServer() throws Exception {
		// The first measure returns width 0 because the image is still downloading. waitFor
		// re-measures on every pass until the downloaded 50-pixel-wide image sets the size.
		final Handle handle = new Handle(context, Robolectric.buildAttributeSet().build());
		handle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals(0, handle.getMeasuredWidth()); // the UI thread does not wait for the download
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				handle.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				return handle.getMeasuredWidth() == 50;
			}
		});
		assertTrue(logged("GET mob.adnetwork.example/metki/h61.png"));

		// Because setUp swapped in an inline executor, execute runs the download before it
		// returns, so get does not block.
		HandleTask task = new HandleTask(null);
		task.execute("http://mob.adnetwork.example/metki/h11.png");
		Bitmap image = task.get();
		assertNotNull(image);
		assertEquals(50, image.getWidth());
	}
}
