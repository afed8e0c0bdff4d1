package com.e1c.mobile;

import com.e1c.mobile.google.MapImpl;
import com.e1c.mobile.google.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's native engine: Robolectric shadows that take the project's Native*
 * calls, record each in calls and print it.
 */
public final class NativeEngine {

	/** What the engine was told, oldest first; a test clears it before it starts. */
	public static final List<String> calls = new ArrayList<>();

	static void told(final String call) {
		calls.add(call);
		System.out.println("engine told: " + call);
	}

	@Implements(className = "com.e1c.mobile.google.GeofenceTools")
	public static class Geofences {
		@Implementation
		protected static void NativeOnOperationFinished(final long nativeHandle, final boolean isSuccess) {
			told("NativeOnOperationFinished(" + nativeHandle + ", " + isSuccess + ")");
		}
	}

	@Implements(Utils.class)
	public static class Notifications {
		@Implementation
		protected static void NativeProcessNotification(final String base, final String text, final String title, final String data, final boolean forcedDisplay, final boolean show) {
			told("NativeProcessNotification(" + base + ", " + text + ", " + title + ", " + data + ", " + forcedDisplay + ", " + show + ")");
		}
	}

	@Implements(MapImpl.class)
	public static class Map extends ShadowActivity {
		@Implementation
		protected void NativeOnFinish(final long nativeHandle) {
			told("NativeOnFinish(" + nativeHandle + ")");
		}
	}

}
