/*
 * Manages the app's geofences for native code and keeps three things in step: the Play services
 * GeofencingClient, the preferences file, and the in-memory monitoredRegions list loaded from that
 * file. The file stores each region as Base64 of its serialized SimpleGeofence under its ID. Adds
 * and removes are asynchronous, and the list and file change only in the success callback. Every
 * outcome is reported through NativeOnOperationFinished. The operation in flight is held in
 * pendingGeofence or removedRegions, and a new call replaces these, so callers should wait for the
 * callback before starting another.
 */
package com.e1c.mobile.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.Keep;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

class GeofenceTools {
	
	static final String PREFERENCE_FILENAME = "geofences.dat";
	
	/**
	 * Static, so each new instance overwrites it, and all callbacks report to the latest
	 * instance's handle.
	 */
	public static long NATIVE_HANDLE;
	
	public final ArrayList<SimpleGeofence> monitoredRegions = new ArrayList<>();
	
	public final Activity activity;
	public final GeofencingClient geofencingClient;
	public final SharedPreferences preferences;
	
	public SimpleGeofence pendingGeofence;
	public ArrayList<SimpleGeofence> removedRegions;
	public PendingIntent pendingIntent;
	
	@Keep
	public GeofenceTools(final Activity activity, final long nativeHandle) {
		this.activity = activity;
		NATIVE_HANDLE = nativeHandle;
		
		this.geofencingClient = LocationServices.getGeofencingClient(activity);
		this.preferences = activity.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		SimpleGeofence geofence;
		// Entries that cannot be decoded stay in the file but are left out of the list.
		for (final Map.Entry<String, ?> geofenceData: preferences.getAll().entrySet()) {
			if ((geofence = deserializeGeofence(preferences.getString(geofenceData.getKey(), null))) != null) {
				this.monitoredRegions.add(geofence);
			}
		}
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT gives every call the same PendingIntent for
	 * GeofenceBroadcastReceiver, so regions added here and at boot share one target. On Android 12
	 * and later a mutability flag is required; the intent is mutable so the location service can
	 * attach event data.
	 */
	public static PendingIntent createPendingIntent(final Context context) {
		final Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@Keep
	public static Object getMonitoredRegion(final Context context, final String regionID) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		
		// Reads the stored copy directly, so no instance is needed. An unknown ID yields null.
		return deserializeGeofence(preferences.getString(regionID, null));
	}
	
	/**
	 * A null or malformed string, or stored data of another class, throws inside the try and
	 * yields null.
	 */
	public static SimpleGeofence deserializeGeofence(final String geofenceData) {
		SimpleGeofence geofence = null;
		try {
			final byte[] buffer = Base64.decode(geofenceData, Base64.DEFAULT); 
			final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer));
			geofence = (SimpleGeofence) in.readObject();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return geofence;
	}
	
	/**
	 * Appends pendingGeofence to the list and then stores it. If serialization fails the stored
	 * value is null, which SharedPreferences treats as a removal, so the region is monitored now
	 * but not reloaded later. An ID already listed gets a second list entry while its stored entry
	 * is overwritten.
	 */
	private void onAddSuccess(final Void result) {
		monitoredRegions.add(this.pendingGeofence);
		final SharedPreferences.Editor editor = preferences.edit();
		String serializedRegion = null;
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(pendingGeofence);
			out.close();
			serializedRegion = new String(Base64.encode(buffer.toByteArray(), Base64.DEFAULT));
		} catch (IOException e) {
			e.printStackTrace();
		}
		editor.putString(this.pendingGeofence.getGeofenceID(), serializedRegion);
		editor.commit();
		NativeOnOperationFinished(NATIVE_HANDLE, true);
	}
	
	@SuppressLint({"ApplySharedPref", "MissingPermission"})
	@Keep
	public void addMonitoredRegion(final String regionID, final double latitude, final double longitude, final double radius, final String regionData, final String regionPresentation, final String ownerID) {
		// The radius is narrowed to float, the type the geofencing builder takes.
		pendingGeofence = new SimpleGeofence(regionID, latitude, longitude, (float) radius, regionData, regionPresentation, ownerID);
		
		final ArrayList<Geofence> geofencesList = new ArrayList<Geofence>();
		geofencesList.add(new Geofence.Builder()
			.setRequestId(pendingGeofence.getGeofenceID())
			.setCircularRegion(pendingGeofence.getLatitude(), pendingGeofence.getLongitude(), pendingGeofence.getRadius())
			.setExpirationDuration(Geofence.NEVER_EXPIRE)
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
			.build());
		final GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
			.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
			.addGeofences(geofencesList)
			.build();
		if (this.pendingIntent == null) {
			this.pendingIntent = createPendingIntent(activity);
		}
		// Listeners bound to the activity are removed when it stops, so a result arriving after
		// that reaches neither callback.
		final Task<Void> task = geofencingClient.addGeofences(geofencingRequest, pendingIntent);
		task.addOnSuccessListener(this.activity, this::onAddSuccess);
		task.addOnFailureListener(this.activity, (err) -> { pendingGeofence = null; NativeOnOperationFinished(NATIVE_HANDLE, false); });
	}
	@Keep
	public Object[] getMonitoredRegions(final String ownerID) {
		final ArrayList<SimpleGeofence> regionArray = new ArrayList<>();
		SimpleGeofence geofence;
		for (int i = 0; i < monitoredRegions.size(); i++) {
			geofence = this.monitoredRegions.get(i);
			if (geofence.owner.contentEquals(ownerID)) {
				regionArray.add(geofence);
			}
		}
		Collections.sort(regionArray, (a, b) -> { return a.getGeofencePresentation().compareToIgnoreCase(b.getGeofencePresentation()); });
		final SimpleGeofence[] result = new SimpleGeofence[regionArray.size()];
		regionArray.toArray(result);
		return result;
	}
	
	@Keep
	public void removeMonitoredRegion(final String[] regionIDs) {
		this.removedRegions = new ArrayList<>();
		final ArrayList<String> regionArray = new ArrayList<>();
		SimpleGeofence geofence;
		for (int i = 0; i < regionIDs.length; i++) {
			final String regionID = regionIDs[i];
			for (int j = 0; j < this.monitoredRegions.size(); j++) {
				geofence = this.monitoredRegions.get(j);
				if (regionID.contentEquals(geofence.getGeofenceID())) {
					regionArray.add(regionID);
					this.removedRegions.add(geofence);
				}
			}
		}
		this.removeRegionsFromClient(regionArray);
	}
	
	@Keep
	public void clearMonitoredRegions(final String ownerID) {
		this.removedRegions = new ArrayList<>();
		final ArrayList<String> regionArray = new ArrayList<>();
		SimpleGeofence geofence;
		for (int i = 0; i < this.monitoredRegions.size(); i++) {
			geofence = this.monitoredRegions.get(i);
			if (geofence.owner.contentEquals(ownerID)) {
				regionArray.add(geofence.getGeofenceID());
				this.removedRegions.add(geofence);
			}
		}
		this.removeRegionsFromClient(regionArray);
	}
	
	@Keep
	public boolean checkRegionsAddingPossibility(final int regionsCount) {
		// True when adding regionsCount more keeps the total within 100. With 97 monitored, 3
		// passes and 4 fails.
		return regionsCount <= (100 - this.monitoredRegions.size());
	}
	
	/**
	 * An empty list reports failure at once without calling the client. Otherwise the
	 * removedRegions entries leave the file and the list only on success. indexOf finds them by
	 * reference, because SimpleGeofence keeps Object's equals.
	 */
	public final void removeRegionsFromClient(final ArrayList<String> regionIDs) {
		if (regionIDs.size() > 0) {
			final Task<Void> task = this.geofencingClient.removeGeofences(regionIDs);
			task.addOnSuccessListener(activity, (res) -> {
				final SharedPreferences.Editor editor = preferences.edit();
				for (int i = 0; i < removedRegions.size(); i++) {
					int index = this.monitoredRegions.indexOf(removedRegions.get(i));
					editor.remove(removedRegions.get(i).getGeofenceID());
					this.monitoredRegions.remove(index);
				}
				editor.commit();
				NativeOnOperationFinished(NATIVE_HANDLE, true);
			});
			task.addOnFailureListener(activity, (err) -> { NativeOnOperationFinished(NATIVE_HANDLE, false); });
		} else {
			NativeOnOperationFinished(NATIVE_HANDLE, false);
		}
	}
	
	public static native void NativeOnOperationFinished(final long nativeHandle, final boolean isSuccess);

	/**
	 * Its serialized form is what gets stored. Changing its fields changes that form, and stored
	 * entries that no longer read back are then skipped on load.
	 */
	public static class SimpleGeofence implements Serializable {
		
		public final String geofenceId;
		public final double latitude;
		public final double longitude;
		public final float radius;
		public final String geofenceData;
		public final String geofencePresentation;
		public final String owner;
		
		public SimpleGeofence(final String geofenceId, final double latitude, final double longitude, final float radius, final String geofenceData, final String geofencePresentation, final String owner) {
			super();
			this.geofenceId = geofenceId;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.geofenceData = geofenceData;
			this.geofencePresentation = geofencePresentation;
			this.owner = owner;
		}
		
		@Keep
		public String getGeofenceID() {
			return this.geofenceId;
		}
		
		@Keep
		public String getGeofenceData() {
			return this.geofenceData;
		}
		
		@Keep
		public String getGeofencePresentation() {
			return this.geofencePresentation;
		}
		
		@Keep
		public double getLatitude() {
			return this.latitude;
		}
		
		@Keep
		public double getLongitude() {
			return this.longitude;
		}
		@Keep
		public float getRadius() {
			return this.radius;
		}
		
	}
	
}
