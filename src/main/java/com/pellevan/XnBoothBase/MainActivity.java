/*
 * Runs the app's start screen. From here the user can pick an image from the gallery, take a
 * photo, or open the settings. A photo is taken with the in-app CameraActivity when CameraHelper
 * reports a camera; otherwise the system capture intent is used. Results arrive in
 * onActivityResult, which checks that each image can be decoded and then hands the URIs as a
 * "list" extra to ViewActivity. mCaptureUri is the target file of a pending system capture, so it
 * is carried across recreation through both the retained Params object and the saved-state bundle.
 */
package com.pellevan.XnBoothBase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Request codes tell onActivityResult which launched activity has returned; nothing is done
     * with a VIEW_ACTIVITY_REQUEST_CODE result.
     */
    private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
    private static final int VIEW_ACTIVITY_REQUEST_CODE = 3;
    private static final int MYCAMERA_ACTIVITY_REQUEST_CODE = 4;
    
    /**
     * Set just before the system capture intent starts and read back when it returns, so it must
     * outlive the activity being destroyed and recreated in between.
     */
    private Uri mCaptureUri;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The title feature and the fullscreen flag must both be set before setContentView, or the
        // window may already be laid out without them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Fullscreen is on unless the "use_fullscreen" preference has been stored as false.
        if (settings.getBoolean("use_fullscreen", true) )
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);
        
       	// A retained Params object, present after a configuration change, wins over the bundle,
       	// which is the only source after the process is restored.
       	Params data = (Params) getLastNonConfigurationInstance();
       	if( data != null ) {
       		mCaptureUri = data.mCaptureUri;
       	} 
       	else if( savedInstanceState != null && savedInstanceState.getString("captureUri") != null ) {
       		mCaptureUri = Uri.parse(savedInstanceState.getString("captureUri"));
       	}
       	
        // The settings button may be absent from the layout, so it is looked up and null-checked
        // first; the gallery and camera buttons are used without a check.
        if( findViewById(R.id.buttonSettings) != null )
	        findViewById(R.id.buttonSettings).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, PrefsActivity.class);
					startActivity(intent);
				}
	        	
	        });
        
        findViewById(R.id.buttonGallery).setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
	        	Intent intent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent,SELECT_PICTURE_ACTIVITY_REQUEST_CODE); 
			}
        });
        
        findViewById(R.id.buttonCamera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
 
            	CameraHelper c = new CameraHelper(MainActivity.this);
            	// With no camera reported, the image goes to a new file under the "folder"
            	// preference, which defaults to the external storage root.
            	if( c.getNumberOfCameras() != 0)
            		startCameraActivity();
            	// Force old camera
            	else {
	            	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	                String folder = settings.getString("folder", Environment.getExternalStorageDirectory().toString());
	
	            	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            Uri fileUri = Helper.getOutputMediaFileUri(folder, CameraActivity.MEDIA_TYPE_IMAGE);      
		            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		            intent.putExtra("return-data", true);
		            // Stored before the launch because the capture result is matched back to its
		            // file through this field, not through the returned intent.
		            mCaptureUri = fileUri;
		            try {
		            	startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		            }
		            catch( ActivityNotFoundException an ) {
		            	Helper.showMessage(v.getContext(), "Problem to start camera!");
		            }
            	}
            }
        });
    }
    
    /**
     * Carries the pending capture URI from onRetainNonConfigurationInstance to the next instance's
     * getLastNonConfigurationInstance.
     */
    class Params {
    	public Uri mCaptureUri;
    }
  
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if( mCaptureUri != null )
    		outState.putString("captureUri", mCaptureUri.toString());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	if( savedInstanceState.containsKey("captureUri")) {
    		mCaptureUri = Uri.parse(savedInstanceState.getString("captureUri"));
    	}
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() { 
    	Params p = new Params();
    	p.mCaptureUri = mCaptureUri;
    	return p;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// CameraActivity returns its images as a URI list under "list", which is forwarded to
    	// ViewActivity without the decode check below.
    	if (requestCode == MYCAMERA_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
    		if( data != null ) {
    			ArrayList<Uri> list = data.getParcelableArrayListExtra("list");
    			if( list != null )
    				startTheActivity(list, requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE );
    		}
    	}
    	
        if ((requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) && 
        	resultCode == RESULT_OK) {
						
        	String filePath = "";
        	Uri inUri = null;
    		// A capture result is read from the remembered file, and a gallery pick from the
    		// result intent's data URI.
    		if( requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE ) {
    			inUri = mCaptureUri;
            	filePath = getPath(inUri);    			
    		}
    		else if( requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE ) {
        		Uri selectedImageUri = data.getData();
            	filePath = getPath(selectedImageUri);
            	inUri = selectedImageUri;
    		}
        	
    		boolean isOK = false;
        	// A missing path stops processing only when there is also no URI; otherwise the URI
        	// itself is still probed below.
        	if( filePath == null || filePath.length() == 0 ) {
        		if( inUri == null ) {
              		 Helper.showMessage(this, "Problem to get image!");
              		 return;
        		}
        	}
        	
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding bounds only reads the image header without allocating pixels, so any
            // readable image gives outWidth > 0; a stream failure or unknown format leaves isOK
            // false.
            options.inJustDecodeBounds = true;
        	
        	try {
        		InputStream inStream = getContentResolver().openInputStream(inUri);
        		BitmapFactory.decodeStream(inStream, null, options);
        		inStream.close();
        		if( options.outWidth <= 0 ) 
        			isOK = false;
        		else
        			isOK = true;
        	}
        	catch( Exception e ) {
        		isOK = false;
        	}

        	ArrayList<Uri> uris = new ArrayList<Uri>();
        	uris.add(inUri);

        	if( isOK ) {
        		startTheActivity(uris, requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        	}
        	else {
        		Helper.showMessage(this, "Problem to get image!");
        	}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Menu handling is delegated to Helper.processMenu with this label string.
    	return Helper.processMenu(this, item, "XnBokeh Support");
    }

    private void startCameraActivity() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityForResult(intent, MYCAMERA_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Opens ViewActivity with the URIs under "list"; the capture flag does not change the intent.
     */
    private void startTheActivity(ArrayList<Uri> list, boolean fromCaptureIntent) {
        Intent intent = new Intent(this, ViewActivity.class);
        intent.putParcelableArrayListExtra("list", list);
        startActivityForResult(intent, VIEW_ACTIVITY_REQUEST_CODE);
    	
    }
    
    private String getPath(Uri uri) {
        String filePath = null;    	
    	if( uri != null ) {
	        String[] filePathColumn = {MediaStore.Images.Media.DATA};    	
	        Cursor cursor = this.managedQuery(uri, filePathColumn, null, null, null);
	        if (cursor != null) {
	            try {
	            	int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
	            	cursor.moveToFirst();
	            	return cursor.getString(idx);
	            } catch (Exception ignored) {
	            }
	        }
	        filePath = uri.getPath();
    	}    	
    	return filePath;
    }

}
