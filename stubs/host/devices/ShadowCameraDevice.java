/*
 * Stand-in for the camera device: a Robolectric shadow of android.hardware.Camera, extending
 * Robolectric's own, whose takePicture hands the JPEG callback a real JPEG frame (a plain picture
 * at the picture size set in the parameters) instead of an empty array. robolectric.properties
 * registers it for every test; cameras are given with ShadowCamera.addCameraInfo.
 */
package devices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class ShadowCameraDevice extends ShadowCamera {
	@RealObject private Camera camera;

	/** Sky over grass: the frame's top half is blue and its bottom half green. */
	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null) shutter.onShutter();
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		canvas.drawColor(Color.BLUE);
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		canvas.drawRect(0, size.height / 2, size.width, size.height, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		if (raw != null) raw.onPictureTaken(null, camera);
		if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
	}
}
