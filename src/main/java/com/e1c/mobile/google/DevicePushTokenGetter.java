/*
 * Supplies the Firebase Cloud Messaging token and caches the last good one under
 * "googledevicepushtoken" in the "notifications" preferences, the same entry that
 * PushNotificationReceiver.onNewToken updates.
 */
package com.e1c.mobile.google;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

public class DevicePushTokenGetter {
	
	@Keep
	public DevicePushTokenGetter() {}
	
	@Keep
	public static String getPushToken(final Context context) {
		String pushToken = null;
		try {
			// Tasks.await blocks the calling thread until Firebase answers. Any exception leaves
			// the token null, so the cached value is used instead.
			pushToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing or empty token returns the cached one, which may itself be null.
		if (pushToken == null || pushToken.isEmpty()) {
			final SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			pushToken = preferences.getString("googledevicepushtoken", null);
		} else {
			final SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString("googledevicepushtoken", pushToken);
			editor.commit();
		}
		return pushToken;
	}
	
	/**
	 * Checks only the cache and never asks Firebase.
	 */
	@Keep
	public static boolean hasPushToken(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		final String pushToken = preferences.getString("googledevicepushtoken", null);
		return (pushToken != null && !pushToken.isEmpty());
	}
	
}
