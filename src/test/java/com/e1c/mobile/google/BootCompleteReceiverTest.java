/*
 * Robolectric tests that a boot-completed broadcast registers the saved regions with the
 * geofencing client again. Setup saves two regions through GeofenceTools and then empties the
 * client's geofence map. Each test sends the broadcast, drains the main looper and checks which
 * ids the client holds, with and without PlayServices.install having run first.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.stubs.Geofencing;
import com.e1c.mobile.stubs.PlayServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

	private final ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
	private final Context context = app.get().getApplication();

	/** Two regions are saved, then the device restarts and its geofencing service forgets them. */
	@Before
	public void savedRegionsThenReboot() {
		shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final GeofenceTools tools = new GeofenceTools(app.get(), 1);
		GeofenceToolsTest.add(tools, "home", "Home", "owner");
		GeofenceToolsTest.add(tools, "work", "Work", "owner");
		// Only the client map is emptied and the saved preference entries stay, so any id present
		// after boot must have come from storage.
		Geofencing.client(context).geofences.clear();
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	private void boot() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is dispatched on the main looper, so the receiver has not run until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootAddsSavedRegionsAgain() {
		PlayServices.install(context);
		boot();
		assertEquals(Set.of("home", "work"), Geofencing.client(context).geofences.keySet());
	}

	@Test
	public void withoutPlayServicesNothingIsAdded() {
		boot();
		assertTrue(Geofencing.client(context).geofences.isEmpty());
	}

}
