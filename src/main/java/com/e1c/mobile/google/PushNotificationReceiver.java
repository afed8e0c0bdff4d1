/*
 * Handles Firebase Cloud Messaging traffic. Each message is shown as a notification, and each new
 * token is cached for DevicePushTokenGetter.
 */
package com.e1c.mobile.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushNotificationReceiver extends FirebaseMessagingService {
	
	@Override
	public final void onMessageReceived(final RemoteMessage message) {
		final RemoteMessage.Notification notif = message.getNotification();
		final Map<String, String> data = message.getData();
		// The notification title and body are copied into the data map as "title" and "text",
		// replacing any data keys of those names.
		if (notif != null) {
			if (notif.getTitle() != null) {
				data.put("title", notif.getTitle());
			}
			if (notif.getBody() != null) {
				data.put("text", notif.getBody());
			}
		}
		Utils.showNotification(this, data);
	}
	
	@Override
	public final void onNewToken(final String newToken) {
		super.onNewToken(newToken);
		// An empty token is not stored, so the previously cached one is kept.
		if (!newToken.isEmpty()) {
			final SharedPreferences preferences = getSharedPreferences("notifications", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString("googledevicepushtoken", newToken);
			editor.commit();
		}
	}
	
}
