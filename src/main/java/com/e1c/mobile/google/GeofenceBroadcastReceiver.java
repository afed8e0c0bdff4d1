/*
 * Turns geofence transitions from a broadcast into app notifications: for each triggering geofence
 * it looks up the region saved under the same request id and passes that region's owner,
 * presentation and data to Utils.showNotification under the keys base, text and data.
 */
package com.e1c.mobile.google;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the transitions that Play services sends to GeofenceTools.createPendingIntent and hands
 * each triggering region to the app as a push message would be.
 */
public class GeofenceBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// A null event or one that carries an error code produces nothing, and no failure is
		// reported anywhere.
		if (event != null && !event.hasError()) {
			GeofenceTools.SimpleGeofence region;
			for (final Geofence geofence: event.getTriggeringGeofences()) {
				// Regions removed since the request was made are no longer saved and are skipped.
				if ((region = (GeofenceTools.SimpleGeofence) GeofenceTools.getMonitoredRegion(context, geofence.getRequestId())) != null) {
					final Map<String, String> data = new HashMap<>();
					data.put("base", region.owner);
					data.put("text", region.getGeofencePresentation());
					data.put("data", region.getGeofenceData());
					Utils.showNotification(context, data);
				}
			}
		}
	}
	
}
