/*
 * Indexed set of image effects, each with full-size and thumbnail processing and a label.
 */
package com.pellevan.XnBoothBase;

import android.graphics.Bitmap;

public interface ImageProcess {
	public int count();
	public Bitmap processImage(int index, Bitmap in);
	public Bitmap processThumbnail(int index, Bitmap in);	
	public String getLabel(int index);
}
