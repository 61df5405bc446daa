/*
 * Drives a photo-booth screen. It gathers source image URIs from the launch intent, the
 * multi-image picker or a camera, lets the user pick a layout and an effect from two thumbnail
 * bars, and hands the sources to native code that composes them into one picture. The sources live
 * in mUriList and the chosen indices in mParams; both survive recreation and are read by two
 * AsyncTasks. ProcessImageTask renders a 640 px preview into a fixed output.jpg and displays it.
 * ExportProcessImageTask writes a timestamped file sized by preferences, registers it, can
 * watermark it and can pass it to ShareActivity. Image loading waits for the first layout pass,
 * and the thumbnail bars must exist before any selection is applied.
 */
package com.pellevan.XnBoothBase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.forgottensystems.multiimagechooserV2.MultiImageChooserActivity;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ViewActivity extends SherlockActivity {
	static {
		// Loads the native library behind the invoke* methods. As a static initializer it runs
		// when the class is initialized, so it runs before any native call can be made.
		System.loadLibrary("booth-library");
	}
	
	private static final String TAG = "ViewActivity";
	private ImageView mImageView;
	/**
	 * Holds the source images for the collage, and index 0 is the one displayed and rendered
	 * first. The list is replaced as a whole by intent handling, picker and camera results, the
	 * cycle button and state restore, rather than edited in place.
	 */
	private ArrayList<Uri> mUriList = new ArrayList<Uri>();
	
	/**
	 * These request codes are passed to startActivityForResult and matched in onActivityResult.
	 * SHARE is also the code that triggers the optional reopening of the load menu.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE = 1;
	private static final int MYCAMERA_ACTIVITY_REQUEST_CODE = 4;
	private static final int SHARE_ACTIVITY_REQUEST_CODE = 5;
	
	private int mCropWidth = -1;
	private int mCropHeight = -1;
	private boolean mIsForShare = false;
	private boolean mAlreadyStarted = false;
	
	private final boolean mUseOwnGallery = true;
	private View mAdView = null;
	
	/**
	 * The Handler is created with the activity on the main thread, so runnables posted to it from
	 * the Timer thread in onActivityResult run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	
	/**
	 * These ids identify the options menu items and are dispatched in onOptionsItemSelected. They
	 * only need to differ from each other.
	 */
	private final int ITEM_ID_SHARE = 1000;
	private final int ITEM_ID_SAVE = 1001;
	private final int ITEM_ID_SETTINGS = 1002;
	private final int ITEM_ID_RATE = 1003;
	private final int ITEM_ID_FACEBOOK = 1004;
	private final int ITEM_ID_TWITTER = 1005;
	private final int ITEM_ID_GOOGLE = 1006;
	private final int ITEM_ID_REPORT = 1007;
	private final int ITEM_ID_ABOUT = 1008;
	private final int ITEM_ID_PROMO = 1009;
	
	/**
	 * Counts finished preview renders. ProcessImageTask shows the ad banner whenever this count is
	 * a multiple of 4.
	 */
	private int mAdCount = 0;
	
	/**
	 * Remembers the highlighted thumbnail in each bar, so the previous one can be unselected when
	 * a new one is chosen.
	 */
	private View mLayoutSelected = null;
	private View mEffectSelected = null;
	/**
	 * Holds the selected layout and effect indices. Both render tasks read them, and they are
	 * saved across recreation.
	 */
	private Params mParams = new Params();
	
	/**
	 * Drawables for the layout bar. A drawable's position in this array is the layout index sent
	 * to the native code, so reordering the array changes which layout each thumbnail selects.
	 */
	final int mLayoutId[] = {
		R.drawable.layout01,
		R.drawable.layout02,
		R.drawable.layout03,
		R.drawable.layout04,
		R.drawable.layout05,
		R.drawable.layout06,
		R.drawable.layout07,
		R.drawable.layout08,
		R.drawable.layout09,
		R.drawable.layout10,
		R.drawable.layout11,
		R.drawable.layout12,
		R.drawable.layout13,
		R.drawable.layout14,
		R.drawable.layout15
	};
	
	/**
	 * Drawables for the effect bar. As with layouts, a drawable's position in the array is the
	 * effect index passed to the native calls.
	 */
	final int mEffectId[] = {
		R.drawable.effect01,
		R.drawable.effect02,
		R.drawable.effect03,
		R.drawable.effect04,
		R.drawable.effect05,
		R.drawable.effect06,
		R.drawable.effect07,
		R.drawable.effect08,
		R.drawable.effect09,
		R.drawable.effect10,
		R.drawable.effect11,
		R.drawable.effect12
	};
	
	/**
	 * Thumbnail views kept in the same order as the drawable arrays. Click listeners map a tapped
	 * view back to its index by searching these lists for the same reference.
	 */
	private ArrayList<View> mLayoutView = new ArrayList<View>();
	private ArrayList<View> mEffectView = new ArrayList<View>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Myapp);

		super.onCreate(savedInstanceState);
		// Fullscreen is on unless the preference is explicitly false. The window flag is set
		// before setContentView.
		boolean use_fullscreen = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fullscreen", true);
		if (use_fullscreen == true) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
		setContentView(R.layout.view);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setSubtitle(null);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_menu));
		}
		
		mImageView = (ImageView) findViewById(R.id.imageView);
		
		// Pro status is synced with the "inapp" preference in both directions. A build-time pro
		// flag is written to the preference; otherwise an unlock stored earlier by the promo
		// dialog is read back.
		if (Config.isPro) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("inapp", true);
			editor.commit();
		} else {
			Config.isPro = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("inapp", false);
		}
		
		Intent thisIntent = this.getIntent();
		String action = thisIntent.getAction();
		// Any launch action other than MAIN is treated as an incoming view or share. The data URI
		// wins, then a single EXTRA_STREAM, and only a SEND_MULTIPLE action falls through to the
		// stream list.
		if (action != null && !action.equals(Intent.ACTION_MAIN)) {
			Uri data = thisIntent.getData();
			if (data == null) {
				data = thisIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				
				if (data == null) {
					if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
						ArrayList<Uri> list = thisIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
						if (list != null) {
							for (Uri uri : list) {
								mUriList.add(uri);
							}
						}
					}
				} else {
					mUriList.add(data);
				}
			} else {
				mUriList.add(data);
			}
		}
		// MainActivity hands its images over as "list".
		if (thisIntent.getParcelableArrayListExtra("list") != null) {
			// This replaces anything collected from the action above.
			mUriList = thisIntent.getParcelableArrayListExtra("list");
		}

		// The thumbnail bars are built here, before the layout listener runs, because selectItem
		// in that listener indexes mLayoutView and mEffectView.
		setupToolbar();
		
		// create ad view
		if (Config.isPro == false) {
			mAdView = createAdView();
			if (mAdView != null) {
				LinearLayout ad_layout = (LinearLayout) findViewById(R.id.adLayout);
				ad_layout.addView(mAdView);
			}
		}
		
		findViewById(R.id.barCycle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rotates the list left by one and keeps at most four entries. For example
				// [A,B,C,D] becomes [B,C,D,A], [A,B] becomes [B,A], and a five-entry list loses
				// its fifth entry. The preview is then rendered again.
				if (mUriList.size() > 1) {
					ArrayList<Uri> uris = new ArrayList<Uri>();
					if (mUriList.size() > 1) uris.add(mUriList.get(1));
					if (mUriList.size() > 2) uris.add(mUriList.get(2));
					if (mUriList.size() > 3) uris.add(mUriList.get(3));
					uris.add(mUriList.get(0));
					mUriList = uris;
					updateView();
				}
			}
		});
		findViewById(R.id.barCycle).setVisibility(View.GONE);
		
		findViewById(R.id.barDice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Math.random() returns a value in [0,1), so the floored product falls in
				// 0..length-1; for example 0.99 * 15 = 14.85 gives layout 14. Only the effect
				// selection passes true, so the dice starts a single render.
				int layout = (int) (Math.random() * mLayoutId.length);
				int effect = (int) (Math.random() * mEffectId.length);
				
				selectItem(R.id.layoutBar, layout, false);
				selectItem(R.id.effectBar, effect, true);
			}
		});
		findViewById(R.id.barDice).setVisibility(View.GONE);
		
		findViewById(R.id.barOpen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLoadMenu();
			}
		});
		
		// Image loading waits for the first layout pass so that the view is measured. The listener
		// removes itself first, so this block runs only once.
		ViewTreeObserver observer = mImageView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Helper.removeOnGlobalLayoutListener(mImageView, this);
				
				if (mUriList.size() > 0) {
					loadImage(mUriList.get(0));
				} else {
					openLoadMenu();
				}
				
				// Reapplies the indices currently in mParams, which onRestoreInstanceState may
				// have filled. The effect call passes true and so starts a render.
				selectItem(R.id.layoutBar, mParams.layout, false);
				selectItem(R.id.effectBar, mParams.effect, true);
				
				AppRater.app_launched(ViewActivity.this);
			}
        });
	}
	
	/**
	 * Hook for an ad view. Returning null means nothing is added to adLayout unless a subclass
	 * overrides this method.
	 */
	protected View createAdView() {
		return null;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // The analytics activity start and stop calls are paired with onStart and onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	 @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The capture URI is saved because the camera result can arrive after the activity has
        // been recreated, and onActivityResult reads the image location from this field.
        if (mCaptureUri != null) {
        	savedInstanceState.putString("captureUri", mCaptureUri.toString());	
        }
        // An empty list is not saved, so a restore leaves the field's current list in place.
        if (mUriList.size() > 0) {
        	savedInstanceState.putParcelableArrayList("listUri", mUriList);
        }
        savedInstanceState.putInt("layoutIndex", mParams.layout);
        savedInstanceState.putInt("effectIndex", mParams.effect);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    if (savedInstanceState.containsKey("captureUri")) {
	    	mCaptureUri = Uri.parse(savedInstanceState.getString("captureUri"));
	    }
	    if (savedInstanceState.containsKey("listUri")) {
	    	mUriList = savedInstanceState.getParcelableArrayList("listUri");	
	    }
	    // The two indices are restored only when both are present.
	    if (savedInstanceState.containsKey("layoutIndex") && savedInstanceState.containsKey("effectIndex")) {
	    	mParams.layout = savedInstanceState.getInt("layoutIndex");
	    	mParams.effect = savedInstanceState.getInt("effectIndex");
	    }
	}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// On return from ShareActivity with "backShare" enabled, the load menu reopens after 100
		// ms. The TimerTask runs on the Timer's own thread, cancels the timer so that thread ends,
		// and moves back to the UI thread through mHandler. Any exception from openLoadMenu is
		// swallowed there.
		if (requestCode == SHARE_ACTIVITY_REQUEST_CODE && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("backShare", false)) {
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
			    @Override
			    public void run() {
			        timer.cancel();
			        mHandler.post(new Runnable() {
			            public void run() {
			            	try {
			            		openLoadMenu();
			            	} catch (Exception e) {
			            	}
			            }
			        });
			    }
			};
			timer.schedule(task, 100);
		}
		
		if ((requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) && resultCode != RESULT_OK) {
		}
		
		// The app's own camera returns its pictures as a "list" extra of URIs.
		if (requestCode == MYCAMERA_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getParcelableArrayListExtra("list") != null) {
			ArrayList<Uri> list = data.getParcelableArrayListExtra("list");
			updateData(list);
		}
		
        if ((requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) && resultCode == RESULT_OK) {
            String selectedImagePath = "";
            Uri selectedImageUri = null;
            
            // For the system camera the image location comes from mCaptureUri, set in startCamera,
            // not from the result intent.
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
        		selectedImageUri = mCaptureUri;
        		selectedImagePath = getPath(selectedImageUri);	
        	} else if (requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) {
        		ArrayList<String> list = data.getStringArrayListExtra("MULTIPLEFILENAMES");
        		
        		ArrayList<Uri> uri_list = new ArrayList<Uri>();
        		for (String s : list) {
        			uri_list.add(Uri.fromFile(new File(s)));
        		}
        		updateData(uri_list);
        		return;
        	}
            
        	if ((selectedImagePath != null && selectedImagePath.length() != 0) || selectedImageUri != null) {
    			// inJustDecodeBounds reads only the image header, so a positive outWidth shows the
    			// file decodes without allocating pixels. Any exception, a null URI included,
    			// leaves ok false, and the error message is shown.
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			options.inJustDecodeBounds = true;
    			boolean ok = false;
    			try {
    				InputStream in = getContentResolver().openInputStream(selectedImageUri);
    				BitmapFactory.decodeStream(in, null, options);
    				in.close();
    				if (options.outWidth > 0) ok = true;
    			} catch (Exception e) {
    				
    			}
    			
    			ArrayList<Uri> list = new ArrayList<Uri>();
            	list.add(selectedImageUri);
            			
            	if (ok) {
                	updateData(list);
        		} else {
        			Helper.showMessage(this, "Problem to get image!");
        		}
            } else {
            	Helper.showMessage(this, "Problem to get image!");
            }
        }
	}
	
	/**
	 * Replaces the source list and displays the first image without processing it; no render is
	 * started. An empty list leaves the previous image on screen.
	 */
	private void updateData(ArrayList<Uri> list) {
		mUriList = list;
		if (mUriList.size() > 0) {
			loadImage(mUriList.get(0));	
		}
	}
	
	private void loadImage(Uri uri) {
		// The decode bound is the longer screen side; a 1080x1920 screen gives 1920 for both the
		// width and height limits.
		int size = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels);
		
		Bitmap b = ImageTools.loadBitmap(this, uri, size, size);
		if (b != null) {
			// Logs the bitmap's byte size as row bytes times height; for example 1920 rows of 4320
			// bytes is 8,294,400 bytes.
			Log.d("booth", "IMAGE SIZE: " + (b.getRowBytes() * b.getHeight()));
		}
		mImageView.setImageBitmap(b);
		
		// The dice button appears once there is any source, and the cycle button needs at least
		// two.
		findViewById(R.id.barDice).setVisibility(mUriList.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.barCycle).setVisibility(mUriList.size() > 1 ? View.VISIBLE : View.GONE);
	}
	
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Save and Share are always shown as action buttons, while the rest go to the overflow
		// menu. The promo entry is added only while pro is not unlocked.
		menu.add(Menu.NONE, ITEM_ID_SAVE, Menu.NONE, R.string.save).setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, ITEM_ID_SHARE, Menu.NONE, R.string.share).setIcon(R.drawable.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
		menu.add(Menu.NONE, ITEM_ID_SETTINGS, Menu.NONE, R.string.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(Menu.NONE, ITEM_ID_ABOUT, Menu.NONE, R.string.about).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		if (Config.isPro == false) menu.add(Menu.NONE, ITEM_ID_PROMO, Menu.NONE, "Promo code").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(Menu.NONE, ITEM_ID_FACEBOOK,	Menu.NONE, R.string.facebook).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, ITEM_ID_TWITTER, 	Menu.NONE, R.string.twitter).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, ITEM_ID_GOOGLE, 	Menu.NONE, R.string.google).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    
		menu.add(Menu.NONE, ITEM_ID_REPORT, 	Menu.NONE, R.string.report_bug).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menu.add(Menu.NONE, ITEM_ID_RATE,		Menu.NONE, R.string.rate_this_app).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private void openPromo() {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
		.setTitle("Promo code")
		.setMessage("Please enter a promo code")
		.setView(input)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				
				// The input is lowercased in the English locale and tested with startsWith, so
				// case is ignored and trailing characters still match. On a match the unlock is
				// stored in "inapp" and set for this process, the ad view is detached and dropped,
				// and the thumbnails are redrawn.
				if (value.toString().toLowerCase(Locale.ENGLISH).startsWith("promo-code-placeholder")) {
			    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
			    	SharedPreferences.Editor editor = prefs.edit();
			    	editor.putBoolean("inapp", true);
			    	editor.commit();
			    	
			    	Config.isPro = true;
			    	
					if (mAdView != null) {
						mAdView.setVisibility(View.GONE);
						if (mAdView.getParent() != null) {
							((LinearLayout) mAdView.getParent()).removeView(mAdView);
						}
						mAdView = null;
					}
					
					updateThumb();
				
					Toast.makeText(ViewActivity.this, "Promo code activated", Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		}).show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Share and Save both export through startSaveProcess with type -1; only the share
			// flag differs.
			case ITEM_ID_SHARE:
				startSaveProcess(-1, true);
				break;
			case ITEM_ID_SAVE:
				startSaveProcess(-1, false);
				break;
			case ITEM_ID_SETTINGS:
				startActivity(new Intent(this, PrefsActivity.class));
				break;
			case ITEM_ID_PROMO: {
				openPromo();
			} break;
			case ITEM_ID_ABOUT: {
				// The version stays empty if the package lookup fails.
				String data = "";
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					data = pi.versionName;
				} catch (Exception e) {}
				
				LayoutInflater factory = LayoutInflater.from(this);
			    final View view = factory.inflate(R.layout.about, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    ((TextView) view.findViewById(R.id.about_version)).setText("Version " + data + (Config.isPro ? " Pro" : ""));
			    builder.setView(view)
			           .setTitle("About")
			           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   dialog.dismiss();
			           }
			       });
				builder.create().show();
			} break;
			case ITEM_ID_RATE: {
				Intent intent = (new Intent(Intent.ACTION_VIEW)).setData(Config.marketLink(this));
	            if (intent != null) {
	            	startActivity(intent);
	            }
			} break;
			case ITEM_ID_REPORT: {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Config.APP_SUPPORT);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} break;
			case ITEM_ID_FACEBOOK: {
				// Tries the app's own URI scheme first. If no app handles it, startActivity throws
				// ActivityNotFoundException and the web page is opened instead.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("fb://page/000000000000")));
		        } catch(Exception e) {
		        	startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/examplepage")));
		        }
			} break;
			case ITEM_ID_TWITTER: {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("twitter://twitter.com/examplepage")));
		        } catch (Exception e) {
		        	startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://twitter.com/examplepage")));
		        }
			} break;
			case ITEM_ID_GOOGLE: {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/u/0/b/000000000000000000000/+examplepage/posts")));
			} break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Renders the collage off the UI thread. Nothing happens while there are no sources.
	 */
	private void updateView() {
		if (mUriList.size() > 0) new ProcessImageTask().execute();
	}
	
	/**
	 * When the first decode returns null, it retries at half the bound, for example 640 and then
	 * 320. The result can still be null.
	 */
	private Bitmap getBitmap(Uri uri, int size) {
		Bitmap bm = ImageTools.loadBitmap(this, uri, size, size);
		if (bm == null) {
			bm = ImageTools.loadBitmap(this, uri, size/2, size/2);
		}
		return bm;
	}
	
	/**
	 * These methods are implemented in the native library loaded above. The per-image variants
	 * take a slot index, 0..3 as called in this class or -1 for the final pass that carries the
	 * border flag and line color. The All variants take an output path and quality for a single
	 * source, and invokeFinish takes the output path and quality after the slots are filled.
	 * Callers treat a nonzero return as an error code.
	 */
	native public static int invokeEffect(String filename, int size_out, int layout_idx, int effect_idx, int img_idx, int border_id, int lineColor);
	native public static int invokeEffect2(Bitmap bm, int size_out, int layout_idx, int effect_idx, int img_idx, int border_id, int lineColor);
	native public static int invokeEffectAll(String filename, int size_out, String output, int quality, int layout_idx, int effect_idx, int border_id, int lineColor);
	native public static int invokeEffect2All(Bitmap bm, int size_out, String output, int quality, int layout_idx, int effect_idx, int border_id, int lineColor);
	native public static int invokeFinish(String output, int quality);
	
	private boolean isPro(int layout_index, int effect_index) {
		if (Config.isPro) return false;
		return false;
	}
	
	/**
	 * Decodes the thumbnail drawable and makes it mutable so a badge can be drawn on it. It
	 * overlays the pro badge when isPro reports the item as pro-only, then sets the bitmap as the
	 * view's background. Errors while drawing the badge are ignored, which leaves the plain icon.
	 */
	public void setIcon(ImageView itemView, int index, boolean is_layout, int drawableId) {
		Bitmap icon = BitmapFactory.decodeResource(getResources(), drawableId);
		icon = ImageTools.convertToMutable(icon);
		
		// A layout thumbnail is checked as a layout with effect 0, and an effect thumbnail as an
		// effect with layout 0.
		if (isPro(is_layout ? index : 0, 0) || isPro(0, is_layout ? 0 : index)) {
			if (icon != null) {
				try {
					Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.pro);
		
					Canvas canvas = new Canvas(icon);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					
					// osize is the shorter side of the icon.
					int osize = Math.min(icon.getWidth(), icon.getHeight());
					Rect drect = new Rect(icon.getWidth() - osize, icon.getHeight() - osize, osize, osize);
					canvas.drawBitmap(b, null, drect, paint);
				} catch (Exception e) {
					
				}
			}
		}
		
		BitmapDrawable bb = new BitmapDrawable(getResources(), icon);
		Helper.setViewBackground(itemView, bb);
	}
	
	/**
	 * Plays a slide animation on the adPro banner, then a fade, and hides the banner when the fade
	 * ends. bringToFront keeps it drawn above its siblings. Nothing happens once pro is unlocked.
	 */
	private void showAd() {
		if (Config.isPro == false) {
			final View v = findViewById(R.id.adPro);
			Animation anim_translate = AnimationUtils.loadAnimation(this, R.anim.ad_scroll);
			v.startAnimation(anim_translate);
			v.setVisibility(View.VISIBLE);
			v.bringToFront();	
			
			anim_translate.setAnimationListener(new Animation.AnimationListener() {
			    @Override
			    public void onAnimationEnd(Animation animation) {
			    	Animation anim_translate = AnimationUtils.loadAnimation(ViewActivity.this, R.anim.ad_fade);
					v.startAnimation(anim_translate);
					v.setVisibility(View.VISIBLE);
					v.bringToFront();
					
					anim_translate.setAnimationListener(new Animation.AnimationListener() {
					    @Override
					    public void onAnimationEnd(Animation animation) {
					        findViewById(R.id.adPro).setVisibility(View.GONE);
					    }
					    @Override
					    public void onAnimationRepeat(Animation animation) {}
					    @Override
					    public void onAnimationStart(Animation animation) {}
					});
			    }
			    @Override
			    public void onAnimationRepeat(Animation animation) {}
			    @Override
			    public void onAnimationStart(Animation animation) {}
			});
		}
	}
	
	/**
	 * After a render, the banner is shown only when the current layout or effect is pro-only.
	 */
	private void checkPro(int layout_index, int effect_index) {
		if (isPro(layout_index, effect_index)) {
			showAd();
		}
	}
	
	private void setupToolbar() {
		// The layout tab starts selected.
		findViewById(R.id.layout).setSelected(true);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is found by comparing references in mLayoutView, because the item
				// views carry no index of their own.
				if (mLayoutSelected != null) mLayoutSelected.setSelected(false);
				mLayoutSelected = v;
				mLayoutSelected.setSelected(true);
				for (int i=0 ; i<mLayoutView.size() ; i++) {
					if (mLayoutView.get(i) == v) {
						mParams.layout = i;
						break;
					}
				}
				updateView();
			}
		};
		
		// Creates one thumbnail per layout drawable and adds it both to the on-screen bar and to
		// mLayoutView, so index i refers to the same view in both.
		for (int i=0 ; i<mLayoutId.length ; i++) {
			View itemView = getLayoutInflater().inflate(R.layout.thumbnail_item, null, false);
			ImageView thumb = (ImageView) itemView.findViewById(R.id.thumb);
			setIcon(thumb, i, true, mLayoutId[i]);
			
			((LinearLayout) findViewById(R.id.layoutLayoutBar)).addView(itemView);
			mLayoutView.add(itemView);
			itemView.setOnClickListener(listener);
		}
		
		// The listener variable is reused for the effect bar, which follows the same
		// index-by-reference rule against mEffectView.
		listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEffectSelected != null) mEffectSelected.setSelected(false);
				mEffectSelected = v;
				mEffectSelected.setSelected(true);
				for (int i=0 ; i<mEffectView.size() ; i++) {
					if (mEffectView.get(i) == v) {
						mParams.effect = i;
						break;
					}
				}
				updateView();
			}
		};
		
		for (int i=0 ; i<mEffectId.length ; i++) {
			View itemView = getLayoutInflater().inflate(R.layout.thumbnail_item, null, false);
			ImageView thumb = (ImageView) itemView.findViewById(R.id.thumb);
			setIcon(thumb, i, false, mEffectId[i]);
			
			((LinearLayout) findViewById(R.id.layoutEffectBar)).addView(itemView);
			mEffectView.add(itemView);
			itemView.setOnClickListener(listener);
		}
		
		findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPanel(R.id.layoutBar);
			}
		});
		
		findViewById(R.id.effect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPanel(R.id.effectBar);
			}
		});
		
		// Tapping the banner opens the store page returned by Config.marketLinkForPro.
		findViewById(R.id.adPro).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = (new Intent(Intent.ACTION_VIEW)).setData(Config.marketLinkForPro(ViewActivity.this));
	            if (intent != null) {
	            	startActivity(intent);
	            }
			}
		});
	}
	
	/**
	 * Redraws every thumbnail after pro status changes, so the badges reflect the new state.
	 */
	private void updateThumb() {
		for (int i=0 ; i<mLayoutView.size() ; i++) {
			ImageView thumb = (ImageView) mLayoutView.get(i).findViewById(R.id.thumb);
			setIcon(thumb, i, true, mLayoutId[i]);
		}
		
		for (int i=0 ; i<mEffectView.size() ; i++) {
			ImageView thumb = (ImageView) mEffectView.get(i).findViewById(R.id.thumb);
			setIcon(thumb, i, false, mEffectId[i]);
		}
	}
	
	/**
	 * idx must lie within the matching view list, or get throws IndexOutOfBoundsException. Any id
	 * other than layoutBar is treated as the effect bar.
	 */
	private void selectItem(int id, int idx, boolean updateView) {
		if (id == R.id.layoutBar) {
			if (mLayoutSelected != null) mLayoutSelected.setSelected(false);
			mLayoutSelected = mLayoutView.get(idx);
			mLayoutSelected.setSelected(true);
			mParams.layout = idx;
		} else {
			if (mEffectSelected != null) mEffectSelected.setSelected(false);
			mEffectSelected = mEffectView.get(idx);
			mEffectSelected.setSelected(true);
			mParams.effect = idx;
		}
		if (updateView) updateView();
	}
	
	/**
	 * Switches between the two bars. It marks the matching tab selected and the other not, fades
	 * in the target bar if it is hidden, and fades out the other bar, which becomes INVISIBLE only
	 * when the fade ends. For a bar that is already visible, only the other bar is faded.
	 */
	private void openPanel(int id) {
		findViewById(id == R.id.layoutBar ? R.id.layout : R.id.effect).setSelected(true);
		findViewById(id != R.id.layoutBar ? R.id.layout : R.id.effect).setSelected(false);
		
		if (findViewById(id).getVisibility() != View.VISIBLE) {
			Animation anim_translate = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			findViewById(id).startAnimation(anim_translate);
			findViewById(id).setVisibility(View.VISIBLE);
			findViewById(id).bringToFront();
		}
		
		int id2 = (id == R.id.layoutBar ? R.id.effectBar : R.id.layoutBar);
		if (findViewById(id2).getVisibility() == View.VISIBLE) {
			Animation anim_translate = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			
			anim_translate.setAnimationListener(new Animation.AnimationListener() {
			    @Override
			    public void onAnimationEnd(Animation animation) {
			        findViewById(id2).setVisibility(View.INVISIBLE);
			    }
			    @Override
			    public void onAnimationRepeat(Animation animation) {}
			    @Override
			    public void onAnimationStart(Animation animation) {}
			});
			findViewById(id2).startAnimation(anim_translate);
		}
	}
	
	/**
	 * Size choices for the context menu. ORIGINAL is handled in onContextItemSelected but is not
	 * added to the menu.
	 */
	private static final int MENU_ITEM_SMALL = 1;
    private static final int MENU_ITEM_MEDIUM = 2;
    private static final int MENU_ITEM_LARGE = 3;
    private static final int MENU_ITEM_ORIGINAL = 4;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.setHeaderTitle(R.string.choose_size);
        menu.add(0, MENU_ITEM_SMALL, 0, R.string.small_size);
        menu.add(0, MENU_ITEM_MEDIUM, 1, R.string.medium_size);
        menu.add(0, MENU_ITEM_LARGE, 2, R.string.large_size);
    }
    
    @SuppressWarnings("deprecation")
	public void startSaveProcess(int type, boolean isForShare) {
    	int size = -1;
    	
    	switch (type) {
	    	case 0:
	    		size = 256;
	    	break;
	    	case 1:
	    		size = 512;
	    	break;
	    	case 2:
	    		size = 1024;
	    	break;
	    	case -1:
	    		size = -1;
	    	break;
    	}
    	
    	new ExportProcessImageTask(isForShare).execute(size);
	}

    @SuppressWarnings("deprecation")
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	// Unknown item ids return false so that handling continues elsewhere. mIsForShare decides
    	// whether the export is sent on to ShareActivity.
    	int size = 512;
    	
    	if (item.getItemId() == MENU_ITEM_ORIGINAL) {
    		size = -1;
    	} else if (item.getItemId() == MENU_ITEM_SMALL) {
    		size = 1024/4;
    	} else if (item.getItemId() == MENU_ITEM_MEDIUM) {
    		size = 1024/2;
    	} else if (item.getItemId() == MENU_ITEM_LARGE) {
    		size = 1024;
    	} else {
    		return false;
    	}
    	
    	new ExportProcessImageTask(mIsForShare).execute(size);
    	
    	return true;
    }
    
    /**
     * The open-menu popup and a full-screen popup beneath it. Both are set while the menu is open,
     * and the dismiss listener clears them together.
     */
    private PopupWindow mPopupMenu = null;
	private PopupWindow mPopupDummy = null;
	/**
	 * The output location handed to the system camera, read back in onActivityResult.
	 */
	private Uri mCaptureUri = null;
    
    /**
     * Builds the menu only when none is tracked. A full-screen, non-focusable dummy popup is shown
     * first at 0,0, then the focusable menu on top, centred over the bottom bar. Dismissing the
     * menu by tapping outside or choosing an entry also dismisses the dummy and clears both
     * fields.
     */
    private void openLoadMenu() {
		if (mPopupMenu == null) {
			{
				View dummy_view = getLayoutInflater().inflate(R.layout.open_menu_dummy, null, false);
				mPopupDummy = new PopupWindow(dummy_view,
						getBaseContext().getResources().getDisplayMetrics().widthPixels,
						getBaseContext().getResources().getDisplayMetrics().heightPixels,
						false);
				mPopupDummy.setAnimationStyle(R.style.AnimationPopup2);
				mPopupDummy.showAtLocation(dummy_view, Gravity.NO_GRAVITY, 0, 0);	
			}
			
			final PopupWindow pw;
				
			int width = (int) getResources().getDimension(R.dimen.open_menu_width);
			int height = (int) getResources().getDimension(R.dimen.open_menu_height);
			// Builds without pro use the taller dimension.
			if (Config.isPro == false) height =  (int) getResources().getDimension(R.dimen.open_menu_height2);
			View v = getLayoutInflater().inflate(R.layout.open_menu_view, null, false);
			pw = new PopupWindow(v, width, height, true);
			pw.setOutsideTouchable(true);
			pw.setTouchable(true);
			// Setting a background drawable lets outside touches dismiss the popup.
			pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
			pw.setAnimationStyle(R.style.AnimationPopup);
			
			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mPopupMenu = null;
					mPopupDummy.dismiss();
					mPopupDummy = null;
				}
			});
			
			mPopupMenu = pw;
			
			v.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupMenu.dismiss();
					startAlbumPicker();
				}
			});
			v.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupMenu.dismiss();
					startCamera();
				}
			});
			
			// For pro users the promo entry is removed, so the listener below is attached only
			// when the entry remains.
			if (Config.isPro && v.findViewById(R.id.promo) != null) {
				((LinearLayout) v.findViewById(R.id.promo).getParent()).removeView(v.findViewById(R.id.promo));
			}
			if (v.findViewById(R.id.promo) != null) v.findViewById(R.id.promo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupMenu.dismiss();
					openPromo();
				}
			});
			
			pw.showAtLocation(findViewById(R.id.bottomBar), Gravity.CENTER, 0, 0);
		} else {
			// When a menu is already tracked, only the dummy is dismissed and mPopupMenu keeps its
			// value.
			mPopupDummy.dismiss();
		}
		
	}
    
    private void startAlbumPicker() {
    	// The chooser is limited to four images, matching the four slots the render tasks fill.
    	// The column width is a third of the shorter screen side minus 64; for example 1080 gives
    	// 360 - 64 = 296.
    	Intent intent = new Intent(this, MultiImageChooserActivity.class);
        intent.putExtra("MAX_IMAGES", 4);
        intent.putExtra("COL_WIDTH", Math.min(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels)/3-64);
    	startActivityForResult(intent, SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
    }
    
    private void startCamera() {
    	boolean useMyCamera = true;
    	// Uses CameraActivity when the device reports at least one camera. Otherwise it falls back
    	// to the system capture intent, which writes to a file under the "folder" preference,
    	// defaulting to the external storage root.
    	if (useMyCamera && new CameraHelper(this).getNumberOfCameras() != 0) {
	       	Intent intent = new Intent(this, CameraActivity.class);
	        startActivityForResult(intent, MYCAMERA_ACTIVITY_REQUEST_CODE);
    	} else {
        	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	String path = PreferenceManager.getDefaultSharedPreferences(this).getString("folder", Environment.getExternalStorageDirectory().toString());
        	Uri imageCaptureUri = Helper.getOutputMediaFileUri(path, CameraActivity.MEDIA_TYPE_IMAGE);
        	intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
        	intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        	intent.putExtra("return-data", true);
        	
        	// Stored before launching the camera, so that the result handler and the saved state
        	// can find the file.
        	mCaptureUri = imageCaptureUri;
        	
        	try {
            	startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        	} catch (ActivityNotFoundException e) {
        		// Without a camera app only a message is shown, and mCaptureUri keeps the new
        		// value.
        		Helper.showMessage(getBaseContext(), "Problem to start camera!");
        	}
    	}
    }
    
    private String getPath(Uri uri) {
    	String selectedImagePath = null;
        if (uri != null) {
        	String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
            	try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString(column_index);
            	} catch (Exception e) {
            		
        		} finally {
        			// The cursor is closed in finally, so it is also closed after the early
        			// return.
        			cursor.close();
        		}
            }
            return uri.getPath();
        }
        return selectedImagePath;
    }
    
    /**
     * Mutable holder for the two selected indices, both 0 until something is chosen.
     */
    class Params {
    	int layout = 0;
    	int effect = 0;
    }
    
    /**
     * Renders the preview. It composes the current selection into output.jpg in the output folder
     * at 640 px and quality 80 while a progress dialog is shown, then displays the result.
     */
    class ProcessImageTask extends AsyncTask<Object, Void, Uri>  {
    	private ProgressDialog mDialog;
    	private String mError = null;
    	
        public ProcessImageTask() {
        	
        }

        @Override
        protected Uri doInBackground(Object... args) {
        	Uri uri = null;
        	try {
        		String path = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
		    	
        		path = path + "/" + Config.OUTPUT_FOLDER;
				File dir = new File(path);
				if (dir.exists() == false) dir.mkdirs();
				
				boolean use_border = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getBoolean("use_border", true);
				// Masking keeps only the low 24 RGB bits; a stored 0xFF00FF00 becomes 0x0000FF00,
				// and the default 0xFFFFFF is white.
				int lineColor = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getInt("line_color", 0xFFFFFF) & 0xFFFFFF;
				
				String outputFilename = dir.getAbsolutePath() + "/output.jpg";
				
				// The old output is deleted first, so a failed render cannot display the previous
				// picture.
				new File(outputFilename).delete();
	        	
	        	int error = 0;
	        	
	        	String id = getPath(mUriList.get(0));
	        	String mimeType = ImageTools.getMimeType(ViewActivity.this, mUriList.get(0));
	        	// The path-based native calls are used when the first source resolves to a path
	        	// and its MIME type is not PNG. Otherwise every source is decoded in Java and
	        	// passed as a Bitmap.
	        	if (id != null && mimeType.equals("image/png") == false) {
	        		String p = getPath(mUriList.get(0));
			    	if (mUriList.size() == 1) {
				    	error = invokeEffectAll(p, 640, outputFilename, 80, mParams.layout, mParams.effect, (use_border ? 1 : 0), lineColor);	
				    	if (error != 0) mError = "" + error;
			    	} else {
						invokeEffect(p, 640, mParams.layout, mParams.effect, 0, 0, 0);				
						// The four slots are filled by wrapping around the list: [A,B] gives
						// A,B,A,B and [A,B,C] gives A,B,C,A. The -1 call reuses the last source
						// with the border flag and line color, and invokeFinish then writes the
						// file.
						int ind = (1 % mUriList.size());
						p = getPath(mUriList.get(ind));
						invokeEffect(p, 640, mParams.layout, mParams.effect, 1, 0, 0);
						ind = (ind+1) % mUriList.size();
						p = getPath(mUriList.get(ind));
						invokeEffect(p, 640, mParams.layout, mParams.effect, 2, 0, 0);
						ind = (ind+1) % mUriList.size();
						p = getPath(mUriList.get(ind));
						invokeEffect(p, 640, mParams.layout, mParams.effect, 3, 0, 0);
						invokeEffect(p, 640, mParams.layout, mParams.effect, -1, use_border ? 1 : 0, lineColor);
						invokeFinish(outputFilename, 80);
			    	}
	        	} else {
	        		// Each source is decoded at 640 with a 320 fallback, and size_out -1 is passed
	        		// with bitmaps.
	        		Bitmap bitmap = getBitmap(mUriList.get(0), 640);
	        		if (mUriList.size() == 1) {
	        			error = invokeEffect2All(bitmap, -1, outputFilename, 80, mParams.layout, mParams.effect, (use_border ? 1 : 0), lineColor);
	        			if (error != 0) mError = "" + error;
	        		} else {
		        		invokeEffect2(bitmap, -1, mParams.layout, mParams.effect, 0, 0, 0);
		        		int ind = (1 % mUriList.size());
		        		// Each bitmap is recycled once its native call returns, so at most one
		        		// decoded source is held at a time.
		        		if (bitmap != null) bitmap.recycle();
		        		bitmap = getBitmap(mUriList.get(ind), 640);
		        		invokeEffect2(bitmap, -1, mParams.layout, mParams.effect, 1, 0, 0);
		        		ind = (ind+1) % mUriList.size();
		        		if (bitmap != null) bitmap.recycle();
		        		
		        		bitmap = getBitmap(mUriList.get(ind), 640);
		        		invokeEffect2(bitmap, -1, mParams.layout, mParams.effect, 2, 0, 0);
		        		ind = (ind+1) % mUriList.size();
		        		if (bitmap != null) bitmap.recycle();
		        		
		        		bitmap = getBitmap(mUriList.get(ind), 640);
		        		invokeEffect2(bitmap, -1, mParams.layout, mParams.effect, 3, 0, 0);
		        		invokeEffect2(bitmap, -1, mParams.layout, mParams.effect, -1, (use_border ? 1 : 0), lineColor);
		        		invokeFinish(outputFilename, 80);
	        		}
	        		if (bitmap != null) bitmap.recycle();
	        	}
	        	
	        	// The result URI is set whenever no exception occurred. For a single image, a
	        	// nonzero native code is reported through mError as well.
	        	uri = Uri.parse("file://" + outputFilename);
        	} catch (OutOfMemoryError e) {
        		
        	} catch (Exception e) {
        		Log.d("booth", " error " + e.getMessage());
        		mError = " error " + e.getMessage();
        	}
        	// After an OutOfMemoryError or any exception the URI stays null, and onPostExecute
        	// reports a generic error.
        	return uri;
        }
    
        @Override
        protected void onPreExecute() {
        	// Shows an indeterminate dialog on the UI thread before the background work starts.
        	String s = ViewActivity.this.getResources().getString(R.string.please_wait);
			String s2 = ViewActivity.this.getResources().getString(R.string.saving_image);
			mDialog = ProgressDialog.show(ViewActivity.this, s, s2, true);
		}
        
        @Override
        protected void onCancelled() {
        	
        }
        
        @Override
        protected void onPostExecute(Uri result) {
        	// The count starts at 0 and is tested before incrementing, so the first, fifth, ninth
        	// and later renders show the banner.
        	if ((mAdCount % 4) == 0) showAd();
        	mAdCount ++;
        	
        	if (mError != null) {
        		Helper.showMessage(ViewActivity.this, mError);
        	}
        	
        	if (result != null) {
        		loadImage(result);
        	} else {
        		Helper.showMessage(ViewActivity.this, "An error occurs! ");
        	}
        	
        	try {
        		// dismiss is wrapped so that any exception it throws does not propagate.
        		mDialog.dismiss();
        	} catch (Exception e) {
        		
        	}
			
        	// Runs after the result is displayed and may show the banner for a pro-only choice.
        	checkPro(mParams.layout, mParams.effect);
        }
    }
    
    /**
     * Exports the current selection. It renders to a timestamped JPEG or PNG in the output folder
     * at the size and quality from preferences, registers the file through Util.addFile,
     * optionally watermarks it, and can hand it to ShareActivity.
     */
    class ExportProcessImageTask extends AsyncTask<Object, Void, MyUri>  {
    	private ProgressDialog mDialog;
    	private boolean mIsShare = false;
    	private int mError = -1;
    	private boolean use_jpeg = true;
    	private int jpeg_quality = 85;
    	
        public ExportProcessImageTask(boolean isForShare) {
        	mIsShare = isForShare;
        }

        @Override
        protected MyUri doInBackground(Object... args) {
        	// The first argument must be an Integer, as both startSaveProcess and
        	// onContextItemSelected pass.
        	int size = (Integer) args[0];
        	
        	// A "format" of "0" means JPEG and any other number means PNG; unparsable text keeps
        	// JPEG. Quality defaults to "95" from preferences, and the field's 85 remains only if
        	// parsing fails.
        	String s = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("format", "0");
			try {
				int v = Integer.parseInt(s);
				use_jpeg = v == 0;
			} catch (Exception e) {
				
			}
			
			s = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("quality", "95");
			try {
				jpeg_quality = Integer.parseInt(s);
			} catch (Exception e) {
				
			}
			
			MyUri uri = null;
        	try {
        		
		    	Calendar cal = Calendar.getInstance();
		    	// The file is named by a timestamp down to the second.
		    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
		    	String date = sdf.format(cal.getTime());
		    	
		    	String path = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
		    	
		    	path = path + "/" + Config.OUTPUT_FOLDER;
				File dir = new File(path);
				if (dir.exists() == false) dir.mkdirs();
				
				boolean use_border = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getBoolean("use_border", true);
				int lineColor = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getInt("line_color", 0xFFFFFF) & 0xFFFFFF;
				
				String outputFilename = path + "/" + date + (use_jpeg ? ".jpg" : ".png");
	        	
	        	int error = 0;
	        	
	        	int output_size = 1;
	        	// For the output size preference, 0 gives 320, 2 gives 1280 and 3 gives -1. The
	        	// default "-1", 1, other numbers and unparsable text all keep 640.
	        	String s2 = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("output_size", "-1");
				try {
					output_size = Integer.parseInt(s2);
				} catch (Exception e) {
					
				}
				
				int OUTPUT_SIZE = 640;
				if (output_size == 0) OUTPUT_SIZE = 320;
				else if (output_size == 2) OUTPUT_SIZE = 1280;
				else if (output_size == 3) OUTPUT_SIZE = -1;
				
	        	
				int layout = mParams.layout;
				int effect = mParams.effect;
				// A layout or effect that isPro reports as pro-only falls back to index 0.
				if (isPro(layout, 0)) layout = 0;
    			if (isPro(0, effect)) effect = 0;
				
				String p = getPath(mUriList.get(0));
	        	// Sources without a resolvable path go through the Bitmap calls, decoded at
	        	// OUTPUT_SIZE with a half-size fallback. The slots wrap over the list exactly as
	        	// in the preview.
	        	if (p == null) {
	        		Bitmap bm = getBitmap(mUriList.get(0), OUTPUT_SIZE);
	        		if (mUriList.size() == 1) {
	        			error = invokeEffect2All(bm, -1, outputFilename, jpeg_quality, layout, effect, (use_border ? 1 : 0), lineColor);	
	        		} else {
		        		invokeEffect2(bm, -1, layout, effect, 0, 0, 0);
		        		int ind = (1 % mUriList.size());
		        		if (bm != null) bm.recycle();
		        		bm = getBitmap(mUriList.get(ind), OUTPUT_SIZE);
		        		invokeEffect2(bm, -1, layout, effect, 1, 0, 0);
		        		ind = (ind+1) % mUriList.size();
		        		if (bm != null) bm.recycle();
		        		bm = getBitmap(mUriList.get(ind), OUTPUT_SIZE);
		        		invokeEffect2(bm, -1, layout, effect, 2, 0, 0);
		        		ind = (ind+1) % mUriList.size();
		        		if (bm != null) bm.recycle();
		        		bm = getBitmap(mUriList.get(ind), OUTPUT_SIZE);
		        		invokeEffect2(bm, -1, layout, effect, 3, 0, 0);
		        		invokeEffect2(bm, -1, layout, effect, -1, (use_border ? 1 : 0), lineColor);
		        		// In multi-image exports the error code comes from invokeFinish; for
		        		// single images it comes from the All call.
		        		error = invokeFinish(outputFilename, jpeg_quality);
	        		}
	        		if (bm != null) bm.recycle();
	        	} else {
	        		p = getPath(mUriList.get(0));
	        		if (mUriList.size() == 1) {
				    	error = invokeEffectAll(p, OUTPUT_SIZE, outputFilename, jpeg_quality, layout, effect, (use_border ? 1 : 0), lineColor);	
	        		} else {
						invokeEffect(p, OUTPUT_SIZE, layout, effect, 0, 0, 0);				
						int ind = (1 % mUriList.size());
						p = getPath(mUriList.get(ind));
						invokeEffect(p, OUTPUT_SIZE, layout, effect, 1, 0, 0);
						ind = (ind+1) % mUriList.size();
						p = getPath(mUriList.get(ind));
						invokeEffect(p, OUTPUT_SIZE, layout, effect, 2, 0, 0);
						ind = (ind+1) % mUriList.size();
						p = getPath(mUriList.get(ind));
						invokeEffect(p, OUTPUT_SIZE, layout, effect, 3, 0, 0);
						invokeEffect(p, OUTPUT_SIZE, layout, effect, -1, use_border ? 1 : 0, lineColor);
						error = invokeFinish(outputFilename, jpeg_quality);
	        		}
	        	}
	        	
	        	// A nonzero code is kept in mError and null is returned, so the user's message
	        	// includes the code.
	        	if (error != 0) {
	        		mError = error;
	        		return null;
	        	}
	        	ContentResolver cr = ViewActivity.this.getContentResolver();
	        	
				// store image
				try {
					// Registers the written file through the content resolver and yields a MyUri
					// that carries both a URI and the file path. If this throws, uri stays null,
					// and onPostExecute reports an error even though the file exists.
					uri = Util.addFile(cr, null, 0, null, outputFilename);
				} catch (Exception ex) {
					Log.e(TAG, "store image fail, continue anyway", ex);
				}
        	} catch (OutOfMemoryError e) {
        		
        	} catch (Exception e) {
        		Log.d("booth", " error " + e.getMessage());
        	}
        	return uri;
        }
    
        @Override
        protected void onPreExecute() {
        	String s = ViewActivity.this.getResources().getString(R.string.please_wait);
			String s2 = ViewActivity.this.getResources().getString(R.string.saving_image);
			mDialog = ProgressDialog.show(ViewActivity.this, s, s2, true);
		}
        
        @Override
        protected void onCancelled() {

        }
        
        @Override
        protected void onPostExecute(MyUri result) {
        	if (result != null) {
				// When watermark text is enabled, the saved file is decoded at full size, made
				// mutable, stamped, and re-encoded in place in the same format and quality. Any
				// failure, out of memory included, leaves the file as the native code wrote it.
				Watermark.Settings settings = Watermark.getSettings(ViewActivity.this);
				if (settings.mUseText) {
					try {
						Bitmap storeBitmap = ImageTools.loadBitmap(result.filePath(), -1, -1);
						storeBitmap = ImageTools.convertToMutable(storeBitmap);
						Watermark.draw(storeBitmap, settings);
						
						File outputFile = new File(result.filePath());
						OutputStream fOut = new FileOutputStream(outputFile);
						storeBitmap.compress(use_jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg_quality, fOut);
						fOut.flush();
						fOut.close();
					} catch (Exception e) {
						
					} catch (OutOfMemoryError e) {
						
					}
				}
				
				// Sharing passes the URI string to ShareActivity under the SHARE request code,
				// whose result can reopen the load menu in onActivityResult.
				if (mIsShare) {
					Intent intent = new Intent(ViewActivity.this, ShareActivity.class);
					intent.putExtra("uri", result.uri().toString());
					startActivityForResult(intent, SHARE_ACTIVITY_REQUEST_CODE);
				}
			} else {
				// mError stays -1 when no native code was recorded, for example when storing
				// failed or an exception was caught.
				Helper.showMessage(ViewActivity.this, "An error occurs! Please try with a smaller size (" + mError + ")");
			}
        	
        	try {
        		mDialog.dismiss();
        	} catch (Exception e) {}
        }
    }
}
