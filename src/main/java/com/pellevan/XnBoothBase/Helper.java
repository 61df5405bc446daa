package com.pellevan.XnBoothBase;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers shared by the screens.
 */
public class Helper {
	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * File Uri of a new time-stamped IMG_yyyyMMdd_HHmmss.jpg in folder, which is created when
	 * missing. type is CameraActivity.MEDIA_TYPE_IMAGE.
	 */
	public static Uri getOutputMediaFileUri(String folder, int type) {
		File dir = new File(folder);
		dir.mkdirs();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return Uri.fromFile(new File(dir, "IMG_" + timeStamp + ".jpg"));
	}

	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View v, OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT < 16) {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(View v, Drawable d) {
		if (Build.VERSION.SDK_INT < 16) {
			v.setBackgroundDrawable(d);
		} else {
			v.setBackground(d);
		}
	}

	/**
	 * Handles the items of a menu that these helpers add; MainActivity's menu adds none, so
	 * nothing is handled.
	 */
	public static boolean processMenu(Activity activity, MenuItem item, String supportSubject) {
		return false;
	}
}
