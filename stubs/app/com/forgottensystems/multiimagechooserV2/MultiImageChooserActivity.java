/*
 * Stand-in for the multi-image chooser library, which no registry here serves. It lists the
 * images of the media store (their DATA paths), lets the user check up to the MAX_IMAGES extra of
 * them, and on Done returns RESULT_OK with the checked paths as the string list
 * MULTIPLEFILENAMES; back returns RESULT_CANCELED. Its views are built in code.
 */
package com.forgottensystems.multiimagechooserV2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class MultiImageChooserActivity extends Activity {
	private final ArrayList<String> mPaths = new ArrayList<String>();
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int maxImages = getIntent().getIntExtra("MAX_IMAGES", Integer.MAX_VALUE);

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) mPaths.add(cursor.getString(0));
			cursor.close();
		}

		mList = new ListView(this);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mPaths));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mList.getCheckedItemCount() > maxImages) mList.setItemChecked(position, false);
			}
		});

		Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> checked = new ArrayList<String>();
				SparseBooleanArray positions = mList.getCheckedItemPositions();
				for (int i = 0; i < mPaths.size(); i++) {
					if (positions.get(i)) checked.add(mPaths.get(i));
				}
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("MULTIPLEFILENAMES", checked));
				finish();
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(done);
		setContentView(root);
	}
}
