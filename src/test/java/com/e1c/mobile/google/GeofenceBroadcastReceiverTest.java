/*
 * End-to-end test of a geofence entry. A region is saved, the App activity is destroyed so that no
 * activity is active, and the geofencing client then delivers an enter transition for that id. The
 * receiver must tell the engine with show set to true and post a notification whose text is the
 * region's presentation.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.NativeEngine;
import com.e1c.mobile.stubs.Geofencing;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBroadcastReceiverTest {

	@Test
	public void enteredRegionShowsNotification() throws Exception {
		final ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
		final Context context = app.get().getApplication();
		shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GeofenceToolsTest.add(new GeofenceTools(app.get(), 1), "office", "Office", "owner");
		// With the activity destroyed, NativeProcessNotification gets show true and the
		// notification is posted; while App is resumed, only the engine is told.
		app.pause().stop().destroy();
		// Adding the region recorded a NativeOnOperationFinished call, which is cleared so that
		// only the receiver's call is compared.
		NativeEngine.calls.clear();

		Geofencing.client(context).deliver("office", Geofence.GEOFENCE_TRANSITION_ENTER, new Location("gps"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("NativeProcessNotification(owner, Office, com.e1c.mobile.google, data of office, false, true)"), NativeEngine.calls);
		final List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Office", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

}
