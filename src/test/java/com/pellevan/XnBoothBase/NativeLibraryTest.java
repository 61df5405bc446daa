/*
 * Tests the static image methods on ViewActivity directly, without an activity. The cases are a
 * whole grid from one picture, four pictures placed slot by slot and then finished into a file,
 * twelve effects on one Bitmap, and failure on a missing input. Each call returns 0 on success and
 * non-zero on failure. Files live in a TemporaryFolder that is removed after each test.
 */
package com.pellevan.XnBoothBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** A w x h JPEG whose left half is left and right half is right. */
	static File picture(File file, int w, int h, int left, int right) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(left);
		Paint paint = new Paint();
		paint.setColor(right);
		canvas.drawRect(w / 2, 0, w, h, paint);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	static void assertColor(int expected, int actual) {
		// Each of red, green and blue must be within 23 of the expected value, which absorbs JPEG
		// rounding. Alpha is ignored.
		assertTrue(String.format("expected %08x, was %08x", expected, actual),
				Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}

	@Test
	public void onePictureFillsEverySlotOfTheGridWithTheEffect() throws Exception {
		File in = picture(folder.newFile("in.jpg"), 400, 200, Color.RED, Color.BLUE);
		String out = new File(folder.getRoot(), "out.jpg").getPath();

		// A 400x200 picture, red on the left and blue on the right, goes into a 160x80 result of
		// four 80x40 slots.
		assertEquals(0, ViewActivity.invokeEffectAll(in.getPath(), 160, out, 90, 3, 3, 0, 0));

		Bitmap result = BitmapFactory.decodeFile(out);
		assertEquals(160, result.getWidth());
		assertEquals(80, result.getHeight());
		for (int slot = 0; slot < 4; slot++) {
			// Slots run top left, top right, bottom left, bottom right. x + 20 lies in a slot's
			// left half and x + 60 in its right half, so red shows as cyan and blue as yellow.
			int x = (slot % 2) * 80, y = (slot / 2) * 40;
			assertColor(Color.CYAN, result.getPixel(x + 20, y + 20));
			assertColor(Color.YELLOW, result.getPixel(x + 60, y + 20));
		}
	}

	@Test
	public void fourPicturesLandInTheirSlotsWithLinesBetween() throws Exception {
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		String out = new File(folder.getRoot(), "out.png").getPath();
		for (int i = 0; i < 4; i++) {
			File in = picture(folder.newFile("in" + i + ".jpg"), 300, 300, colors[i], colors[i]);
			assertEquals(0, ViewActivity.invokeEffect(in.getPath(), 200, 3, 0, i, 0, 0));
		}
		// The only call carrying 0xFF00FF passes no picture and slot -1. The magenta lines checked
		// below come from it.
		assertEquals(0, ViewActivity.invokeEffect(null, 200, 3, 0, -1, 1, 0xFF00FF));
		assertEquals(0, ViewActivity.invokeFinish(out, 80));

		Bitmap result = BitmapFactory.decodeFile(out);
		assertEquals(200, result.getWidth());
		for (int i = 0; i < 4; i++) {
			assertColor(colors[i], result.getPixel((i % 2) * 100 + 50, (i / 2) * 100 + 50));
		}
		assertEquals(0xFFFF00FF, result.getPixel(100, 50));
		assertEquals(0xFFFF00FF, result.getPixel(50, 100));
		assertEquals(0xFFFF00FF, result.getPixel(0, 0));
	}

	@Test
	public void effectsDifferFromEachOtherAndZeroKeepsThePhoto() throws Exception {
		File in = picture(folder.newFile("in.png"), 64, 64, Color.rgb(200, 120, 40), Color.rgb(200, 120, 40));
		Bitmap bm = BitmapFactory.decodeFile(in.getPath());
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int effect = 0; effect < 12; effect++) {
			String out = new File(folder.getRoot(), "e" + effect + ".png").getPath();
			// The same uniform 64x64 bitmap runs through effects 0 to 11. Set.add returns false on
			// a repeated centre pixel, and effect 0 must keep the exact original colour.
			assertEquals(0, ViewActivity.invokeEffect2All(bm, -1, out, 90, 0, effect, 0, 0));
			int pixel = BitmapFactory.decodeFile(out).getPixel(32, 32);
			if (effect == 0) assertEquals(Color.rgb(200, 120, 40), pixel);
			assertTrue("effect " + effect + " repeats another", seen.add(pixel));
		}
	}

	@Test
	public void unreadableInputGivesAnErrorAndNoFile() throws Exception {
		File out = new File(folder.getRoot(), "out.jpg");
		// A missing input fails and writes nothing, and invokeFinish right after also fails.
		assertNotEquals(0, ViewActivity.invokeEffectAll(new File(folder.getRoot(), "missing.jpg").getPath(), 640,
				out.getPath(), 80, 0, 0, 1, 0));
		assertFalse(out.exists());
		assertNotEquals(0, ViewActivity.invokeFinish(out.getPath(), 80));
		assertFalse(out.exists());
	}
}
