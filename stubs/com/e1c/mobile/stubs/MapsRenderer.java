/*
 * Shadows SupportMapFragment, GoogleMap and CameraUpdateFactory. A fragment makes one map, hands
 * it over on the main looper and then loads it once, which reports the first camera. Each later
 * camera move is stored and reported on a later main-looper turn. Bounds updates are fitted to the
 * size of the fragment's view.
 */
package com.e1c.mobile.stubs;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps renderer of the device's Play services app: a SupportMapFragment delivers
 * its one map on the main looper; the map keeps its markers and moves its camera, reporting its
 * first camera once after it loads and each new one to the camera listener set when the report
 * runs. Cameras that fit bounds are worked out in Web Mercator with 256 px tiles for the map's view.
 */
public final class MapsRenderer {

	private static final float MAX_ZOOM = 21;

	private static void post(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	@Implements(SupportMapFragment.class)
	public static class Fragment {

		@RealObject
		private SupportMapFragment fragment;
		private GoogleMap map;

		@Implementation
		protected void getMapAsync(final OnMapReadyCallback callback) {
			if (map == null) {
				map = Shadow.newInstanceOf(GoogleMap.class);
				((Map) Shadow.extract(map)).fragment = fragment;
			}
			post(() -> {
				callback.onMapReady(map);
				((Map) Shadow.extract(map)).load();
			});
		}

	}

	@Implements(GoogleMap.class)
	public static class Map {

		public final List<MarkerOptions> markers = new ArrayList<>();
		public CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
		private GoogleMap.OnCameraChangeListener listener;
		private SupportMapFragment fragment;
		private boolean loaded;

		void load() {
			if (!loaded) {
				loaded = true;
				report();
			}
		}

		private void report() {
			final CameraPosition reported = camera;
			post(() -> {
				if (listener != null) {
					listener.onCameraChange(reported);
				}
			});
		}

		@Implementation
		protected Marker addMarker(final MarkerOptions options) {
			markers.add(options);
			// Returns null, unlike the Maps SDK, which returns the added Marker; the options are
			// only recorded in markers.
			return null;
		}

		@Implementation
		protected void setOnCameraChangeListener(final GoogleMap.OnCameraChangeListener listener) {
			this.listener = listener;
		}

		@Implementation
		protected void moveCamera(final CameraUpdate update) {
			final Object target = ObjectWrapper.unwrap(update.zza());
			camera = (target instanceof CameraPosition) ? (CameraPosition) target : fit((Object[]) target);
			report();
		}

		/** The camera centred on bounds at the largest zoom at which they fit the view less padding. */
		private CameraPosition fit(final Object[] boundsAndPadding) {
			final LatLngBounds bounds = (LatLngBounds) boundsAndPadding[0];
			final int padding = (Integer) boundsAndPadding[1];
			final View view = fragment.requireView();
			final double west = x(bounds.southwest.longitude);
			double east = x(bounds.northeast.longitude);
			if (east < west) {
				east += 1;
			}
			final double north = y(bounds.northeast.latitude);
			final double south = y(bounds.southwest.latitude);
			final double scale = Math.min((view.getWidth() - 2 * padding) / (east - west), (view.getHeight() - 2 * padding) / (south - north)) / 256;
			final float zoom = (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2));
			final double centreY = (north + south) / 2;
			return CameraPosition.fromLatLngZoom(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centreY)))), (west + east) / 2 * 360 - 180), zoom);
		}

		/** World x of a longitude, 0 to 1 from west to east. */
		private static double x(final double longitude) {
			return (longitude + 180) / 360;
		}

		/** World y of a latitude, 0 to 1 from north to south. */
		private static double y(final double latitude) {
			final double sin = Math.sin(Math.toRadians(latitude));
			return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		}

	}

	@Implements(CameraUpdateFactory.class)
	public static class Cameras {

		@Implementation
		protected static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
			return update(new Object[] {bounds, padding});
		}

		@Implementation
		protected static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
			return update(CameraPosition.fromLatLngZoom(target, zoom));
		}

		private static CameraUpdate update(final Object target) {
			return ReflectionHelpers.callConstructor(CameraUpdate.class, ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(target)));
		}

	}

}
