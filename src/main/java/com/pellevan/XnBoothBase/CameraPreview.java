/*
 * Opens one camera when the view is built and turns its preview to match the screen. It then
 * follows the surface life cycle: surfaceCreated binds the preview display, surfaceChanged starts
 * the preview and surfaceDestroyed stops it. stop() releases the camera. After that, or when
 * opening failed, mCamera is null and every method skips camera work. onMeasure shrinks the view
 * to the preview's aspect.
 */
package com.pellevan.XnBoothBase;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Shows the preview of one camera. The camera is opened with the view, so camera() is ready
 * before any surface exists; the preview starts once the surface comes.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public enum LayoutMode {
		/** As large as the parent allows, keeping the preview's aspect. */
		FitToParent
	}

	private final int mCameraId;
	private Camera mCamera;
	private int mDisplayOrientation;

	public CameraPreview(Activity activity, int cameraId, LayoutMode mode) {
		super(activity);
		mCameraId = cameraId;
		// Camera.open throws a RuntimeException when the camera is in use or missing, and the view
		// then stays empty.
		try {
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera != null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front camera, mirrored: a sensor at 270 with rotation 90 gives (360 - 0) % 360 =
				// 0, and with rotation 0 gives 90.
				mDisplayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
			} else {
				// Back camera: a sensor at 90 gives 90 with rotation 0 and 0 with rotation 90.
				mDisplayOrientation = (info.orientation - degrees + 360) % 360;
			}
			mCamera.setDisplayOrientation(mDisplayOrientation);
		}
		getHolder().addCallback(this);
	}

	public int currentId() {
		return mCameraId;
	}

	public Camera camera() {
		return mCamera;
	}

	public int getDisplayOrientation() {
		return mDisplayOrientation;
	}

	public void stop() {
		if (mCamera != null) {
			mCamera.stopPreview();
			// Release lets the camera be opened again. Setting the field to null makes the later
			// surface callbacks skip it.
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// On IOException the preview has no display and stays blank.
			if (mCamera != null) mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) mCamera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) mCamera.stopPreview();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// A zero size from the measure spec keeps the spec's sizes unchanged.
		if (mCamera != null && width > 0 && height > 0) {
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			boolean turned = mDisplayOrientation % 180 != 0;
			float aspect = turned ? (float) size.height / size.width : (float) size.width / size.height;
			// A 640x480 preview turned by 90 gives aspect 0.75. In a 1080x1920 area that fits 1080
			// / 0.75 = 1440 in height, so the view becomes 1080x1440.
			if (width / aspect <= height) {
				height = (int) (width / aspect);
			} else {
				width = (int) (height * aspect);
			}
		}
		setMeasuredDimension(width, height);
	}
}
