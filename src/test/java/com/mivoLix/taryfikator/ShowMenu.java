/*
 * Shows the main menu in a real rendering mode so a picture of it can be saved. NATIVE graphics
 * mode makes drawing produce real pixels instead of an empty bitmap. Unlike the tests, this skips
 * TestSupport.setUp, so tasks keep their default executor and LOG is not cleared first.
 */
package com.mivoLix.taryfikator;

import static com.mivoLix.taryfikator.TestSupport.logged;
import static com.mivoLix.taryfikator.TestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalvavel.adsdk.AdDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The README's start command: starts the stand-in server, opens the menu under Robolectric, writes
 * a picture of the screen to target/menu.png and prints its path, then stops the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowMenu {

	@Test
	public void start() throws Exception {
		StubServer.start();
		try {
			Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
			final AdDisplay banner = (AdDisplay) menu.findViewById(R.id.bannerTop);
			// Waits for the banner to hold its ad and for any hit to be logged, so the picture
			// includes the loaded banner.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return banner.getChildCount() == 1 && logged("/hit/");
				}
			});
			View screen = menu.getWindow().getDecorView();
			// Uses the decor view, so the whole window is drawn, not just the content area. Its
			// size is only known after the activity's setup has laid it out.
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			// Made absolute so the printed path does not depend on the working directory.
			File file = new File("target/menu.png").getAbsoluteFile();
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Menu screen: " + file);
		} finally {
			StubServer.stop();
		}
	}
}
