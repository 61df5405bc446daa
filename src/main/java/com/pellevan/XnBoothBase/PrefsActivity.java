/*
 * Shows the settings screen from the preferences resource, plus one preference built in code for
 * the "folder" setting, which MainActivity reads for its capture path. The folder row's title
 * shows the current folder. Tapping it opens DirectoryChooserActivity starting at that folder. A
 * chosen directory comes back through onActivityResult, which updates the title and stores the
 * path.
 */
package com.pellevan.XnBoothBase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class PrefsActivity extends PreferenceActivity {
    private final static int REQUEST_DIRECTORY = 0;
    
    private Preference mFolderPicker;
	private Preference mSizeEdit;
    
    @Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);      
                            
        // Uses the same default as MainActivity, the external storage root, so both agree when the
        // setting was never saved.
        String folder = getPreferenceManager().getSharedPreferences().getString("folder", Environment.getExternalStorageDirectory().toString());
		mFolderPicker = new MyFolderPickerPreference(this);
		
		mFolderPicker.setKey("folder");
		mFolderPicker.setTitle(folder);
		mFolderPicker.setSummary(R.string.folder_used);

		getPreferenceScreen().addPreference(mFolderPicker);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a selected folder is stored. Any other result leaves the setting unchanged.
		if (requestCode == REQUEST_DIRECTORY && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
			String path = data.getStringExtra("selected_dir");
			mFolderPicker.setTitle(path);
			// commit writes synchronously, so the new folder is stored before the result handling
			// returns.
			getPreferenceManager().getSharedPreferences().edit().putString("folder", path).commit();
		} 
	}

	private class MyFolderPickerPreference extends Preference {
		
		public MyFolderPickerPreference(Context context) {
			super(context);
		}
		
		@Override
		protected void onClick() {
			super.onClick();
			final Intent chooserIntent = new Intent(PrefsActivity.this, DirectoryChooserActivity.class);
			// The title doubles as the current folder, which is why it is always set to the stored
			// path.
			chooserIntent.putExtra("start_dir", PrefsActivity.this.mFolderPicker.getTitle().toString());
			startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
		}
	}
}
