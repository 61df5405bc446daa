/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (Play services are not served here
 * and not rebuilt): it answers that the services are there, so the app's ad branch runs with the
 * stand-in AdView.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
