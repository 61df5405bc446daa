package com.pellevan.XnBoothBase;

import static com.pellevan.XnBoothBase.Fixtures.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsMenuTest {
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	static void click(PreferenceActivity activity, Preference preference) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) list.performItemClick(null, i, i);
		}
	}

	@Test
	public void everySettingShowsItsSummaryAndTheFolderRowOpensTheChooser() {
		PreferenceActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		String[] keys = { "use_fullscreen", "use_square", "backShare", "use_border", "line_color", "format", "quality",
				"output_size", "use_watermark", "text", "text_position", "text_color", "text_usebackcolor",
				"text_backcolor", "text_shadow" };
		for (String key : keys) assertNotNull(key, settings.findPreference(key));
		assertEquals("JPEG", settings.findPreference("format").getSummary());
		assertEquals("95", settings.findPreference("quality").getSummary());
		assertEquals("Top left", settings.findPreference("text_position").getSummary());

		Preference folder = settings.findPreference("folder");
		String root = Environment.getExternalStorageDirectory().toString();
		assertEquals(root, folder.getTitle());
		new File(root, "Booth").mkdirs();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(settings, folder);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(root, started.getStringExtra("start_dir"));
		answer(settings, started, Activity.RESULT_CANCELED, null);
		assertEquals(root, folder.getTitle());

		Activity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, started).setup().get();
		ViewGroup view = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		((ListView) view.getChildAt(1)).performItemClick(null, 0, 0);
		((ViewGroup) view.getChildAt(2)).getChildAt(1).performClick();
		answer(settings, started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(root + "/Booth", prefs.getString("folder", null));
		assertEquals(root + "/Booth", folder.getTitle());
	}

	@Test
	public void colorAndListPreferencesStoreAndSummarize() {
		PreferenceActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		Preference color = settings.findPreference("line_color");
		click(settings, color);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = dialog.getListView();
		assertEquals(9, rows.getAdapter().getCount());
		assertEquals(0xFF00FF00, ((ColorDrawable) rows.getAdapter().getView(2, null, rows).findViewById(android.R.id.text1).getBackground()).getColor());
		rows.performItemClick(null, 2, 2);
		assertEquals(0xFF00FF00, prefs.getInt("line_color", 0));
		assertEquals("Green", color.getSummary());

		((MyListPreference) settings.findPreference("output_size")).setValue("3");
		assertEquals("Original", settings.findPreference("output_size").getSummary());
		((MyEditTextPreference) settings.findPreference("text")).setText("Hello");
		assertEquals("Hello", settings.findPreference("text").getSummary());
	}

	@Test
	public void overflowMenuItems() {
		com.pellevan.XnBooth.ViewActivity activity = LoadImagesTest.launch(null).get();
		Uri facebookPage = Uri.parse("https://www.facebook.com/examplepage");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, facebookPage),
				RenderSaveShareTest.app("browser", "browser.Main"));
		Uri twitterApp = Uri.parse("twitter://twitter.com/examplepage");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, twitterApp),
				RenderSaveShareTest.app("twitter", "twitter.Main"));

		int[] items = { 1002, 1003, 1004, 1005, 1006 };
		Object[] opened = { PrefsActivity.class.getName(), Uri.parse("market://details?id=com.pellevan.XnBooth"),
				facebookPage, twitterApp, Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/+examplepage/posts") };
		for (int i = 0; i < items.length; i++) {
			// Facebook and Twitter open their app where one takes the link, else the web page.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(i == 2 || i == 3);
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(opened[i], i == 0 ? intent.getComponent().getClassName() : intent.getData());
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		shadowOf(activity).clickMenuItem(1007);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("XnBooth Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(activity).clickMenuItem(1008);
		TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_version);
		assertEquals("Version 1.0", version.getText().toString());

		shadowOf(activity).clickMenuItem(1009);
		AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(promo).getView()).setText("wrong-code");
		promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(Config.isPro);
		assertFalse(prefs.getBoolean("inapp", false));
		assertTrue(((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
	}
}
