/*
 * Runs a four-shot photo-booth capture over a live camera preview. Resume builds a CameraPreview
 * for the saved camera id, and pause records that id and tears the preview down, so the camera is
 * held only while the screen is visible. The shutter button starts a 3-2-1 countdown chained
 * through animation end callbacks, and each countdown ends in takePhoto. Its picture callback
 * saves the frame, shows a thumbnail and either starts the next countdown or finishes.
 * mCaptureIsRunning, mPhotoIndex and mPhotoList are shared by these callbacks, and finishing
 * returns the saved file Uris under the "list" extra.
 */
package com.pellevan.XnBoothBase;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.pellevan.XnBoothBase.CameraPreview.LayoutMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CameraActivity extends Activity {
    private static final String TAG = "CameraActivity";

    private CameraPreview mCameraPreview;
    /**
     * Camera to reopen on resume; onPause writes it from the preview's current id, so a switched
     * camera survives a pause.
     */
    private int mCurrentCameraId = 0;
    
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Plays the system key click when the shutter fires; takePhoto passes this callback to
     * takePicture.
     */
    private final ShutterCallback shutterCallback = new ShutterCallback() {
    	@Override
		public void onShutter() {
    		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    		mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
    	}
    };    
    /**
     * True from the first shutter press until the sequence finishes or is cancelled; the
     * countdown's end callback checks it before going on.
     */
    private boolean mCaptureIsRunning=false;
    /**
     * 1-based number of the shot being taken; it picks the file name and thumbnail slot, and the
     * sequence ends once it reaches 5.
     */
    private int mPhotoIndex=0;
    /**
     * Saved file paths, parsed as Uris, in shot order; cleared at each new sequence and handed
     * back in the result intent.
     */
    private ArrayList<Uri> mPhotoList = new ArrayList<Uri>();    
    
	@TargetApi(18)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The title feature has to be requested before setContentView, so the window is set up
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true, so unless it is turned off the overlay shows a square
        // frame that matches the square crop in takePhoto.
        if (sp.getBoolean("use_square", true)) {
        	OverlayPreview op = (OverlayPreview) findViewById(R.id.overlay);
        	op.setSquare(true);
        }

		// Before API 9 the camera count cannot be queried, so one camera is assumed and the switch
		// button is hidden.
		int num = 1;
		if (Build.VERSION.SDK_INT>=9) {
			num = Camera.getNumberOfCameras();
		}
		if (num==1) {
			findViewById(R.id.switch_camera).setVisibility(View.GONE);
		}
		PackageManager pm = getPackageManager();
		if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			findViewById(R.id.flash_camera).setVisibility(View.GONE);
		}

        findViewById(R.id.switch_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
        
        findViewById(R.id.flash_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFlash();
			}
		});
        
        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressTakePhoto();
			}
		});        

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
 				finish();
			}
		});
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpCamera(mCurrentCameraId);
    }

    @Override
    protected void onPause() {
    	// The id is read before the preview is stopped, so onResume reopens the same camera.
    	mCurrentCameraId = mCameraPreview.currentId();
        releaseCamera();
        super.onPause();
    }

    private void setUpCamera(int id) {
        // A fresh preview is made on each resume or switch and added to camera_preview;
        // releaseCamera stops it and removes it again.
        mCameraPreview = new CameraPreview(CameraActivity.this, id, LayoutMode.FitToParent);
        RelativeLayout preview =(RelativeLayout)findViewById(R.id.camera_preview);
        preview.addView(mCameraPreview);
    }

    private void releaseCamera() {
        mCameraPreview.stop();
        RelativeLayout preview =(RelativeLayout)findViewById(R.id.camera_preview);
        preview.removeView(mCameraPreview);
    }
    
    @TargetApi(9)
    private void switchCamera() {
    	int id = mCameraPreview.currentId();
    
		int num = 1;
		if (Build.VERSION.SDK_INT>=9) {
			num = Camera.getNumberOfCameras();
		}
        // The old preview is stopped and removed before the next is added; ids cycle, e.g. with
        // two cameras id 1 becomes (1 + 1) % 2 = 0.
        releaseCamera();
        id = (id + 1) % (num);
        setUpCamera(id);
    }

    /**
     * Toggles torch mode on the open camera. Any exception is ignored, and the button's selected
     * state follows only once setParameters has taken the new mode.
     */
    private void setFlash() {
    	try
    	{        	
	    	if (mCameraPreview.camera()!=null) {
	            Camera.Parameters p = mCameraPreview.camera().getParameters();
 				if (Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
 		            p.setFlashMode(Parameters.FLASH_MODE_OFF);
				}
 				else {
 					p.setFlashMode(Parameters.FLASH_MODE_TORCH);
				}
	            mCameraPreview.camera().setParameters(p);
	            findViewById(R.id.flash_camera).setSelected(Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode()));
	    	}
    	}
    	catch (Exception e)
    	{    		
    	}
    }

    public int convertDipToPixels(float dips)
    {
    	// Adding 0.5 rounds to the nearest pixel: 3 dips at density 1.5 give 4.5 + 0.5 = 5 pixels.
    	return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }    
    
    /**
     * Shows the digit for step (cpt_3, cpt_2, or cpt_1 for any other step) and plays the counter
     * animation. When it ends, the next lower step starts, and after step 1 the photo is taken, so
     * startAnim(3) plays three digits and then shoots once.
     */
    private void startAnim(final int step)
    {
		findViewById(R.id.imgAnim).setVisibility(View.VISIBLE);
		
		int res = R.drawable.cpt_1;
		if (step==2) {
			res = R.drawable.cpt_2;
		}
		else
		if (step==3) {
			res = R.drawable.cpt_3;
		}
		((ImageView)findViewById(R.id.imgAnim)).setImageResource(res);			
		Animation a1 = AnimationUtils.loadAnimation(this, R.anim.counter);
		a1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// A cancel clears the flag, so a pending end callback stops the chain here instead
				// of showing the next digit or shooting.
				if (!mCaptureIsRunning) return;
				findViewById(R.id.imgAnim).setVisibility(View.GONE);
				if (step-1!=0) {
					startAnim(step-1);
				}
				else {
					takePhoto();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {					
			}});
		a1.setFillEnabled(true);
		findViewById(R.id.imgAnim).startAnimation(a1);
    }
    
    /**
     * Returns RESULT_OK with whatever Uris were saved, so a cancelled sequence still hands back
     * its partial list.
     */
    private void finishCapture()
    {
    	mCaptureIsRunning = false;
		Intent in = new Intent();
		in.putParcelableArrayListExtra("list", mPhotoList);
		setResult(RESULT_OK, in);
		finish();    	
    }
    
    private void pressTakePhoto()
    {
    	// A second press during a sequence cancels it. The flag is cleared before the animation is
    	// cleared, so any end callback returns early, and the photos saved so far are returned.
    	if (mCaptureIsRunning) {
    		mCaptureIsRunning = false;
			findViewById(R.id.imgAnim).clearAnimation();
			findViewById(R.id.imgAnim).setVisibility(View.GONE);
			finishCapture();
			return;
    	}
    	mPhotoIndex=1;
    	mPhotoList.clear();
    	mCaptureIsRunning=true;
    	startTakePhoto();
    }    
    
    private void startTakePhoto()
	{
    	startAnim(3);
    }
    
	@TargetApi(18)
	private void takePhoto() {
		if (mCameraPreview.camera() == null) {
			return;
		}
		Camera.Parameters params = mCameraPreview.camera().getParameters();

		int minW = getResources().getDisplayMetrics().widthPixels;			
		int minH = getResources().getDisplayMetrics().heightPixels;
		
		int w=getResources().getDisplayMetrics().widthPixels;
		int h=getResources().getDisplayMetrics().heightPixels;
							
		// getRealSize includes system bars; systems that lack it throw NoSuchMethodError and fall
		// back to getWidth and getHeight.
		try
		{
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getRealSize(size);
			w = size.x;
			h = size.y;
		}
		catch (NoSuchMethodError e)
		{
			w = getWindowManager().getDefaultDisplay().getWidth();
			h = getWindowManager().getDefaultDisplay().getHeight();
		}		
		
		minW = w;
		minH = h;
		
		int curW=0;
		int curH=0;
		
		// Picks the supported size that fits the screen in that size's own orientation. When the
		// size's orientation differs from the bounds, the bounds are swapped, with w reused as a
		// temporary: a 1080x1920 screen and a 1920x1080 size become bounds of 1920x1080, so that
		// size fits. A candidate replaces the best only if both sides are at least as large, and
		// curW and curH stay 0 when nothing fits.
		for (Camera.Size az : mCameraPreview.camera().getParameters().getSupportedPictureSizes())
		{
			if ((az.width > az.height && minW < minH) || (az.width < az.height && minW > minH))
			{
				w=minW;
				minW=minH;
				minH=w;
			}					
			if (az.width<=minW && az.height <= minH)
			{
				if (az.width>=curW && az.height >= curH)
				{
					curW=az.width;
					curH=az.height;
				}
			}
		}			
		params.setPictureSize(curW, curH);
		mCameraPreview.camera().setParameters(params);
		
		mCameraPreview.camera().takePicture(shutterCallback, null, new PictureCallback() {
            @Override
            public void onPictureTaken(byte[] picture, Camera cam) {
            	
            	// The JPEG is decoded and then rotated by the preview's display orientation; 90,
            	// 180 and 270 rotate it, and any other value leaves it as is.
            	Bitmap bmp = BitmapFactory.decodeByteArray(picture, 0, picture != null ? picture.length : 0);
            	Log.d("ASDF", "Bitmap " + bmp.getWidth() + " " + bmp.getHeight());
            	switch (mCameraPreview.getDisplayOrientation()) {
					case 90:
		            	bmp = ImageTools.rotateImage(bmp, 90, true);
						break;
					case 180:
						bmp = ImageTools.rotateImage(bmp, 180, true);
						break;
					case 270:
						bmp = ImageTools.rotateImage(bmp, 270, true);
						break;
					default:
						break;
            	}
            	
            	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CameraActivity.this);
            	if (sp.getBoolean("use_square", true)) {
            		// Centered square crop: a 1920x1080 bitmap gives sz 1080 and Rect(420, 0,
            		// 1500, 1080).
            		int sz = Math.min(bmp.getWidth(), bmp.getHeight());
            		
                	Rect rc = new Rect(bmp.getWidth()/2-sz/2, 
                					   bmp.getHeight()/2-sz/2,
                					   bmp.getWidth()/2+sz/2,
                					   bmp.getHeight()/2+sz/2);
                	bmp = ImageTools.cropImage2(bmp, rc, true);
            	}

                // Each shot overwrites capture-<index>.jpg, so a new sequence replaces the
                // previous sequence's files.
                File pictureFile = getOutputFile(mPhotoIndex);
                if (pictureFile == null){
                    Log.d("ASDF", "Error creating media file, check storage permissions");
                } else {
	                try {
	                    FileOutputStream fos = new FileOutputStream(pictureFile);
	                    bmp.compress(CompressFormat.JPEG, 80, fos);
	                    fos.close();
	                	// The Uri is added only when the write succeeded; after an IO error the
	                	// thumbnail and the next step still run.
	                	mPhotoList.add(Uri.parse(pictureFile.getAbsolutePath()));                	
	                } catch (FileNotFoundException e) {
	                    Log.d("ASDF", "File not found: " + e.getMessage());
	                } catch (IOException e) {
	                    Log.d("ASDF", "Error accessing file: " + e.getMessage());
	                }
                	
                    Log.d(TAG, "Bitmap : " + bmp.getWidth() + "  " + bmp.getHeight());
                    ImageView iv;
                    // Shots 1 to 3 go to img1 to img3, and any other index goes to img4.
                    if (mPhotoIndex==1) {
                    	iv = (ImageView)findViewById(R.id.img1);
                    }
                    else
                    if (mPhotoIndex==2) {
                    	iv = (ImageView)findViewById(R.id.img2);
                    }
                    else
                    if (mPhotoIndex==3) {
                    	iv = (ImageView)findViewById(R.id.img3);
                    }
                    else {
                    	iv = (ImageView)findViewById(R.id.img4);
                    }
                    
                    // The thumbnail is scaled to the slot's current view size with center crop.
                    Bitmap bmp2 = ImageTools.scaleImage(bmp, iv.getWidth(), iv.getHeight(), ScaleType.CENTER_CROP);
                    iv.setImageBitmap(bmp2);
                    
                    // After shot 4 the index becomes 5 and the sequence finishes; otherwise the
                    // next countdown starts.
                    mPhotoIndex++;
                    if (mPhotoIndex<5) {
					    startTakePhoto();
                    }
                    else {
                    	finishCapture();
                    }
                    // takePicture leaves the preview stopped, so it is restarted for the next
                    // countdown's shot.
                    mCameraPreview.camera().startPreview();
				}
            }
        });		
	}

    
    /** Create a File for saving an image */
	private static File getOutputFile(int index) {
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), Config.OUTPUT_FOLDER);

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        // Returns null when the folder cannot be created; the caller then saves nothing for
	        // this shot.
	        if (! mediaStorageDir.mkdirs()){
	            Log.d("MyCameraApp", "failed to create directory");
	            return null;
	        }
	    }

	    // The name depends only on the index: index 2 gives capture-2.jpg in the XnBooth folder
	    // under public Pictures.
	    String filename="capture-"+index+".jpg";
	    // Create a media file name
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);
	    return mediaFile;	
	}

	/** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), Config.OUTPUT_FOLDER);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }    
}
