package com.e1c.mobile.stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the presence of the Play services app on the device: SUCCESS when the package
 * com.google.android.gms is installed, else SERVICE_MISSING.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {

	@Implementation
	protected int isGooglePlayServicesAvailable(final Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

}
