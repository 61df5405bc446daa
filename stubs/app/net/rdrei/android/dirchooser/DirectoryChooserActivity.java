/*
 * Stand-in for the directory chooser library (served only with appcompat, which no registry here
 * serves). It lists the folders under the "start_dir" extra, opens a folder on tap, goes up a
 * level with Up, and on Select returns result code 1 with the path in "selected_dir"; back
 * returns RESULT_CANCELED. Its views are built in code.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryChooserActivity extends Activity {
	public static final int RESULT_CODE_DIR_SELECTED = 1;

	private File mDir;
	private final ArrayList<String> mNames = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private TextView mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPath = new TextView(this);
		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				show(new File(mDir, mNames.get(position)));
			}
		});

		Button up = new Button(this);
		up.setText("Up");
		up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDir.getParentFile() != null) show(mDir.getParentFile());
			}
		});
		Button select = new Button(this);
		select.setText("Select");
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra("selected_dir", mDir.getAbsolutePath()));
				finish();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(up);
		buttons.addView(select);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(mPath);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		setContentView(root);

		String start = getIntent().getStringExtra("start_dir");
		show(new File(start != null ? start : "/"));
	}

	private void show(File dir) {
		mDir = dir;
		mPath.setText(dir.getAbsolutePath());
		mNames.clear();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) mNames.add(child.getName());
			}
		}
		Collections.sort(mNames);
		mAdapter.notifyDataSetChanged();
	}
}
