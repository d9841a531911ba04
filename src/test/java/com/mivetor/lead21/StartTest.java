/*
 * Checks the first run and a later one: the first launch leads to the guide, whose start button
 * opens the unit browser, and a second launch goes straight to the unit browser. The 5000 ms idles
 * let the launcher screen move on before Host.next reads the screen it started.
 */
package com.mivetor.lead21;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.mivetor.lead21.resources.GuideActivity;
import com.mivetor.lead21.resources.R;
import com.mivetor.lead21.resources.UnitBrowseActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsToTheGuideOnceThenHome() throws Exception {
		Activity welcome = Host.launch();
		Host.idle(5000);
		Activity guide = Host.next(welcome);
		assertEquals(GuideActivity.class, guide.getClass());
		guide.findViewById(R.id.guide_start).performClick();
		assertEquals(UnitBrowseActivity.class, Host.next(guide).getClass());

		// The guide has already been passed, so this launch skips it.
		Activity again = Host.launch();
		Host.idle(5000);
		assertEquals(UnitBrowseActivity.class, Host.next(again).getClass());
	}
}
