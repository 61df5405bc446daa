/*
 * Horizontal strip of thumbnails with one row per entry of an ImageProcess, each made in the
 * background from a single source bitmap. setThumbnail has to come before setImageProcess,
 * otherwise both the placeholders and the source passed to processThumbnail are null.
 * setImageProcess builds a fresh adapter of count() blank placeholders and starts LoadImagesTask.
 * The task processes each index off the UI thread and publishes each result, which addImage puts
 * in place of its placeholder on the UI thread. Clicks, selections, goPrevious and goNext report
 * positions to the listeners, and recycle stops the task and drops the bitmaps and rows.
 */
package com.pellevan.XnBoothBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThumbActionView extends HorizontalListView {
	/**
	 * Current loader, or null when none was started or it was stopped.
	 */
	private LoadImagesTask mTask;
	private ImageAdapter mThumbAdapter;
	private int mThumbWidth = 64;
	/**
	 * Source handed to processThumbnail for every index.
	 */
	private Bitmap mBitmap;
    private Bitmap mNullBitmap;
	
    public ThumbActionView(Context context) {
        super(context);
    }
    
    public ThumbActionView(Context con, AttributeSet attrs) {
		super(con, attrs);
    }
    
    /**
     * After clean() the adapter is empty, so results still delivered are dropped by setPhoto's
     * bounds check.
     */
    public void recycle() {
    	stopTask();
    	mBitmap = null;
    	mThumbAdapter.clean();
    	mNullBitmap = null;
    }
    
    public void stopTask() {
    	// Only a RUNNING task is cancelled, and cancel(true) may interrupt its worker thread; the
    	// reference is dropped in every case.
    	if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
    		mTask.cancel(true);
    	}
    	mTask = null;
    }
    
	/**
	 * Called on each setImageProcess, so each new process gets a new adapter with new
	 * placeholders.
	 */
	private void create() {
		setAdapter(mThumbAdapter = new ImageAdapter(getContext()));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				if (mOnActionClickListener != null) {
					mOnActionClickListener.onActionClicked(position);
				}
			}
		});
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long i) {
				// The position is applied again through the overridden setSelection before the
				// listener is told.
				setSelection(position);
				if (mOnActionSelectListener != null) {
					mOnActionSelectListener.onActionSelected(position);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}	
	
	@Override
	public void setSelection(int index) {
		getSelectedView();
		
		super.setSelection(index);
		
		getSelectedView();
	}
	
	public void setThumbnail(Bitmap bm) {
		if (bm != null) {
			mBitmap = bm;
			// Blank RGB_565 bitmap with the source's size, used as the placeholder for unprocessed
			// rows; a null bm leaves both fields unchanged.
			mNullBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
		}
	}
	
	public interface OnActionClickListener {
		public void onActionClicked(int index);
	}	
	public interface OnActionSelectListener {
		public void onActionSelected(int index);
	}
	
    private OnActionClickListener mOnActionClickListener = null;
    public void setOnActionClickListener(OnActionClickListener listener) {
		mOnActionClickListener = listener;
	}

    private OnActionSelectListener mOnActionSelectListener = null;
    public void setOnActionSelectListener(OnActionSelectListener listener) {
    	mOnActionSelectListener = listener;
	}
    
	/**
	 * goPrevious selects the next higher index and goNext the next lower, each stopping at the
	 * ends. Example: row 2 of 5 selected, goPrevious selects 3. Both report the new index to the
	 * click listener, not the select listener.
	 */
	public void goPrevious() {
		if (getSelectedItemPosition() < getCount() - 1) {
			int curIndex = getSelectedItemPosition();
			setSelection(curIndex + 1, true);
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
			if (mOnActionClickListener != null) {
				mOnActionClickListener.onActionClicked(curIndex + 1);
			}
		}
	}

	public void goNext() {
		if (getSelectedItemPosition() > 0) {
			int curIndex = getSelectedItemPosition();
			setSelection(curIndex - 1, true);
			((BaseAdapter)getAdapter()).notifyDataSetChanged();
			if (mOnActionClickListener != null) {
				mOnActionClickListener.onActionClicked(curIndex - 1);
			}
		}
	}
	
	private void loadImages() {
		mTask = new LoadImagesTask();
		mTask.execute();
	}

    class LoadImagesTask extends AsyncTask<Object, LoadedImage, Object> {
        protected Object doInBackground(Object... params) { 
        	// Runs on a background thread and rereads getCount on each pass, so a clean() during
        	// the run ends the loop early.
        	for (int i = 0; i < mThumbAdapter.getCount(); i++) {
        		Bitmap bm = null;
        		if (mImageProcess != null) {
        			bm = mImageProcess.processThumbnail(i, mBitmap);
        		}
        		// A null result leaves that row's placeholder; the label comes from getLabel(i).
        		if (bm != null) {
        			publishProgress(new LoadedImage(i, bm, mImageProcess.getLabel(i)));
        		}
        	}
        	return null;
        }
        
        /**
         * Runs on the UI thread, where the adapter may be changed and redrawn.
         */
        public void onProgressUpdate(LoadedImage... value) {
        	addImage(value);
        }
        
        protected void onPostExecute(Object result) {
        }
    }
    
	private void addImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			mThumbAdapter.setPhoto(image.getIndex(), image);
			mThumbAdapter.notifyDataSetChanged();
		}
	}
	
	private static class LoadedImage {
		LoadedImage() {
			mIndex = -1;
			mBitmap = null;
		}
    	
		LoadedImage(int index, Bitmap bitmap) {
			mIndex = index;
			mBitmap = bitmap;
		}
		
		LoadedImage(int index, Bitmap bitmap, String label) {
			mIndex = index;
			mBitmap = bitmap;
			mLabel = label;
		}
		
		public Bitmap getBitmap() {
			return mBitmap;
		}
		
		public int getIndex() {
			return mIndex;
		}
	
		public String getLabel() {
			return mLabel;
		}

		private int mIndex;
		private Bitmap mBitmap;
		private String mLabel;
	}    
    
	public class ImageAdapter extends BaseAdapter {
	
		public ImageAdapter(Context c) {
			mContext = c; 
			// count() and mNullBitmap are read from the outer view at construction, and
			// placeholder labels are null.
			for (int i = 0; i < count(); i++) {
				mPhotos.add(new LoadedImage(i, mNullBitmap));
			}
		}
		
		public void clean() {
			mPhotos = new ArrayList<LoadedImage>();
		}
		
		public void setPhoto(int idx, LoadedImage photo) {
			// Indexes beyond the current list size are ignored.
			if (idx < mPhotos.size()) {
				mPhotos.set(idx, photo);
			}
		}
		
		public int getCount() {
			return mPhotos.size();
		}
		
		public Object getItem(int position) {
			if (position >= mPhotos.size()) {
				return null;
			}
			return mPhotos.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);				
	    	View v = null;
	    	// A recycled row is reused when given, and a new one is inflated only otherwise.
	    	if (convertView == null) {
	    		v = inflater.inflate(R.layout.thumbnail_item, parent, false);
			} else {
				v = convertView;
			}
	 
	    	try {
    			((ImageView)v.findViewById(R.id.thumb)).setImageBitmap(mPhotos.get(position).getBitmap());
	    		
    			((TextView)v.findViewById(R.id.text)).setText(mPhotos.get(position).getLabel());
        	} catch(Exception e) {
        	}
	    
			return v;
	    }
	
		private Context mContext; 
		private ArrayList<LoadedImage> mPhotos = new ArrayList<LoadedImage>();
		private int mItemBackground;
	    
	}

	ImageProcess mImageProcess = null;
	
	public void setImageProcess(ImageProcess value) {
		mImageProcess = value;
		create();
		loadImages();
	}
	public ImageProcess imageProcess() {
		return mImageProcess;
	}
	
	private int count() {
	    if (mImageProcess != null) {
	    	return mImageProcess.count();
	    }
	    return 0;
	}
}
