package com.e1c.mobile.google;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.stubs.Geocoding;
import com.e1c.mobile.stubs.Geofencing;
import com.e1c.mobile.stubs.MapsRenderer;
import com.e1c.mobile.stubs.PlayServices;
import com.e1c.mobile.stubs.ReviewService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * The start: plays the native engine's calling part in Robolectric, each job's entry point in turn,
 * and prints what comes back and what the engine is told. Where a job needs the device's part, it
 * does that through the stand-ins. Run it with: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

	private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

	private static void print(final String call, final Object result) {
		System.out.println(call + " -> " + result);
	}

	/** Prints the one notification on show, then the user dismisses it. */
	private void printNotification(final Context context) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification shown = shadowOf(manager).getAllNotifications().get(0);
		print("notification shown", shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT) + " on " + shown.getChannelId());
		manager.cancelAll();
	}

	@Test
	public void run() throws Exception {
		final ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
		final App app = controller.get();
		final Context context = app.getApplication();

		// Play services check, before and after the device has the Play services app.
		print("Utils.checkServices", Utils.checkServices(app));
		PlayServices.install(context);
		print("Utils.checkServices", Utils.checkServices(app));

		// A push arrives while the app is in the background, then the engine asks for the token.
		controller.pause();
		Robolectric.setupService(PushNotificationReceiver.class).onMessageReceived(new RemoteMessage.Builder("engine@fcm.googleapis.com").addData("title", "Example").addData("text", "A push message").build());
		printNotification(context);
		print("DevicePushTokenGetter.getPushToken", Executors.newSingleThreadExecutor().submit(() -> DevicePushTokenGetter.getPushToken(app)).get());
		print("DevicePushTokenGetter.hasPushToken", DevicePushTokenGetter.hasPushToken(app));

		// Geofences.
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final GeofenceTools tools = new GeofenceTools(app, 42);
		tools.addMonitoredRegion("office", 55.7520, 37.6175, 200, "{\"place\":\"office\"}", "Office", "owner");
		mainLooper.idle();
		tools.addMonitoredRegion("home", 55.7339, 37.5880, 150, "{\"place\":\"home\"}", "Home", "owner");
		mainLooper.idle();
		final List<String> listed = new ArrayList<>();
		for (final Object region: tools.getMonitoredRegions("owner")) {
			listed.add(((GeofenceTools.SimpleGeofence) region).getGeofencePresentation());
		}
		print("GeofenceTools.getMonitoredRegions(owner)", listed);
		final Location here = new Location("gps");
		here.setLatitude(55.7521);
		here.setLongitude(37.6176);
		Geofencing.client(context).deliver("office", Geofence.GEOFENCE_TRANSITION_ENTER, here);
		mainLooper.idle();
		printNotification(context);

		// The device restarts and forgets its geofences; the boot broadcast adds the saved ones again.
		Geofencing.client(context).geofences.clear();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		mainLooper.idle();
		print(BootCompleteReceiver.class.getSimpleName() + ": geofences on the device", Geofencing.client(context).geofences.keySet());

		tools.removeMonitoredRegion(new String[] {"office"});
		mainLooper.idle();
		tools.clearMonitoredRegions("owner");
		mainLooper.idle();
		print("after remove and clear: geofences on the device", Geofencing.client(context).geofences.keySet());

		// A map with two places, set up as Android starts it, then closed.
		MapImpl.show(app, 7, new String[] {"Office", "Home"}, new double[] {55.7520, 37.6175, 55.7339, 37.5880});
		final MapImpl map = Robolectric.buildActivity(MapImpl.class, shadowOf(app).getNextStartedActivity()).setup().get();
		mainLooper.idle();
		final MapsRenderer.Map rendered = Shadow.extract(map.googleMap);
		final List<String> markers = new ArrayList<>();
		for (final MarkerOptions marker: rendered.markers) {
			markers.add(marker.getTitle());
		}
		print("MapImpl markers", markers);
		print("MapImpl camera", rendered.camera);
		map.finish();

		// Geocoding against the addresses that the device's geocoder knows.
		final Address office = new Address(Locale.ROOT);
		office.setAddressLine(0, "Red Square, 1, Moscow");
		office.setLatitude(55.7520);
		office.setLongitude(37.6175);
		Geocoding.known.add(office);
		final Geocoder geocoder = MapImpl.getGeoCoder(app);
		print("MapImpl.getAddressByLocation", MapImpl.getAddressByLocation(geocoder, 55.7521, 37.6176).getAddressLine(0));
		final Address found = MapImpl.getLocationByAddress(geocoder, "Red Square");
		print("MapImpl.getLocationByAddress", found.getLatitude() + ", " + found.getLongitude());

		// In-app review.
		Utils.showInputAppRate(app);
		mainLooper.idle();
		print("Utils.showInputAppRate: review flow launched on App", ReviewService.launchedOn == app);
	}

}
