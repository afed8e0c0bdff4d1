/*
 * Answers Geocoder lookups from the static list known, and isPresent is always true. A name
 * matches any address line that contains it, ignoring case, and the bounding box arguments are
 * ignored, unlike Android, which limits results to that box.
 */
package com.e1c.mobile.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's geocoding service, which Geocoder's synchronous lookups ask through
 * their listener forms. Robolectric's own geocoder leaves getFromLocationName(String, int)
 * unanswered on SDK 35, so this replaces it. It knows the addresses in known: a location gives them
 * nearest first, a name those with an address line that holds it.
 */
@Implements(Geocoder.class)
public class Geocoding {

	public static final List<Address> known = new ArrayList<>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected void getFromLocation(final double latitude, final double longitude, final int maxResults, final Geocoder.GeocodeListener listener) {
		if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
			throw new IllegalArgumentException("no such place: " + latitude + ", " + longitude);
		}
		final float[] distance = new float[1];
		final List<Address> found = new ArrayList<>(known);
		found.sort(Comparator.comparingDouble(address -> {
			Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
			return distance[0];
		}));
		listener.onGeocode(found.subList(0, Math.min(maxResults, found.size())));
	}

	@Implementation
	protected void getFromLocationName(final String locationName, final int maxResults, final double lowerLeftLatitude, final double lowerLeftLongitude, final double upperRightLatitude, final double upperRightLongitude, final Geocoder.GeocodeListener listener) {
		final List<Address> found = new ArrayList<>();
		for (final Address address: known) {
			for (int i = 0; i <= address.getMaxAddressLineIndex() && found.size() < maxResults; i++) {
				if (address.getAddressLine(i).toLowerCase(Locale.ROOT).contains(locationName.toLowerCase(Locale.ROOT))) {
					found.add(address);
					break;
				}
			}
		}
		listener.onGeocode(found);
	}

}
