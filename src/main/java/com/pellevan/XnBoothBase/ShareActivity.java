/*
 * Shows the image named by the "uri" string extra and offers buttons to share it through installed
 * apps that accept image/jpeg sends. availableShare scans those apps and sorts them into service
 * keys by substrings of their package names. setupShare then gives each key found a button in a
 * fixed order of layout cells, adds an "Other" button and hides the unused cells. A press goes
 * through startShare to share, which opens a chooser limited to apps whose package or activity
 * name contains the service key. When that chooser returns, the activity closes itself if the
 * "backShare" preference is set.
 */
package com.pellevan.XnBoothBase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends SherlockActivity {
	/**
	 * Parsed once in onCreate and read by every button listener at click time.
	 */
	private Uri mUri;
	/**
	 * Request code for each chooser that share launches; onActivityResult reacts only to this
	 * code.
	 */
	private static final int SHARE_ACTIVITY_REQUEST_CODE      = 1; // used for 'share' dialog
	/**
	 * Keys of availableShare's map; setupShare tests SHARE_EMAIL through SHARE_PRINT in this
	 * order, and that order sets the order of the buttons.
	 */
	private static final int SHARE_SEND = 1;
	private static final int SHARE_EMAIL = 2;
	private static final int SHARE_FACEBOOK = 3;
	private static final int SHARE_TWITTER = 4;
	private static final int SHARE_TUMBLR = 5;
	private static final int SHARE_FLICKR = 6;
	private static final int SHARE_INSTAGRAM = 7;
	private static final int SHARE_PRINT = 8;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before setContentView so the layout is built for a full-screen window.
		this.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.share);
		
		if( getSupportActionBar() != null ) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setSubtitle(null);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_menu));
		}
	
		Intent thisIntent = getIntent();
		// The launch intent must carry extras, or getExtras() returns null and this line throws.
		mUri = Uri.parse(thisIntent.getExtras().getString("uri"));

		final ImageView v = (ImageView)findViewById(R.id.imageView);
		
		// Load the image once the view has been laid out and its size is known
		ViewTreeObserver observer = v.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// A global layout callback fires on every layout pass, so it is removed first to
				// decode the bitmap only once.
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				// The measured size is passed as the target size; before layout both values would
				// be 0, which is why this waits for the callback.
				Bitmap bm = ImageTools.loadBitmap(ShareActivity.this, mUri, v.getWidth(), v.getHeight());
				v.setImageBitmap(bm);					    	
			}
		});
        // Runs at once rather than in the callback, so the buttons exist before the image is
        // decoded.
        setupShare();
	}
	
	@Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
	    // resultCode and data are ignored, so any return from the chooser closes the activity when
	    // "backShare" is true (default false).
	    if (requestCode == SHARE_ACTIVITY_REQUEST_CODE) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    	boolean bShared = sharedPref.getBoolean("backShare", false);
	    	if (bShared) {
	    		finish();
	    	}
	    }
	}	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Up closes the screen; true is returned for every item, so all items count as handled.
    	if (item.getItemId() == android.R.id.home) {
    		finish();
    	}

    	return true;
    }

	private void startShare(String name, Uri uri) {
		share(name, uri);
	}
	
	/**
	 * Only the disabled case changes the icon, showing iconResId at opacity 75 of 255 (about 29%);
	 * enabling just sets the flag and leaves the current image.
	 */
	public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
		item.setEnabled(enabled);
		if (!enabled) {
			Bitmap originalBitmap = BitmapFactory.decodeResource(ctxt.getResources(), iconResId);
			Bitmap newBm = adjustOpacity(originalBitmap, 75);
			item.setImageDrawable(new BitmapDrawable(newBm));
		}
	}

	/**
	 * Unlike setImageButtonEnabled, this always replaces the icon: the original drawable when
	 * enabled, a gray-tinted one when disabled.
	 */
	public static void setImageButtonEnabled2(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
		item.setEnabled(enabled);
		
		Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
		item.setImageDrawable(enabled?originalIcon:convertDrawableToGrayScale(originalIcon));
	}
	
	private static Bitmap adjustOpacity(Bitmap bitmap, int opacity)
	{
	    // Canvas can only draw into a mutable bitmap, so an immutable one is copied to ARGB_8888,
	    // which keeps an alpha channel; a mutable input is changed in place and returned.
	    Bitmap mutableBitmap = bitmap.isMutable()
	                           ? bitmap
	                           : bitmap.copy(Bitmap.Config.ARGB_8888, true);
	    Canvas canvas = new Canvas(mutableBitmap);
	    // Example: opacity 75 gives 0x4B000000, black with alpha 75; the & 0xFF keeps the value in
	    // 0–255, so 300 becomes 44.
	    int colour = (opacity & 0xFF) << 24;
	    // DST_IN keeps the bitmap's colours and scales each pixel's alpha by the source alpha, so
	    // a fully opaque pixel ends with alpha 75.
	    canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
	    return mutableBitmap;
	}
	
	public static Drawable convertDrawableToGrayScale(Drawable drawable)
	{
	    Drawable res = null;
	    if (drawable == null)
	        return res;

	    // mutate() gives this drawable its own state, so the filter does not tint other drawables
	    // loaded from the same resource.
	    res = drawable.mutate();
	    // SRC_IN paints gray wherever the icon has pixels and keeps their alpha, which turns the
	    // icon into a flat gray shape.
	    res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

	    return res;
	}
	    
	/**
	 * The cell must contain R.id.btn and R.id.text; a click sends service_name to share, which
	 * matches it against package and activity names.
	 */
	private void initShareService(View view, boolean enabled, int iconResId, String text, final String service_name) {
		view.setEnabled(enabled);
		
		view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	            startShare(service_name, mUri);
			}
		});
		((ImageButton)view.findViewById(R.id.btn)).setImageResource(iconResId);
		((TextView)view.findViewById(R.id.text)).setText(text);
		// Every caller in setupShare passes true, so the icon set above stays as it is.
		ShareActivity.setImageButtonEnabled(this, enabled, (ImageButton)view.findViewById(R.id.btn), R.drawable.email);
	}
	
	private void setupShare()
	{
		// Index of the next free cell; at most seven services plus "Other" take 8 of the 9 cells,
		// so at least one cell is always hidden.
		int i = 0;
        
		Map<Integer,ShareItem> share = availableShare();
		// Cells are filled in this array order, not by id: the first service found goes into lay2,
		// the second into lay1, and so on.
		View [] viewList = { findViewById(R.id.lay2), findViewById(R.id.lay1), findViewById(R.id.lay3), findViewById(R.id.lay5),
				findViewById(R.id.lay4), findViewById(R.id.lay6), findViewById(R.id.lay8), findViewById(R.id.lay7), findViewById(R.id.lay9) };
	
		// SHARE_SEND is always in the map but gets no button.
		if (share.containsKey(SHARE_EMAIL)) {
			initShareService(viewList[i++], true, R.drawable.email_button, "Email", "mail");
        }
		if (share.containsKey(SHARE_FACEBOOK)) {
			initShareService(viewList[i++], true, R.drawable.facebook_button, "Facebook", "face");
        }
        if (share.containsKey(SHARE_TWITTER)) {
			initShareService(viewList[i++], true, R.drawable.twitter_button, "Twitter", "twi");
        }
		if (share.containsKey(SHARE_TUMBLR)) {
			initShareService(viewList[i++], true, R.drawable.tumblr_button, "Tumblr", "tumblr");
        }
		if (share.containsKey(SHARE_FLICKR)) {
			initShareService(viewList[i++], true, R.drawable.flickr_button, "Flickr", "flickr");
        }
		if (share.containsKey(SHARE_INSTAGRAM)) {
			initShareService(viewList[i++], true, R.drawable.instagram_button, "Instagram", "instagram");
        }
        if (share.containsKey(SHARE_PRINT)) {
			initShareService(viewList[i++], true, R.drawable.print_button, "Print", "print");
        }

        {
			((TextView)viewList[i].findViewById(R.id.text)).setText("Other");
			((ImageButton)viewList[i].findViewById(R.id.btn)).setImageResource(R.drawable.openin_button);
			// The "Other" button passes an empty name; every string contains "", so share lists
			// every app that accepts image/jpeg.
			viewList[i++].findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
		            startShare("", mUri);
				}
			});
        }
		
		// Leftover cells become GONE so they take no space in the layout.
		for (; i < viewList.length; i++) {
			viewList[i].setVisibility(View.GONE);
        }
	}
	
	/**
	 * Pairs a key name with the matched app's icon; the SHARE_SEND entry has a null icon.
	 */
	private class ShareItem {
		ShareItem(String name, Drawable d) {
			mName = name;
			mDrawable = d;
		}
		Drawable drawable() {
			return mDrawable;
		}
		String name() {
			return mName;
		}

		private String mName;
		private Drawable mDrawable;
	}
	
	private Map<Integer, ShareItem> availableShare() {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
		Map<Integer,ShareItem> map = new HashMap<Integer,ShareItem>();
        // Added before the scan, so the map always holds at least SHARE_SEND.
        map.put(SHARE_SEND, new ShareItem("send", null));
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				Intent shareIt = new Intent(Intent.ACTION_SEND);
				shareIt.setType("image/jpeg");
				
                // Tests run in this order and the first hit wins for each app. A gmail package
                // always takes the email slot, even over an earlier "mail" app, while other "mail"
                // apps only fill an empty slot and otherwise fall through to later tests such as
                // "face". A later app of the same kind replaces an earlier one.
                if (info.activityInfo.packageName.toLowerCase().contains("gmail")) {
                	map.put(SHARE_EMAIL, new ShareItem("gmail", info.activityInfo.loadIcon(getPackageManager())));
                } else if (info.activityInfo.packageName.toLowerCase().contains("mail") &&
                		!map.containsKey(SHARE_EMAIL)) {
                	map.put(SHARE_EMAIL, new ShareItem("mail", info.activityInfo.loadIcon(getPackageManager())));
                } else if (info.activityInfo.packageName.toLowerCase().contains("face")) {
                	map.put(SHARE_FACEBOOK, new ShareItem("face", info.activityInfo.loadIcon(getPackageManager())));
                } else if (info.activityInfo.packageName.toLowerCase().contains("twi") ||
                		info.activityInfo.name.toLowerCase().contains("twi")) {
                	map.put(SHARE_TWITTER, new ShareItem("twi", info.activityInfo.loadIcon(getPackageManager())));
                } else if (info.activityInfo.packageName.toLowerCase().contains("tumblr")) {
                	map.put(SHARE_TUMBLR, new ShareItem("tumblr", info.activityInfo.loadIcon(getPackageManager())));
                } else if (info.activityInfo.packageName.toLowerCase().contains("flickr")) {
                	map.put(SHARE_FLICKR, new ShareItem("flickr", info.activityInfo.loadIcon(getPackageManager())));
                } else if (info.activityInfo.packageName.toLowerCase().contains("instagram")) {
                	map.put(SHARE_INSTAGRAM, new ShareItem("instagram", info.activityInfo.loadIcon(getPackageManager())));
                } else if (info.activityInfo.packageName.toLowerCase().contains("print")) {
                	map.put(SHARE_PRINT, new ShareItem("print", info.activityInfo.loadIcon(getPackageManager())));
                }
			}
		}
		return map;
	}
	
	private void share(String name, Uri uri) {
		// "save" only shows a toast with the path and writes nothing.
		if (name.equals("save")) {
			Toast.makeText(this, uri.getPath() + " saved", Toast.LENGTH_SHORT).show();
		} else if (name.equals("send")) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Made by XnBooth");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			startActivityForResult(Intent.createChooser(sharingIntent, "Share via"), SHARE_ACTIVITY_REQUEST_CODE);
		} else {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("image/jpeg");
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg");
					// The package name is compared as it is, while the activity name is lowercased
					// first; with key "twi", a package or activity name containing "twi" matches.
					if (info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name)) {
						targetedShare.putExtra(Intent.EXTRA_TEXT, "#XnBooth @pellevan");
						targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Edited with XnBooth");
						targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
						// Pinning each intent to one package keeps non-matching apps out of the
						// chooser.
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}
				
				// With no match nothing is launched, so the button has no effect.
				if (targetedShareIntents.size() != 0) {
					// createChooser takes one intent, so the first match becomes it and the rest
					// are added as EXTRA_INITIAL_INTENTS; three matches give one main intent and
					// two initial intents.
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					startActivityForResult(chooserIntent, SHARE_ACTIVITY_REQUEST_CODE);
				}
			}
		}
	}
	
	/**
	 * Content URIs yield the last segment of the MediaStore DATA path, or "unknown" if the query
	 * has no rows, and getColumnIndexOrThrow throws if that column is absent. File URIs yield
	 * their last path segment, and any other scheme yields "unknown_" plus it.
	 */
	public String getFileNameByUri(Uri uri) {
		String fileName = "unknown";
		Uri filePathUri = uri;
		
		if (uri.getScheme().compareTo("content") == 0) {                      
			Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				filePathUri = Uri.parse(cursor.getString(column_index));
				fileName = filePathUri.getLastPathSegment().toString();                
			}
			cursor.close();
		} else if (uri.getScheme().compareTo("file") == 0) {
			fileName = filePathUri.getLastPathSegment().toString();
		} else {
			fileName = fileName + "_" + filePathUri.getLastPathSegment().toString();
		}
	
		return fileName;
	}	
}
