/*
 * Pairs an image URI with a file path; the one-argument constructor takes the path from the URI
 * and needs a non-null URI.
 */
package com.pellevan.XnBoothBase;

import android.net.Uri;

public class MyUri {
	private Uri mUri;
	private String mFilePath;
	
	MyUri(Uri in, String path) {
		mUri = in;
		mFilePath = path;
	}
	
	MyUri(Uri in) {
		mUri = in;
		mFilePath = mUri.getPath();
	}
	
	String filePath() { return mFilePath; }
	Uri uri() { return mUri; }
}
