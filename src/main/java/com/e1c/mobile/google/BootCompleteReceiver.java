/*
 * Restores geofence monitoring after the device boots. It reads every region that GeofenceTools
 * saved in its preferences file and rebuilds each one as a never-expiring circle watched for entry
 * and exit. It then registers them all in a single request. Registration uses the same broadcast
 * PendingIntent as GeofenceTools, so regions restored here deliver their events to the same
 * receiver as regions added at run time.
 */
package com.e1c.mobile.google;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Acts only on a boot broadcast, and only when Play services reports SUCCESS.
		if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			final List<Geofence> geofencesList = new ArrayList<>();
			final SharedPreferences preferences = context.getSharedPreferences(GeofenceTools.PREFERENCE_FILENAME, Context.MODE_PRIVATE);
			GeofenceTools.SimpleGeofence geofence;
			// Each value is a Base64 string of a serialized SimpleGeofence, keyed by region ID.
			// Entries that fail to decode come back null and are skipped.
			for (final Map.Entry<String, ?> geofenceData: preferences.getAll().entrySet()) {
				if ((geofence = GeofenceTools.deserializeGeofence(preferences.getString(geofenceData.getKey(), null))) != null) {
					geofencesList.add(new Geofence.Builder()
						.setRequestId(geofence.getGeofenceID())
						.setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius())
						.setExpirationDuration(Geofence.NEVER_EXPIRE)
						.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
						.build());
				}
			}
			
			// No request is sent without geofences, so an empty or wholly unreadable file
			// registers nothing.
			if (geofencesList.size() > 0) {
				final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
				// INITIAL_TRIGGER_ENTER makes a region the device is already inside report an
				// entry as soon as it is added.
				final GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
					.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
					.addGeofences(geofencesList)
					.build();
				geofencingClient.addGeofences(geofencingRequest, GeofenceTools.createPendingIntent(context));
			}
		}
	}
	
}
