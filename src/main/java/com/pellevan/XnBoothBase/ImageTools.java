package com.pellevan.XnBoothBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.widget.ImageView.ScaleType;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Bitmap loading and simple geometry.
 */
public class ImageTools {

	/**
	 * Loads content:, file: and scheme-less path Uris, with a sample size that fits width x height
	 * (0 or less: full size). Returns null when the image cannot be read.
	 */
	public static Bitmap loadBitmap(Context context, Uri uri, int width, int height) {
		if (uri == null) return null;
		if (!"content".equals(uri.getScheme())) {
			return loadBitmap(uri.getPath(), width, height);
		}
		try {
			BitmapFactory.Options options = readBounds(context, uri);
			options.inSampleSize = sampleSize(options, width, height);
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				Util.closeSilently(in);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap loadBitmap(String path, int width, int height) {
		if (path == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0) return null;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize(options, width, height);
		return BitmapFactory.decodeFile(path, options);
	}

	private static BitmapFactory.Options readBounds(Context context, Uri uri) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			Util.closeSilently(in);
		}
		options.inJustDecodeBounds = false;
		return options;
	}

	/**
	 * The largest power of two that keeps the image at least width x height.
	 */
	private static int sampleSize(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		return sample;
	}

	public static Bitmap convertToMutable(Bitmap bitmap) {
		if (bitmap == null || bitmap.isMutable()) return bitmap;
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.recycle();
		return copy;
	}

	public static Bitmap rotateImage(Bitmap bitmap, int degrees, boolean recycle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (recycle && rotated != bitmap) bitmap.recycle();
		return rotated;
	}

	public static Bitmap cropImage2(Bitmap bitmap, Rect rect, boolean recycle) {
		Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
		if (recycle && cropped != bitmap) bitmap.recycle();
		return cropped;
	}

	/**
	 * A new width x height bitmap: CENTER_CROP fills it and cuts the overflow, any other type
	 * stretches the image to it. A size of 0 or less keeps the bitmap as it is.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int width, int height, ScaleType type) {
		if (width <= 0 || height <= 0) return bitmap;
		RectF dst = new RectF(0, 0, width, height);
		if (type == ScaleType.CENTER_CROP) {
			float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
			dst.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		}
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(bitmap, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/**
	 * The MIME type of the image data behind the Uri, as the decoder reads it; "" when it is no
	 * image.
	 */
	public static String getMimeType(Context context, Uri uri) {
		try {
			String type = readBounds(context, uri).outMimeType;
			return type != null ? type : "";
		} catch (Exception e) {
			return "";
		}
	}
}
