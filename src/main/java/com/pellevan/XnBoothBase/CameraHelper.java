package com.pellevan.XnBoothBase;

import android.content.Context;
import android.hardware.Camera;

/**
 * Tells how many cameras the device has.
 */
public class CameraHelper {
	public CameraHelper(Context context) {
	}

	@SuppressWarnings("deprecation")
	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}
}
