/*
 * Tests MapImpl as the engine starts it. MapImpl.show starts the map activity with an intent that
 * carries a handle, titles and a flat array of latitude and longitude pairs, and the test builds
 * that activity from the intent. The map must mark every place and fit the camera to them, and
 * finishing the activity reports NativeOnFinish with the handle.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.NativeEngine;
import com.e1c.mobile.stubs.MapsRenderer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MapImplTest {

	/** Shows the places as the engine does, sets the started MapImpl up and lets the map settle. */
	private static MapImpl show(final String[] titles, final double[] coords) {
		final ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
		MapImpl.show(app.get(), 5, titles, coords);
		final Intent started = shadowOf(app.get()).getNextStartedActivity();
		app.pause().stop().destroy();
		final MapImpl map = Robolectric.buildActivity(MapImpl.class, started).setup().get();
		// Idling lets the queued map work run before the markers and camera are read.
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	private static MapsRenderer.Map rendered(final MapImpl mapImpl) {
		return Shadow.extract(mapImpl.googleMap);
	}

	@Test
	public void twoPlacesAreMarkedAndFittedAndFinishTellsEngine() {
		final MapImpl mapImpl = show(new String[] {"Moscow", "Paris"}, new double[] {55.75, 37.62, 48.86, 2.35});
		final Set<String> titles = new HashSet<>();
		for (final MarkerOptions marker: rendered(mapImpl).markers) {
			titles.add(marker.getTitle());
		}
		assertEquals(Set.of("Moscow", "Paris"), titles);
		final CameraPosition camera = rendered(mapImpl).camera;
		// With two places the camera longitude is their midpoint, (37.62 + 2.35) / 2 = 20.985. The
		// latitude is only required to lie strictly between 48.86 and 55.75, and the zoom below
		// 17.
		assertEquals((37.62 + 2.35) / 2, camera.target.longitude, 1e-6);
		assertTrue(camera.toString(), camera.target.latitude > 48.86 && camera.target.latitude < 55.75 && camera.zoom < 17);

		NativeEngine.calls.clear();
		mapImpl.finish();
		assertEquals(List.of("NativeOnFinish(5)"), NativeEngine.calls);
	}

	@Test
	public void showOnTopFinishesShownPlacesAndShowsNewOnes() {
		final MapImpl shown = show(new String[] {"Moscow"}, new double[] {55.75, 37.62});
		NativeEngine.calls.clear();
		// Showing new places from the map already on top must finish that map, which reports
		// handle 5, and then start a new map for handle 6.
		MapImpl.show(shown, 6, new String[] {"Paris"}, new double[] {48.86, 2.35});
		// With FLAG_ACTIVITY_SINGLE_TOP, Android hands the intent to the map on top.
		shown.onNewIntent(shadowOf(shown).getNextStartedActivity());
		final MapImpl next = Robolectric.buildActivity(MapImpl.class, shadowOf(shown).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Paris", rendered(next).markers.get(0).getTitle());
		next.finish();
		// The order is fixed: the old map's handle is reported when the new intent arrives, before
		// the new map finishes.
		assertEquals(List.of("NativeOnFinish(5)", "NativeOnFinish(6)"), NativeEngine.calls);
	}

	@Test
	public void onePlaceEndsAtZoom17() {
		final CameraPosition camera = rendered(show(new String[] {"Moscow"}, new double[] {55.75, 37.62})).camera;
		// With a single place the camera is centred on it at exactly zoom 17.
		assertEquals(17, camera.zoom, 0);
		assertEquals(55.75, camera.target.latitude, 1e-6);
	}

}
