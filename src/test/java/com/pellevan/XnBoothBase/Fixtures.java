package com.pellevan.XnBoothBase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.PopupWindow;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/** What the host gives every test: its media store, tasks run in turn, and pictures on disk. */
class Fixtures {
	static void host() {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A solid w x h picture, JPEG or PNG by the name, in the external storage's DCIM folder. */
	static File picture(String name, int w, int h, int color) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(bm).drawColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	/** The picture registered in the media store, as the gallery would list it. */
	static Uri media(File file) {
		return Util.addFile(RuntimeEnvironment.getApplication().getContentResolver(), null, 0, null, file.getPath()).uri();
	}

	static void clickInLoadMenu(int id) {
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(id).performClick();
	}

	/** Plays the activity that a started for a result and hands its answer back to a. */
	static void answer(Activity a, Intent started, int resultCode, Intent data) {
		shadowOf(a).receiveResult(started, resultCode, data);
		idle();
	}
}
