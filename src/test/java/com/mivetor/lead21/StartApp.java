/*
 * Launches the app from the manifest's launcher, waits, and prints the class and texts of the
 * screen that follows, without asserting anything.
 */
package com.mivetor.lead21;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: boots the app from the manifest's launcher and prints the screen in front. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity welcome = Host.launch();
		// Idles 5000 ms so the first screen can move on before Host.next collects the next screen.
		Host.idle(5000);
		Activity front = Host.next(welcome);
		Host.idle(1000);
		System.out.println("Screen in front: " + front.getClass().getSimpleName());
		System.out.println(Host.texts(front));
	}
}
