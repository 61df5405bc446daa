/*
 * Stand-in for the host's media store (the "media" authority, MediaStore.Images.Media), which
 * Robolectric does not have. It keeps the inserted rows in memory, answers queries with the
 * stored columns and opens the file that a row's DATA names. Runs and tests register it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media"), as the host would; the app's
 * manifest does not declare it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MediaProvider extends ContentProvider {
	private final List<ContentValues> mRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(BaseColumns._ID, (long) mRows.size() + 1);
		mRows.add(row);
		return ContentUris.withAppendedId(uri, mRows.size());
	}

	/** The rows of the Uri: the one its id names, or all of them. */
	private synchronized List<ContentValues> rows(Uri uri) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) return new ArrayList<ContentValues>(mRows);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		int id = Integer.parseInt(last);
		if (id >= 1 && id <= mRows.size()) rows.add(mRows.get(id - 1));
		return rows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> rows = rows(uri);
		if (projection == null) {
			Set<String> columns = new LinkedHashSet<String>();
			for (ContentValues row : rows) columns.addAll(row.keySet());
			projection = columns.toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		List<ContentValues> rows = rows(uri);
		return rows.size() == 1 ? rows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<ContentValues> rows = rows(uri);
		if (rows.size() != 1) throw new FileNotFoundException(uri.toString());
		File file = new File(rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
