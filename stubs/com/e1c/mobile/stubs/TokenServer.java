/*
 * Gives one FirebaseMessaging without initialising Firebase, and one random token kept in a static
 * field, never refreshed or deleted.
 */
package com.e1c.mobile.stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

/**
 * Stand-in for Firebase's token server: FirebaseMessaging.getInstance() gives an instance without
 * the Firebase app, and getToken() completes with the token that the server issued to this app
 * install, made once at random and then kept.
 */
@Implements(FirebaseMessaging.class)
public class TokenServer {

	private static FirebaseMessaging instance;
	private static String token;

	@Implementation
	protected static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = Shadow.newInstanceOf(FirebaseMessaging.class);
		}
		return instance;
	}

	@Implementation
	protected synchronized Task<String> getToken() {
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		return Tasks.forResult(token);
	}

}
