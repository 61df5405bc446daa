/*
 * Runs CameraActivity against Robolectric's shadow cameras and checks the ways it is reached and
 * left. It is reached from ViewActivity's load menu and from MainActivity. The tests cover a full
 * run of four square photos, a run stopped early, camera switching, flash and cancel. When no
 * camera is registered, the same menu entry starts the system capture instead. Each test gets the
 * media provider and synchronous AsyncTasks from Fixtures.host.
 */
package com.pellevan.XnBoothBase;

import static com.pellevan.XnBoothBase.Fixtures.answer;
import static com.pellevan.XnBoothBase.Fixtures.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraTest {
	@Before
	public void setUp() {
		Fixtures.host();
	}

	/**
	 * Camera 0 faces back and every other id faces front, all with sensor orientation 90.
	 */
	static void addCameras(int count) {
		for (int id = 0; id < count; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
		}
	}


	/**
	 * Runs the activity through create, start and resume before returning it.
	 */
	static Activity camera(Intent intent) {
		return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
	}

	@Test
	public void loadMenuCameraTakesFourSquarePhotosAndLoadsThem() {
		addCameras(1);
		Activity view = LoadImagesTest.launch(null).get();
		Fixtures.clickInLoadMenu(R.id.camera);
		Intent started = shadowOf(view).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

		Activity camera = camera(started);
		camera.findViewById(R.id.take_photo).performClick();
		// Moves the main looper's clock 15 seconds ahead, so every task posted with a delay up to
		// that long runs before the result is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		ArrayList<Uri> list = shadowOf(camera).getResultIntent().getParcelableArrayListExtra("list");
		assertEquals(4, list.size());
		for (int i = 0; i < 4; i++) {
			// Files are numbered from 1: list entry i is capture-(i+1).jpg.
			assertTrue(list.get(i).getPath().endsWith("Pictures/XnBooth/capture-" + (i + 1) + ".jpg"));
			Bitmap photo = BitmapFactory.decodeFile(list.get(i).getPath());
			assertEquals(photo.getWidth(), photo.getHeight());
		}
		// Turned by 90 degrees: the frame's blue top is now on the right.
		Bitmap first = BitmapFactory.decodeFile(list.get(0).getPath());
		// Sampling at one eighth and seven eighths of the width keeps clear of the middle, where
		// the colours meet.
		NativeLibraryTest.assertColor(Color.GREEN, first.getPixel(first.getWidth() / 8, first.getHeight() / 2));
		NativeLibraryTest.assertColor(Color.BLUE, first.getPixel(first.getWidth() * 7 / 8, first.getHeight() / 2));
		assertNotNull(((ImageView) camera.findViewById(R.id.img4)).getDrawable());

		// Hands the camera's result intent back to ViewActivity as the answer to its request, then
		// idles.
		answer(view, started, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		assertNotNull(((ImageView) view.findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void shootDuringARunReturnsThePhotosSoFar() {
		addCameras(1);
		Activity camera = camera(null);
		camera.findViewById(R.id.take_photo).performClick();
		// Steps the looper one task at a time, so the run is caught right after the first photo
		// lands in img1.
		while (((ImageView) camera.findViewById(R.id.img1)).getDrawable() == null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// A second press while shooting ends the run and returns the one photo taken so far.
		camera.findViewById(R.id.take_photo).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(1, shadowOf(camera).getResultIntent().getParcelableArrayListExtra("list").size());
	}

	@Test
	public void switchCyclesCamerasFlashTogglesTorchCancelCloses() {
		addCameras(2);
		// Declaring the flash feature lets the flash button act. With two cameras, switching goes
		// from 0 to 1 and back to 0.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Activity camera = camera(null);
		camera.findViewById(R.id.switch_camera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.switch_camera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		camera.findViewById(R.id.flash_camera).performClick();
		assertTrue(camera.findViewById(R.id.flash_camera).isSelected());
		camera.findViewById(R.id.cancel).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}

	@Test
	public void withoutACameraTheLoadMenuUsesTheSystemCapture() throws Exception {
		Activity view = LoadImagesTest.launch(null).get();
		Fixtures.clickInLoadMenu(R.id.camera);
		Intent capture = shadowOf(view).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture("shot.jpg", 80, 60, Color.RED).renameTo(new File(output.getPath()));

		answer(view, capture, Activity.RESULT_OK, null);
		NativeLibraryTest.assertColor(Color.RED, LoadImagesTest.shownColor(view));
	}

	@Test
	public void mainActivityCameraHandsTheCapturedListToViewActivity() {
		addCameras(1);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonCamera).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());
		ArrayList<Uri> list = new ArrayList<Uri>();
		list.add(Uri.parse("/photos/capture-1.jpg"));
		// MainActivity must pass the returned list on unchanged in the intent it starts next.
		answer(main, started, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("list", list));
		assertEquals(list, shadowOf(main).getNextStartedActivity().getParcelableArrayListExtra("list"));
	}
}
