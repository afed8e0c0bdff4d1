package com.e1c.mobile;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the platform's main activity, which the native engine owns and which
 * Utils.showNotification finds by reflection: sActivity is the latest instance, active while resumed.
 */
public class App extends Activity {

	static App sActivity;

	private boolean active;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		sActivity = null;
		super.onDestroy();
	}

	boolean isActive() {
		return active;
	}

}
