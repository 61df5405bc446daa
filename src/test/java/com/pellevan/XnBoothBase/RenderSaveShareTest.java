package com.pellevan.XnBoothBase;

import static com.pellevan.XnBoothBase.Fixtures.idle;
import static com.pellevan.XnBoothBase.Fixtures.media;
import static com.pellevan.XnBoothBase.Fixtures.picture;
import static com.pellevan.XnBoothBase.NativeLibraryTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RenderSaveShareTest {
	static final int SAVE = 1001, SHARE = 1000;
	final File booth = new File(Environment.getExternalStorageDirectory(), "XnBooth");
	SharedPreferences prefs;

	@Before
	public void setUp() {
		Fixtures.host();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A picture full of detail, so that JPEG quality shows in the file's size. */
	static Uri noise() throws Exception {
		Bitmap bm = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) bm.setPixel(x, y, 0xFF000000 | random.nextInt());
		File file = picture("noise.jpg", 1, 1, 0);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return media(file);
	}

	static Activity launchWith(Uri... uris) {
		java.util.ArrayList<Uri> list = new java.util.ArrayList<Uri>(java.util.Arrays.asList(uris));
		return LoadImagesTest.launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, list)).get();
	}

	/** The saved file: the only one in the booth folder beside output.jpg. */
	File saved() {
		for (File f : booth.listFiles()) if (!f.getName().equals("output.jpg")) return f;
		return null;
	}

	File save(Activity activity) {
		for (File f : booth.listFiles()) f.delete();
		assertTrue(shadowOf(activity).clickMenuItem(SAVE));
		idle();
		return saved();
	}

	@Test
	public void layoutAndEffectChoicesRenderOutputAndPlayTheBannerEveryFourth() throws Exception {
		Activity activity = launchWith(media(picture("red.jpg", 200, 100, Color.RED)));
		View adPro = activity.findViewById(R.id.adPro);
		int played = shadowOf(adPro).getAnimations().size();
		assertTrue(played > 0);

		((ViewGroup) activity.findViewById(R.id.layoutLayoutBar)).getChildAt(3).performClick();
		((ViewGroup) activity.findViewById(R.id.layoutEffectBar)).getChildAt(3).performClick();
		idle();
		Bitmap output = BitmapFactory.decodeFile(new File(booth, "output.jpg").getPath());
		assertEquals(640, output.getWidth());
		assertColor(Color.CYAN, output.getPixel(160, 80));
		assertColor(Color.CYAN, output.getPixel(480, 240));
		assertColor(Color.WHITE, output.getPixel(320, 80));
		assertEquals(played, shadowOf(adPro).getAnimations().size());

		activity.findViewById(R.id.barDice).performClick();
		activity.findViewById(R.id.barDice).performClick();
		idle();
		assertTrue(shadowOf(adPro).getAnimations().size() > played);
		adPro.performClick();
		assertEquals(Uri.parse("market://details?id=com.pellevan.XnBoothPro"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void saveWritesTheFormatSizeAndQualityOfTheSettings() throws Exception {
		Activity activity = launchWith(noise());
		prefs.edit().putString("format", "1").putString("output_size", "0").commit();
		File png = save(activity);
		assertTrue(png.getName().endsWith(".png"));
		assertEquals(320, BitmapFactory.decodeFile(png.getPath()).getWidth());
		Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(row.moveToLast());
		assertEquals(png.getPath(), row.getString(row.getColumnIndex(MediaStore.Images.Media.DATA)));

		prefs.edit().putString("format", "0").putString("output_size", "2").putString("quality", "100").commit();
		File best = save(activity);
		assertTrue(best.getName().endsWith(".jpg"));
		assertEquals(1280, BitmapFactory.decodeFile(best.getPath()).getWidth());
		long bestSize = best.length();
		prefs.edit().putString("quality", "10").commit();
		assertTrue(save(activity).length() * 3 < bestSize);
	}

	@Test
	public void watermarkChangesTheSavedPixels() throws Exception {
		Activity activity = launchWith(media(picture("white.jpg", 300, 300, Color.WHITE)));
		Bitmap plain = BitmapFactory.decodeFile(save(activity).getPath());
		prefs.edit().putBoolean("use_watermark", true).putString("text", "BOOTH").putString("text_position", "4")
				.putInt("text_color", Color.RED).commit();
		Bitmap marked = BitmapFactory.decodeFile(save(activity).getPath());
		int changed = 0;
		for (int x = 0; x < marked.getWidth(); x++) if (marked.getPixel(x, marked.getHeight() / 2 - 5) != plain.getPixel(x, plain.getHeight() / 2 - 5)) changed++;
		assertTrue(changed > 10);
	}

	@Test
	public void shareSavesOpensShareActivityAndBackShareReopensTheLoadMenu() throws Exception {
		prefs.edit().putBoolean("backShare", true).commit();
		Activity activity = launchWith(media(picture("blue.jpg", 100, 100, Color.BLUE)));
		assertTrue(shadowOf(activity).clickMenuItem(SHARE));
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
		Uri uri = Uri.parse(started.getStringExtra("uri"));
		assertEquals("media", uri.getAuthority());
		assertNotNull(saved());

		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
		Thread.sleep(300);
		idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	static ResolveInfo app(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = name;
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}

	@Test
	public void shareActivityShowsOneButtonPerInstalledFamilyAndStartsItsChooser() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.facebook.katana", "com.facebook.Share"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.tumblr", "com.tumblr.Post"));
		prefs.edit().putBoolean("backShare", true).commit();
		Uri uri = media(picture("green.jpg", 100, 100, Color.GREEN));
		Activity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("uri", uri.toString())).setup().get();
		idle();

		assertNotNull(((ImageView) share.findViewById(R.id.imageView)).getDrawable());
		int[] shown = { R.id.lay2, R.id.lay1, R.id.lay3 };
		String[] texts = { "Facebook", "Tumblr", "Other" };
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, share.findViewById(shown[i]).getVisibility());
			assertEquals(texts[i], ((TextView) share.findViewById(shown[i]).findViewById(R.id.text)).getText().toString());
		}
		for (int id : new int[] { R.id.lay4, R.id.lay5, R.id.lay6, R.id.lay7, R.id.lay8, R.id.lay9 }) {
			assertEquals(View.GONE, share.findViewById(id).getVisibility());
		}

		share.findViewById(R.id.lay2).findViewById(R.id.btn).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", target.getPackage());
		assertEquals(uri, target.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(share.isFinishing());
		shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(share.isFinishing());

		Activity home = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("uri", uri.toString())).setup().get();
		assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
		assertTrue(home.isFinishing());
	}
}
