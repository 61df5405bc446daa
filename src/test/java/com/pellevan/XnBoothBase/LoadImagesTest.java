/*
 * Checks how images reach ViewActivity and MainActivity. The routes are the load menu's gallery
 * chooser, a cancelled chooser, images shared with ACTION_SEND and ACTION_SEND_MULTIPLE,
 * recreation with a chosen layout and effect, and MainActivity's gallery, settings and camera
 * buttons. Pictures are real files in external storage, most also registered in the media store
 * through Fixtures. Results are read back from the ImageView's bitmap. launch is shared with
 * CameraTest and LauncherTest.
 */
package com.pellevan.XnBoothBase;

import static com.pellevan.XnBoothBase.Fixtures.answer;
import static com.pellevan.XnBoothBase.Fixtures.idle;
import static com.pellevan.XnBoothBase.Fixtures.media;
import static com.pellevan.XnBoothBase.Fixtures.picture;
import static com.pellevan.XnBoothBase.NativeLibraryTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.forgottensystems.multiimagechooserV2.MultiImageChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadImagesTest {
	@Before
	public void setUp() {
		Fixtures.host();
	}

	/**
	 * Builds com.pellevan.XnBooth.ViewActivity, runs it to resumed and idles the main looper so
	 * the work it posted has run. The controller is returned so a test can recreate the activity.
	 */
	static ActivityController<com.pellevan.XnBooth.ViewActivity> launch(Intent intent) {
		ActivityController<com.pellevan.XnBooth.ViewActivity> controller =
				Robolectric.buildActivity(com.pellevan.XnBooth.ViewActivity.class, intent).setup();
		idle();
		return controller;
	}

	/**
	 * Reads the centre pixel, which the solid test pictures make representative.
	 */
	static int shownColor(Activity activity) {
		ImageView view = (ImageView) activity.findViewById(R.id.imageView);
		android.graphics.Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
	}

	/**
	 * dice and cycle are View visibility constants such as View.VISIBLE or View.GONE.
	 */
	static void assertBars(Activity activity, int dice, int cycle) {
		assertEquals(dice, activity.findViewById(R.id.barDice).getVisibility());
		assertEquals(cycle, activity.findViewById(R.id.barCycle).getVisibility());
	}

	@Test
	public void galleryChooserLoadsTheFirstOfTheCheckedImages() throws Exception {
		media(picture("red.jpg", 120, 90, Color.RED));
		media(picture("blue.jpg", 120, 90, Color.BLUE));
		Activity activity = launch(null).get();

		// Makes starting an activity the manifest does not declare fail, so the chooser intent
		// must resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Fixtures.clickInLoadMenu(R.id.gallery);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MultiImageChooserActivity.class.getName(), started.getComponent().getClassName());
		// The chooser is limited to 4 images.
		assertEquals(4, started.getIntExtra("MAX_IMAGES", 0));

		Activity chooser = Robolectric.buildActivity(MultiImageChooserActivity.class, started).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(0);
		// Checks list items 1 and then 0. Child 1 of the chooser's root is the button that returns
		// the checked images.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		root.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		answer(activity, started, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// Red is shown, and with two images both the dice bar and the cycle bar appear.
		assertColor(Color.RED, shownColor(activity));
		assertBars(activity, View.VISIBLE, View.VISIBLE);
	}

	@Test
	public void cancelledChooserChangesNothing() {
		Activity activity = launch(null).get();
		Fixtures.clickInLoadMenu(R.id.gallery);
		// A cancelled result with no data leaves the image empty and both bars hidden.
		answer(activity, shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
		assertBars(activity, View.GONE, View.GONE);
	}

	@Test
	public void sharedImagesOpenAtStart() throws Exception {
		Uri green = media(picture("green.jpg", 100, 100, Color.GREEN));
		Uri blue = Uri.fromFile(picture("blue.png", 100, 100, Color.BLUE));

		// One image given as an EXTRA_STREAM content Uri shows the dice bar but not the cycle bar.
		Activity stream = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, green)).get();
		assertColor(Color.GREEN, shownColor(stream));
		assertBars(stream, View.VISIBLE, View.GONE);

		// Here the image comes as the intent's data Uri, a plain file.
		Activity data = launch(new Intent(Intent.ACTION_SEND, blue)).get();
		assertColor(Color.BLUE, shownColor(data));

		Activity multiple = launch(new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(blue, green)))).get();
		assertColor(Color.BLUE, shownColor(multiple));
		assertBars(multiple, View.VISIBLE, View.VISIBLE);
		// None of the three shared launches opened the load menu popup.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null);
	}

	@Test
	public void recreationKeepsImagesLayoutAndEffect() throws Exception {
		Uri red = media(picture("red.jpg", 100, 100, Color.RED));
		Uri blue = media(picture("blue.jpg", 100, 100, Color.BLUE));
		ActivityController<com.pellevan.XnBooth.ViewActivity> controller = launch(new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(red, blue))));
		Activity activity = controller.get();
		((ViewGroup) activity.findViewById(R.id.layoutLayoutBar)).getChildAt(1).performClick();
		((ViewGroup) activity.findViewById(R.id.layoutEffectBar)).getChildAt(3).performClick();
		// Layout child 1 and effect child 3 are picked before Cycle, and all three choices must
		// survive recreate.
		activity.findViewById(R.id.barCycle).performClick();
		idle();

		// recreate destroys the activity and rebuilds it from saved state. Idling again lets the
		// rebuilt screen draw.
		Activity again = controller.recreate().get();
		idle();
		assertTrue(((ViewGroup) again.findViewById(R.id.layoutLayoutBar)).getChildAt(1).isSelected());
		assertTrue(((ViewGroup) again.findViewById(R.id.layoutEffectBar)).getChildAt(3).isSelected());
		assertBars(again, View.VISIBLE, View.VISIBLE);
		// Side by side after Cycle: blue on the left, red on the right, each with effect 3 (negative).
		ImageView view = (ImageView) again.findViewById(R.id.imageView);
		android.graphics.Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Yellow at a quarter of the width and cyan at three quarters are the inverses of blue and
		// red.
		assertColor(Color.YELLOW, bm.getPixel(bm.getWidth() / 4, bm.getHeight() / 2));
		assertColor(Color.CYAN, bm.getPixel(bm.getWidth() * 3 / 4, bm.getHeight() / 2));
	}

	@Test
	public void mainActivityGalleryOpensViewActivityWithThePickedImage() throws Exception {
		// MainActivity starts nothing on its own. The gallery button asks the system picker for an
		// external image.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.buttonGallery).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Uri green = media(picture("green.jpg", 100, 100, Color.GREEN));
		// The picked Uri is passed on as a one-item list to ViewActivity, which then shows it
		// green.
		answer(main, pick, Activity.RESULT_OK, new Intent().setData(green));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(Arrays.asList(green), view.getParcelableArrayListExtra("list"));
		Activity opened = Robolectric.buildActivity(ViewActivity.class, view).setup().get();
		idle();
		assertColor(Color.GREEN, shownColor(opened));

		// A text file named .jpg, placed next to the test pictures and registered in the media
		// store, cannot be decoded. MainActivity then shows a toast and starts no activity.
		File text = new File(picture("green2.jpg", 10, 10, Color.GREEN).getParent(), "note.jpg");
		FileWriter writer = new FileWriter(text);
		writer.write("no image");
		writer.close();
		answer(main, pick, Activity.RESULT_OK, new Intent().setData(media(text)));
		assertEquals("Problem to get image!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.buttonSettings).performClick();
		// The settings button opens PrefsActivity.
		assertEquals(PrefsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainActivityKeepsItsPendingCaptureAcrossRecreation() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// No camera is registered, so the camera button starts the system capture.
		controller.get().findViewById(R.id.buttonCamera).performClick();
		Intent capture = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// The answer goes to the rebuilt activity. It must still know the output Uri it asked for
		// and pass it on as the list.
		Activity again = controller.recreate().get();
		picture("shot.jpg", 80, 60, Color.RED).renameTo(new File(output.getPath()));
		answer(again, capture, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(output), shadowOf(again).getNextStartedActivity().getParcelableArrayListExtra("list"));
	}
}
