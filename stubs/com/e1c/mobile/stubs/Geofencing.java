/*
 * Gives one geofencing client per application context. It stores each added geofence with its
 * PendingIntent under the request id, and deliver sends that intent with the extras that
 * GeofencingEvent reads.
 */
package com.e1c.mobile.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the geofencing service of the device's Play services app: LocationServices gives the
 * device's one client, which keeps each geofence added with its PendingIntent and, as the device's
 * part, delivers a transition by sending that PendingIntent with the extras that GeofencingEvent
 * reads.
 */
@Implements(LocationServices.class)
public class Geofencing {

	private static Client device;

	@Implementation
	protected static GeofencingClient getGeofencingClient(final Activity activity) {
		return client(activity);
	}

	@Implementation
	protected static GeofencingClient getGeofencingClient(final Context context) {
		return client(context);
	}

	/** The device's client; a new application, as each test has, is a new device. */
	public static synchronized Client client(final Context context) {
		if (device == null || device.context != context.getApplicationContext()) {
			device = new Client(context.getApplicationContext());
		}
		return device;
	}

	public static class Client implements GeofencingClient {

		private final Context context;
		public final Map<String, Geofence> geofences = new LinkedHashMap<>();
		private final Map<String, PendingIntent> pendingIntents = new LinkedHashMap<>();

		Client(final Context context) {
			this.context = context;
		}

		@Override
		public Task<Void> addGeofences(final GeofencingRequest request, final PendingIntent pendingIntent) {
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
			}
			for (final Geofence geofence: request.getGeofences()) {
				geofences.put(geofence.getRequestId(), geofence);
				pendingIntents.put(geofence.getRequestId(), pendingIntent);
			}
			// The returned task is already complete, while the Play services client completes it
			// asynchronously once the service answers.
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> removeGeofences(final List<String> requestIds) {
			for (final String requestId: requestIds) {
				geofences.remove(requestId);
				pendingIntents.remove(requestId);
			}
			return Tasks.forResult(null);
		}

		@Override
		public Task<Void> removeGeofences(final PendingIntent pendingIntent) {
			// Throws, unlike the Play services client, which removes every geofence registered
			// with this PendingIntent.
			throw new UnsupportedOperationException("not called by the project");
		}

		@Override
		public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
			throw new UnsupportedOperationException("not called by the project");
		}

		/** The device sees the region entered or left (a Geofence.GEOFENCE_TRANSITION_ value) at the location. */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public void deliver(final String requestId, final int transition, final Location location) throws PendingIntent.CanceledException {
			final Intent extras = new Intent();
			extras.putExtra("gms_error_code", -1);
			extras.putExtra("com.google.android.location.intent.extra.transition", transition);
			SafeParcelableSerializer.serializeIterableToIntentExtra((List<SafeParcelable>) (List) List.of(geofences.get(requestId)), extras, "com.google.android.location.intent.extra.geofence_list");
			extras.putExtra("com.google.android.location.intent.extra.triggering_location", location);
			pendingIntents.get(requestId).send(context, 0, extras);
		}

	}

}
