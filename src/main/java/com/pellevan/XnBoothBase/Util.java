/*
 * Saves captured images to disk, registers them in the system MediaStore image table, and carries
 * selected EXIF tags from one image file to another. addImage writes a bitmap or raw bytes to a
 * file, then inserts a MediaStore row that points at that path. addFile inserts a row for a file
 * that already exists. Both return a MyUri built from the insert result and the file path.
 * copyExif works on two files already on disk and rewrites the destination in place, and
 * closeSilently is the cleanup step used after writing.
 */
package com.pellevan.XnBoothBase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Util {
	 private static final String TAG = "Util";
	
	 /**
	  * Closes c and ignores every Throwable, so cleanup in a finally block cannot replace the
	  * exception or return value already in flight; null is a no-op.
	  */
	 public static void closeSilently(Closeable c) {
	        if (c == null) return;
	        try {
	            c.close();
	        } catch (Throwable t) {
	            // do nothing
	        }
	    }
	 
	 /**
	  * orientation must have at least one element; it is an output, and on success it is always
	  * set to 0. sync picks JPEG when true and PNG when false, both for the compression and for
	  * the MIME type stored. quality is passed to compress, and lossless PNG ignores it. Returns
	  * null if the file cannot be opened or written, and in that case no MediaStore row is added.
	  */
	 public static MyUri addImage(ContentResolver resolver,
             String title, long date, Location location,
             String directory, String filename,
             Bitmap source, byte[] jpegData, int[] orientation,
             boolean sync, int quality){
		String filepath = directory + "/" + filename;
		OutputStream outputStream = null;
		  try {
			  File dir = new File(directory);
			  // The result of mkdirs is not checked; if the directory still cannot be made, the
			  // FileOutputStream below throws FileNotFoundException and the method returns null.
			  if (!dir.exists()) {
				  dir.mkdirs();
			  }
			  File file = new File(directory, filename);
			  
			  outputStream = new FileOutputStream(file);
			  if (source != null) {
				  if(sync) {
					  source.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				  } else {
					  source.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
				  }
				  orientation[0] = 0;
			  } else {
				  // With no bitmap, jpegData is written byte for byte without re-encoding, so it
				  // must already be a complete encoded image.
				  outputStream.write(jpegData);
				  orientation[0] = 0;
			  }			  
		  } catch (FileNotFoundException ex) {
			  Log.w(TAG, ex);
			  return null;
		  } catch (IOException ex) {
			  Log.w(TAG, ex);
			  return null;
		  } finally {
			  // Runs on success and on failure alike, so the stream is closed before the
			  // MediaStore insert and before an early null return.
			  closeSilently(outputStream);
		  }
		  
		  // The capacity is only a sizing hint; up to eight values may be put, and the map grows
		  // as needed.
		  ContentValues values = new ContentValues(7);
		  if(title != null) {
			  values.put(Images.Media.TITLE, title);		  
		  }
		  values.put(Images.Media.DISPLAY_NAME, filename);
		  // A date of 0 means unknown and leaves DATE_TAKEN unset rather than recording the epoch.
		  if(date != 0) {
			  values.put(Images.Media.DATE_TAKEN, date);			  
		  }
		  if(sync) {
			  values.put(Images.Media.MIME_TYPE, "image/jpeg");			  
		  } else {
			  values.put(Images.Media.MIME_TYPE, "image/png");
		  }
		  values.put(ImageColumns.ORIENTATION, orientation[0]);
		  // DATA holds the full file path, the same string that is returned inside MyUri.
		  values.put(Images.ImageColumns.DATA, filepath);
		  if (location != null) {
			  values.put(Images.Media.LATITUDE, location.getLatitude());
			  values.put(Images.Media.LONGITUDE, location.getLongitude());
		  }
		  // insert returns the content uri of the new row, and the result is passed on without a
		  // check.
		  Uri uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		  return new MyUri(uri, directory + "/" + filename);
	}
	 
	 /**
	  * Registers a file already on disk without reading or writing it; the MIME type is always
	  * image/jpeg and no orientation is stored. The display name is the last path segment, so
	  * "/sdcard/DCIM/a.jpg" gives "a.jpg".
	  */
	 public static MyUri addFile(ContentResolver resolver, String title, long date, Location location, String filepath) {
		 ContentValues values = new ContentValues(7);
		  if(title != null) {
			  values.put(Images.Media.TITLE, title);		  
		  }
		  File file = new File(filepath);
		  values.put(Images.Media.DISPLAY_NAME, file.getName());
		  if(date != 0) {
			  values.put(Images.Media.DATE_TAKEN, date);			  
		  }
		  values.put(Images.Media.MIME_TYPE, "image/jpeg");
		  values.put(Images.ImageColumns.DATA, filepath);
		  if (location != null) {
			  values.put(Images.Media.LATITUDE, location.getLatitude());
			  values.put(Images.Media.LONGITUDE, location.getLongitude());
		  }
		  Uri uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		  return new MyUri(uri, filepath);
	 }
	 
	 /**
	  * Copies camera, time and, optionally, GPS tags from filenameSrc to filenameDst, each only if
	  * the source has it, then rewrites the destination through saveAttributes. Width and height
	  * always overwrite the destination's size tags. Any exception, a missing file included, is
	  * swallowed.
	  */
	 public static void copyExif (String filenameSrc, String filenameDst, int width, int height, boolean copyGps) {
		 try
		 {
			 
			 ExifInterface exifSrc = new ExifInterface(filenameSrc);
			 ExifInterface exifDst = new ExifInterface(filenameDst);
			 
			 // Each block is gated by the API level at which its ExifInterface tag constants were
			 // added (8, 9 and 11), so older devices skip tags they do not know.
			 if(Build.VERSION.SDK_INT >= 11) {
				 // The null check means a tag missing from the source leaves the destination's own
				 // value in place instead of clearing it.
				 if(exifSrc.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
					 exifDst.setAttribute(ExifInterface.TAG_F_NUMBER, exifSrc.getAttribute(ExifInterface.TAG_F_NUMBER));
				 }
				 if(exifSrc.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
					 exifDst.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exifSrc.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
				 }
				 if(exifSrc.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) {
					 exifDst.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, exifSrc.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
				 }
			 }
			 
			 if(Build.VERSION.SDK_INT >= 9) {
				 // GPS tags are copied only when copyGps is true, so location can be kept out of
				 // the output.
				 if(copyGps) {
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exifSrc.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
					 }
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, exifSrc.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
					 }
				 }
			 }
			 if(Build.VERSION.SDK_INT >= 8) {
				 if(exifSrc.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
					 exifDst.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, exifSrc.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
				 }
				 if(copyGps) {
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, exifSrc.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
					 }
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, exifSrc.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
					 }
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, exifSrc.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
					 }
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifSrc.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
					 }
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifSrc.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
					 }
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifSrc.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
					 }
					 if(exifSrc.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
						 exifDst.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifSrc.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
					 }
				 }
				 if(exifSrc.getAttribute(ExifInterface.TAG_DATETIME) != null) {
					 exifDst.setAttribute(ExifInterface.TAG_DATETIME, exifSrc.getAttribute(ExifInterface.TAG_DATETIME));
				 }
				 if(exifSrc.getAttribute(ExifInterface.TAG_FLASH) != null) {
					 exifDst.setAttribute(ExifInterface.TAG_FLASH, exifSrc.getAttribute(ExifInterface.TAG_FLASH));
				 }
			 }
			 // Set from the arguments instead of copied, because the destination may be a resized
			 // image.
			 exifDst.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
			 exifDst.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
			 
			 if(exifSrc.getAttribute(ExifInterface.TAG_MAKE) != null) {
				 exifDst.setAttribute(ExifInterface.TAG_MAKE, exifSrc.getAttribute(ExifInterface.TAG_MAKE));
			 }
			 if(exifSrc.getAttribute(ExifInterface.TAG_MODEL) != null) {
				 exifDst.setAttribute(ExifInterface.TAG_MODEL, exifSrc.getAttribute(ExifInterface.TAG_MODEL));
			 }
			 if(exifSrc.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
				 exifDst.setAttribute(ExifInterface.TAG_ORIENTATION, exifSrc.getAttribute(ExifInterface.TAG_ORIENTATION));
			 }
			 if(exifSrc.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
				 exifDst.setAttribute(ExifInterface.TAG_WHITE_BALANCE, exifSrc.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
			 }
			 
			 // Nothing reaches the file until this call; an exception before it leaves the
			 // destination unchanged.
			 exifDst.saveAttributes();
		 } catch( FileNotFoundException e) {
		 } catch (Exception e) {
		 }
	 }
}
