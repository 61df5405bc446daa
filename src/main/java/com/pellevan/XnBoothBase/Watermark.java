/*
 * Draws a text watermark, configured by the user, onto a bitmap. getSettings reads the watermark
 * options from the default shared preferences into a Settings object. draw takes that object and
 * paints the text in place on the given bitmap. The two are used in that order: read the settings,
 * then draw onto each image.
 */
package com.pellevan.XnBoothBase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

public class Watermark {
	/**
	 * Plain holder that getSettings fills and draw reads; colours are ARGB ints, position is a 0-8
	 * grid index and size is a percentage of bitmap height.
	 */
	public static class Settings {
		boolean mUseText;
		String mText;
		int mTextPosition;
		int mTextSize;
		String mFontPath;
		int mTextColor;
		
		boolean mUseBackColor;
		int mBackColor;
		boolean mUseShadow;
	}
	public static Settings getSettings(Context context) {
		Settings settings = new Settings();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		settings.mUseText = preferences.getBoolean("use_watermark", false);
		settings.mText = preferences.getString("text", "");
		// Empty text turns the watermark off even when use_watermark is true, so draw never
		// measures an empty string.
		if(settings.mText.length() == 0) {
			settings.mUseText = false;
		}
		// The position is stored as a string and parsed here; a value that is not a number throws
		// NumberFormatException out of this method.
		String value = preferences.getString("text_position", "0");
		settings.mTextPosition = Integer.parseInt(value);
		settings.mTextSize = preferences.getInt("text_size", 5);
		// draw uses this value as a file path for Typeface.createFromFile.
		settings.mFontPath = preferences.getString("text_font", "Droid Sans Mono");
		settings.mTextColor = preferences.getInt("text_color", 0xff000000);
		
		settings.mUseBackColor = preferences.getBoolean("text_usebackcolor", false);
		settings.mBackColor = preferences.getInt("text_backcolor", 0xffffffff);
		settings.mUseShadow = preferences.getBoolean("text_shadow", false);
		return settings;
	}
	
	/**
	 * Modifies bitmap in place and does nothing when mUseText is false; the bitmap must be mutable
	 * for the Canvas to draw into it.
	 */
	public static void draw(Bitmap bitmap, Settings settings) {
		if (settings.mUseText) {
			Canvas canvas = new Canvas(bitmap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

			int bitmap_width = bitmap.getWidth();
			int bitmap_height = bitmap.getHeight();
			
			try {
				// If the font file cannot be loaded, the exception is ignored and the paint keeps
				// its default typeface.
				p.setTypeface(Typeface.createFromFile(settings.mFontPath));
			} catch (Exception e) {
			}
			p.setAntiAlias(true);
			// Text size scales with the image: 5 on a bitmap 1000 pixels high gives text 50 pixels
			// tall.
			p.setTextSize(settings.mTextSize * bitmap_height / 100.0f);
			Rect bounds = new Rect();
			// The measured width and height in bounds are what the placement below uses.
			p.getTextBounds(settings.mText, 0, settings.mText.length(),
					bounds);

			int x, y, padding = 2;
			// Positions form a 3x3 grid read row by row: 0-2 top, 3-5 middle, 6-8 bottom, each
			// left, centre, right. Unknown values fall back to top left. y is the text baseline,
			// so the top row adds the text height and the middle row half of it. Example: a bitmap
			// 800 wide and text 200 wide give a centred x of 300.
			switch (settings.mTextPosition) {
			default:
			case 0: {
				x = padding;
				y = bounds.height() + padding;
				break;
			}
			case 1: {
				x = (bitmap_width - bounds.width()) / 2;
				y = bounds.height() + padding;
				break;
			}
			case 2: {
				x = bitmap_width - bounds.width() - padding;
				y = bounds.height() + padding;
				break;
			}

			case 3: {
				x = padding;
				y = (bitmap_height + bounds.height()) / 2;
				break;
			}
			case 4: {
				x = (bitmap_width - bounds.width()) / 2;
				y = (bitmap_height + bounds.height()) / 2;
				break;
			}
			case 5: {
				x = bitmap_width - bounds.width() - padding;
				y = (bitmap_height + bounds.height()) / 2;
				break;
			}

			case 6: {
				x = padding;
				y = bitmap_height - padding;
				break;
			}
			case 7: {
				x = (bitmap_width - bounds.width()) / 2;
				y = bitmap_height - padding;
				break;
			}
			case 8: {
				x = bitmap_width - bounds.width() - padding;
				y = bitmap_height - padding;
				break;
			}
			}
			if(settings.mUseBackColor) {
				p.setColor(settings.mBackColor);
				// The rectangle covers the text bounds plus padding on every side, from one text
				// height above the baseline to just below it. It is drawn before the shadow is
				// set, so it casts none.
				canvas.drawRect(x-padding, y-padding-bounds.height(), x+bounds.width()+padding, y+padding, p);
			}
			// The same Paint is reused, so its colour must be switched from the background colour
			// to the text colour here.
			p.setColor(settings.mTextColor);
			p.setStrokeWidth(2);
			if (settings.mUseShadow) {
				// Black shadow with a blur radius of 5, offset 10 pixels right and 10 down.
				p.setShadowLayer(5.0f, 10.0f, 10.0f, 0xFF000000);
			}
			canvas.drawText(settings.mText, x, y, p);
		}
	}
}
