/*
 * Tests the push path. A received message or data map goes through Utils.showNotification, which
 * reports to the engine via NativeProcessNotification and posts a notification when no App
 * activity is active. The cases cover channel choice by sound setting and data content, the
 * defaults before Android O, the local title resource, empty input, a changed channel replaced
 * under a versioned id, trimming of old notifications, and channel id naming.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.e1c.mobile.App;
import com.e1c.mobile.NativeEngine;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void start() {
		NativeEngine.calls.clear();
	}

	@Test
	public void messageShowsNotificationAndTellsEngine() {
		final PushNotificationReceiver service = Robolectric.setupService(PushNotificationReceiver.class);
		// text and title become the notification's text and title. base and data are absent and
		// reach the engine as empty strings, not "null".
		service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("text", "Hello").addData("title", "Greeting").build());

		// forcedDisplay is false and show is true, because no activity is running and the
		// notification is therefore posted.
		assertEquals(List.of("NativeProcessNotification(, Hello, Greeting, , false, true)"), NativeEngine.calls);
		final List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		final Notification notification = shown.get(0);
		assertEquals("Greeting", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("1c_mobile_channel_silent", notification.getChannelId());
		assertEquals(R.drawable.pushsmallicon, notification.getSmallIcon().getResId());
		assertEquals(App.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void dataPicksMessagesAndCallsChannels() {
		final List<String> channels = new ArrayList<>();
		for (final String key: List.of("conversationId", "conferenceId")) {
			// JSON data holding conversationId goes to the messages channel and conferenceId to
			// the calls channel. cancelAll empties the manager so that get(0) reads each new
			// notification.
			Utils.showNotification(context, Map.of("text", "Hello", "sound", "default", "data", "{\"" + key + "\":\"" + "0".repeat(40) + "\"}"));
			channels.add(shadowOf(manager).getAllNotifications().get(0).getChannelId());
			manager.cancelAll();
		}
		assertEquals(List.of("1c_mobile_channel_ecsmessages", "1c_mobile_channel_ecscalls"), channels);
	}

	@Test
	public void messageSoundToggledOffGoesToSilentChannel() {
		// ecsntfsound set to false in the notifications preferences overrides the default sound
		// for messages and selects the _silent variant, whose channel has no sound.
		context.getSharedPreferences("notifications", Context.MODE_PRIVATE).edit().putBoolean("ecsntfsound", false).commit();
		Utils.showNotification(context, Map.of("text", "Hello", "sound", "default", "data", "{\"conversationId\":\"" + "0".repeat(40) + "\"}"));
		final String channelId = shadowOf(manager).getAllNotifications().get(0).getChannelId();
		assertEquals("1c_mobile_channel_ecsmessages_silent", channelId);
		assertNull(manager.getNotificationChannel(channelId).getSound());
	}

	@Test
	public void defaultSoundBeforeAndroidOKeepsSoundWithVibration() {
		// SDK_INT is static, so lowering it to 25 would leak into later tests unless the finally
		// block sets it back.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			Utils.showNotification(context, Map.of("text", "Hello", "sound", "default"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
		// Below O, the default sound is expressed through the notification's defaults field, with
		// sound, vibration and lights all set.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shadowOf(manager).getAllNotifications().get(0).defaults);
	}

	@Test
	public void activeAppTellsEngineOnly() {
		final ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
		try {
			Utils.showNotification(context, Map.of("text", "Hello", "title", "Greeting"));
		} finally {
			app.pause().stop().destroy();
		}
		assertEquals(List.of("NativeProcessNotification(, Hello, Greeting, , false, false)"), NativeEngine.calls);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void localTitleNamesStringResource() {
		// localTitle names a string resource; NOTIFICATION_CHANNEL_NAME_CALLS resolves to Calls
		// and becomes the title.
		Utils.showNotification(context, Map.of("text", "Hello", "localTitle", "NOTIFICATION_CHANNEL_NAME_CALLS"));
		assertEquals("Calls", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void emptyDataOrMissingTextShowsNothing() {
		// Without a text key nothing happens at all, and not even the engine is told.
		Utils.showNotification(context, Map.of());
		Utils.showNotification(context, Map.of("title", "Greeting"));
		assertTrue(NativeEngine.calls.isEmpty());
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void changedChannelIsReplacedUnderNewVersion() {
		// A channel already registered under the plain messages id and named Old counts as
		// changed. getOrCreateChannel deletes it, creates one under an id with a _v_ suffix named
		// Messages, and stores the new id in the notifications preferences under the plain id.
		manager.createNotificationChannel(new NotificationChannel("1c_mobile_channel_ecsmessages", "Old", NotificationManager.IMPORTANCE_HIGH));
		final NotificationChannel channel = Utils.getOrCreateChannel(context, manager, ChannelTypes.MESSAGES, "default");
		assertTrue(channel.getId(), channel.getId().startsWith("1c_mobile_channel_ecsmessages_v_"));
		assertEquals("Messages", channel.getName());
		assertEquals(channel.getId(), context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("1c_mobile_channel_ecsmessages", null));
		assertNull(manager.getNotificationChannel("1c_mobile_channel_ecsmessages"));
	}

	@Test
	public void oldestNotificationsBeyond48AreCancelled() {
		for (int id = 1; id <= 50; id++) {
			manager.notify(id, new Notification.Builder(context, "old").build());
		}
		// 50 - 2 = 48 old notifications remain, and the new one makes 49.
		Utils.showNotification(context, Map.of("text", "Hello"));
		// 2 of the 50 are cancelled before the new one is posted.
		assertEquals(49, shadowOf(manager).size());
	}

	@Test
	public void channelIdForEachKind() {
		// MESSAGES ignores the sound name. DEFAULT maps null to silent and "default" to _default,
		// and any other name is appended after _default_.
		assertEquals("1c_mobile_channel_ecsmessages", Utils.getChannelId(ChannelTypes.MESSAGES, "bell.mp3"));
		assertEquals("1c_mobile_channel_silent", Utils.getChannelId(ChannelTypes.DEFAULT, null));
		assertEquals("1c_mobile_channel_default", Utils.getChannelId(ChannelTypes.DEFAULT, "default"));
		assertEquals("1c_mobile_channel_default_bell.mp3", Utils.getChannelId(ChannelTypes.DEFAULT, "bell.mp3"));
	}

}
