/*
 * Starts the app the way the launcher does and checks its first screen. It then checks, across
 * several launches of ViewActivity, when AppRater's prompt appears.
 */
package com.pellevan.XnBoothBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	@SuppressWarnings("unchecked")
	public void launcherShowsBarsAdAndLoadMenu() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the package's launch intent, so the test follows whatever
		// the manifest names as launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Expects 15 layout buttons and 12 effect buttons.
		assertEquals(15, ((ViewGroup) activity.findViewById(R.id.layoutLayoutBar)).getChildCount());
		assertEquals(12, ((ViewGroup) activity.findViewById(R.id.layoutEffectBar)).getChildCount());
		assertTrue(((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(menu.getContentView().findViewById(R.id.gallery));
		// The load menu is already showing without any user action.
		assertTrue(menu.isShowing());
	}

	@Test
	public void appRaterAsksOnceAfterEnoughLaunchesAndDays() {
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		// Stores a count of 5 and a first launch 4 days back. The next launch makes 6 and shows
		// nothing. The one after makes 7 and asks, since 4 days exceed the 3 needed.
		rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
		LoadImagesTest.launch(null);
		assertNull(ShadowDialog.getLatestDialog());
		LoadImagesTest.launch(null);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// "No thanks" sets dontshowagain, so after the dialogs are reset the third launch shows
		// none.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowDialog.reset();
		LoadImagesTest.launch(null);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
