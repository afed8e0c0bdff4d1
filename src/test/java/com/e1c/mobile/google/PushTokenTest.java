/*
 * Tests push token handling. onNewToken caches a non-empty token in the notifications preferences
 * under googledevicepushtoken. getPushToken on a worker thread fetches the FirebaseMessaging token
 * and caches it, and on the main thread it returns the cached value.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void newTokenIsCachedAndEmptyOneIgnored() {
		final PushNotificationReceiver service = Robolectric.setupService(PushNotificationReceiver.class);
		assertFalse(DevicePushTokenGetter.hasPushToken(context));
		service.onNewToken("token-1");
		// The empty token is ignored, so token-1 stays cached.
		service.onNewToken("");
		assertTrue(DevicePushTokenGetter.hasPushToken(context));
		assertEquals("token-1", context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("googledevicepushtoken", null));
	}

	@Test
	public void workerThreadGetsServerTokenAndCachesIt() throws Exception {
		// This runs on its own executor because the server fetch is taken only off the main
		// thread.
		final String fromServer = Executors.newSingleThreadExecutor().submit(() -> DevicePushTokenGetter.getPushToken(context)).get();
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), fromServer);
		assertEquals(fromServer, context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("googledevicepushtoken", null));
	}

	@Test
	public void mainThreadFallsBackToCache() {
		Robolectric.setupService(PushNotificationReceiver.class).onNewToken("cached");
		assertEquals("cached", DevicePushTokenGetter.getPushToken(context));
	}

}
