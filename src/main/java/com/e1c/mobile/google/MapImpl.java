/*
 * Shows a full-screen Google map with one titled marker per point and offers geocoding helpers.
 * show packs the native handle, the titles and a flat coordinate array into the launch intent.
 * onCreate unpacks them into latLngs and markerOptions and requests the map, and onMapReady adds
 * the markers once the map exists. Every close goes through finish, which notifies native code
 * with the stored handle.
 */
package com.e1c.mobile.google;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapImpl extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Stays 0 when the launch intent has no extras.
	 */
	public long nativeHandle;
	public GoogleMap googleMap;
	public final ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
	public final ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
	
	@Keep
	public static void show(final Activity activity, final long nativeHandle, final String[] titles, final double[] coords) {
		final Intent intent = new Intent(activity, MapImpl.class);
		final Bundle bundle = new Bundle();
		bundle.putLong("native", nativeHandle);
		bundle.putStringArray("titles", titles);
		bundle.putDoubleArray("coords", coords);
		intent.putExtras(bundle);
		// SINGLE_TOP sends a show made while this map is on top to onNewIntent instead of stacking
		// a second map.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
	
	@Keep
	public static Geocoder getGeoCoder(final Activity activity) {
		Geocoder geocoder = null;
		// Null when the platform has no geocoding backend, so callers must check before using the
		// lookups below.
		if (Geocoder.isPresent()) {
			geocoder = new Geocoder(activity);
		}
		return geocoder;
	}
	
	@Keep
	public static Address getAddressByLocation(final Geocoder geocoder, final double latitude, final double longitude) {
		try {
			// Takes only the best match. Returns null when there is no match or the lookup throws.
			final List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses.size() > 0) {
				return addresses.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Keep
	public static Address getLocationByAddress(final Geocoder geocoder, final String address) {
		try {
			// Returns null when there is no match or on an IOException.
			final List<Address> addresses = geocoder.getFromLocationName(address, 1);
			if (addresses.size() > 0) {
				return addresses.get(0);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private native void NativeOnFinish(final long nativeHandle);
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setContentView(R.layout.map_impl_google);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			this.nativeHandle = bundle.getLong("native");
			final String[] titles = bundle.getStringArray("titles");
			final double[] coords = bundle.getDoubleArray("coords");
			// coords holds latitude and longitude pairs in title order, two values per title. For
			// example, titles {"A","B"} with coords {55.7, 37.6, 59.9, 30.3} put A at (55.7, 37.6)
			// and B at (59.9, 30.3). titles must be present whenever coords is non-empty.
			if (coords != null && coords.length > 0) {
				for (int i = 0; i < titles.length; i++) {
					final LatLng latLng = new LatLng(coords[(i * 2) + 0], coords[(i * 2) + 1]);
					this.latLngs.add(latLng);
					this.markerOptions.add(new MarkerOptions().position(latLng).title(titles[i]));
				}
			}
		}
		
		// The map arrives later in onMapReady. onResume asks again while it is still null.
		if (this.googleMap == null) {
			((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(this);
		}
		
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		if (this.googleMap == null) {
			((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(this);
		}
	}
	
	@Override
	protected final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// show on a map already on top: the shown places are finished, and a new map shows the new
		// ones.
		this.finish();
		this.startActivity(intent);
	}
	
	@Override
	public final void onMapReady(final GoogleMap googleMap) {
		// Both onCreate and onResume may ask before the first map arrives; only that one is set up.
		if (this.googleMap != null) {
			return;
		}
		this.googleMap = googleMap;
		if (!this.latLngs.isEmpty()) {
			// The camera listener is installed only when there are points to show.
			this.googleMap.setOnCameraChangeListener(new CameraBoundsListener(this));
		}
		for (final MarkerOptions options: this.markerOptions) {
			this.googleMap.addMarker(options);
		}
	}
	
	@Override
	public final void finish() {
		// Native code is told before the activity closes, including the close that onNewIntent
		// performs.
		this.NativeOnFinish(nativeHandle);
		super.finish();
	}

}
