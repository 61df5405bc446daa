/*
 * Keeps a launch count and the first launch time in the "apprater" preferences, and asks the user
 * to rate the app once both thresholds below are reached. app_launched must be given an Activity,
 * because the dialog is built on it. Choosing rate or "No thanks" stores dontshowagain, and from
 * then on app_launched returns at once and stops counting. "Later" stores nothing, so each later
 * launch past the thresholds asks again.
 */
package com.pellevan.XnBoothBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Counts launches and days since the first one; past both thresholds it asks once to rate the
 * app. "Later" asks again at a later launch, "No thanks" never again.
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		// This check comes first, so once the flag is set the count and the first launch time stay
		// frozen.
		if (prefs.getBoolean("dontshowagain", false)) return;

		SharedPreferences.Editor editor = prefs.edit();
		// The count includes this launch: a stored 6 becomes 7, which meets LAUNCHES_UNTIL_PROMPT.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A value of 0 means no time was stored yet, so only the first call records one.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		editor.commit();

		// Both conditions must hold. With 3 days the clock must reach firstLaunch + 259,200,000
		// ms, and 24L keeps the product in long arithmetic.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog((Activity) context, editor);
		}
	}

	private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.rate_this_app)
		.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
		.setPositiveButton(R.string.rate_this_app, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("dontshowagain", true).commit();
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Config.marketLink(activity)));
			}
		}).setNeutralButton("Later", null)
		.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the same flag as rating, but opens nothing.
				editor.putBoolean("dontshowagain", true).commit();
			}
		}).show();
	}
}
