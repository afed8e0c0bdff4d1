/*
 * Checks that Utils.checkServices follows whether PlayServices.install has run, and that
 * Utils.showInputAppRate launches the review flow on the activity passed in.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.stubs.PlayServices;
import com.e1c.mobile.stubs.ReviewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

	private final Activity activity = Robolectric.buildActivity(App.class).create().get();

	@Test
	public void checkServicesTrueWhenInstalled() {
		PlayServices.install(activity);
		assertTrue(Utils.checkServices(activity));
	}

	@Test
	public void checkServicesFalseWhenMissing() {
		assertFalse(Utils.checkServices(activity));
	}

	@Test
	public void reviewFlowLaunchedOnActivity() {
		Utils.showInputAppRate(activity);
		// The launch is checked only after the main looper is idled, where the review task's
		// callbacks run.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity, ReviewService.launchedOn);
	}

}
