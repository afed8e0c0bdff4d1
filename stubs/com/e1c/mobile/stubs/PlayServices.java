/*
 * Reports availability only from whether the package com.google.android.gms is installed, never
 * checking its version or the other states that GoogleApiAvailability reports.
 */
package com.e1c.mobile.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the presence of the Play services app on the device: SUCCESS when the package
 * com.google.android.gms is installed, else SERVICE_MISSING; install puts it on the device.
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

	/** The device gets the Play services app. */
	public static void install(final Context context) {
		final PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		Shadows.shadowOf(context.getPackageManager()).installPackage(playServices);
	}

}
