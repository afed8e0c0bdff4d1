/*
 * Checks MapImpl's geocoding helpers against the list of known addresses. A location lookup
 * returns the first address, the query "tverskaya" resolves to the Tverskaya Street entry, and no
 * match or a latitude above 90 gives null instead of throwing. The list is cleared before each
 * test so addresses added by one test cannot leak into the next.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;
import android.location.Geocoder;

import com.e1c.mobile.App;
import com.e1c.mobile.stubs.Geocoding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GeocodingTest {

	private final Geocoder geocoder = MapImpl.getGeoCoder(Robolectric.buildActivity(App.class).create().get());

	@Before
	public void start() {
		// known is a static list shared by every test in the run, hence the reset.
		Geocoding.known.clear();
	}

	private static Address address(final String line, final double latitude, final double longitude) {
		final Address address = new Address(Locale.ROOT);
		address.setAddressLine(0, line);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}

	@Test
	public void firstAddressFound() {
		Geocoding.known.addAll(List.of(address("Red Square, Moscow", 55.754, 37.620), address("Tverskaya Street, Moscow", 55.764, 37.606)));
		assertEquals("Red Square, Moscow", MapImpl.getAddressByLocation(geocoder, 55.75, 37.62).getAddressLine(0));
		assertEquals(55.764, MapImpl.getLocationByAddress(geocoder, "tverskaya").getLatitude(), 0);
	}

	@Test
	public void noneFoundGivesNull() {
		assertNull(MapImpl.getAddressByLocation(geocoder, 55.75, 37.62));
		assertNull(MapImpl.getLocationByAddress(geocoder, "Nowhere"));
	}

	@Test
	public void latitudeOutOfRangeGivesNull() {
		Geocoding.known.add(address("Red Square, Moscow", 55.754, 37.620));
		// Latitude 91 lies outside the valid range of -90 to 90, so null comes back even though an
		// address is known.
		assertNull(MapImpl.getAddressByLocation(geocoder, 91, 37.62));
	}

}
