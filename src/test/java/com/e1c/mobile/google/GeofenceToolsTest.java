/*
 * Tests GeofenceTools as the engine drives it. Each call under handle 7 ends in one
 * NativeOnOperationFinished report. Regions are kept in memory, in the shared preferences file and
 * in the geofencing client, and these three must stay in step. The cases cover add, reload by a
 * fresh instance, remove, clear, sorted per-owner listing, unknown ids, a corrupt saved entry, the
 * 100-region limit and a missing location permission.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.NativeEngine;
import com.e1c.mobile.stubs.Geofencing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GeofenceToolsTest {

	private final ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
	/**
	 * This opens the same file that GeofenceTools writes, which lets the tests read its entries,
	 * keyed by region id as the key-set assertions show, and plant a broken one.
	 */
	private final SharedPreferences saved = app.get().getSharedPreferences(GeofenceTools.PREFERENCE_FILENAME, Context.MODE_PRIVATE);
	private GeofenceTools tools;

	@Before
	public void start() {
		shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Handle 7 comes back in every NativeOnOperationFinished call, which ties each report to
		// this instance.
		tools = new GeofenceTools(app.get(), 7);
		NativeEngine.calls.clear();
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	/** Adds a region as the engine does and lets its callback run. */
	static void add(final GeofenceTools tools, final String id, final String presentation, final String owner) {
		tools.addMonitoredRegion(id, 55.75, 37.62, 100, "data of " + id, presentation, owner);
		// The add completes through a callback, so the main looper is idled to let that callback
		// run before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> presentations(final Object[] regions) {
		final List<String> result = new ArrayList<>();
		for (final Object region: regions) {
			result.add(((GeofenceTools.SimpleGeofence) region).getGeofencePresentation());
		}
		return result;
	}

	@Test
	public void addedRegionIsMonitoredSavedAndReloaded() {
		add(tools, "home", "Home", "owner");
		assertEquals(List.of("NativeOnOperationFinished(7, true)"), NativeEngine.calls);
		assertEquals(List.of("Home"), presentations(tools.getMonitoredRegions("owner")));
		assertEquals("data of home", ((GeofenceTools.SimpleGeofence) GeofenceTools.getMonitoredRegion(app.get(), "home")).getGeofenceData());
		// A new instance with a different handle still lists Home, which shows that the region is
		// read back from preferences and not only kept in the first object.
		assertEquals(List.of("Home"), presentations(new GeofenceTools(app.get(), 8).getMonitoredRegions("owner")));
		assertEquals(Set.of("home"), Geofencing.client(app.get()).geofences.keySet());
	}

	@Test
	public void removeAndClearDropRegionsEverywhere() {
		add(tools, "a", "A", "owner");
		add(tools, "b", "B", "owner");
		add(tools, "c", "C", "owner");
		tools.removeMonitoredRegion(new String[] {"a"});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("B", "C"), presentations(tools.getMonitoredRegions("owner")));
		assertEquals(Set.of("b", "c"), saved.getAll().keySet());
		assertEquals(Set.of("b", "c"), Geofencing.client(app.get()).geofences.keySet());
		tools.clearMonitoredRegions("owner");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tools.getMonitoredRegions("owner").length);
		assertTrue(saved.getAll().isEmpty());
		assertTrue(Geofencing.client(app.get()).geofences.isEmpty());
		// Only the last report is checked, because each add and the remove already recorded their
		// own reports before it.
		assertEquals("NativeOnOperationFinished(7, true)", NativeEngine.calls.get(NativeEngine.calls.size() - 1));
	}

	@Test
	public void listHoldsOwnersRegionsSortedIgnoringCase() {
		add(tools, "1", "beta", "owner");
		add(tools, "2", "Alpha", "owner");
		// Aardvark belongs to another owner, so it is left out even though it would sort first.
		add(tools, "3", "Aardvark", "other");
		assertEquals(List.of("Alpha", "beta"), presentations(tools.getMonitoredRegions("owner")));
	}

	@Test
	public void unknownIdsTellEngineFalse() {
		add(tools, "a", "A", "owner");
		NativeEngine.calls.clear();
		tools.removeMonitoredRegion(new String[] {"none"});
		tools.clearMonitoredRegions("nobody");
		// Both false reports are recorded without idling the looper, so unknown ids are answered
		// at once, and the remaining region is left untouched.
		assertEquals(List.of("NativeOnOperationFinished(7, false)", "NativeOnOperationFinished(7, false)"), NativeEngine.calls);
		assertEquals(1, tools.monitoredRegions.size());
	}

	@Test
	public void undecodableSavedEntryIsSkipped() {
		add(tools, "a", "A", "owner");
		saved.edit().putString("broken", "not a region").commit();
		// An entry that does not decode is skipped both when the regions load and when one region
		// is looked up by id, and the other regions still load.
		assertEquals(List.of("A"), presentations(new GeofenceTools(app.get(), 8).getMonitoredRegions("owner")));
		assertNull(GeofenceTools.getMonitoredRegion(app.get(), "broken"));
	}

	@Test
	public void atMost100Regions() {
		add(tools, "a", "A", "owner");
		// With one region held, 99 more make exactly 100 and are allowed; 100 more would make 101
		// and are refused.
		assertTrue(tools.checkRegionsAddingPossibility(99));
		assertFalse(tools.checkRegionsAddingPossibility(100));
	}

	@Test
	public void addWithoutPermissionFailsAndSavesNothing() {
		// Denying the permission that setup granted makes the add fail before any state is stored.
		shadowOf(app.get().getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		add(tools, "a", "A", "owner");
		assertEquals(List.of("NativeOnOperationFinished(7, false)"), NativeEngine.calls);
		assertEquals(0, tools.monitoredRegions.size());
		assertTrue(saved.getAll().isEmpty());
	}

}
