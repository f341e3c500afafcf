/*
 * Holds one lazily created shared instance carrying a single UploadListener; setting replaces any
 * earlier listener, and the getter returns null until one is set.
 */
package com.elreno.android;

import com.elreno.android.utility.UploadListener;

public class UploadReciever {

	private static UploadReciever uploadReciever = null;

	private UploadListener uploadListener = null;

	private UploadReciever() {

	}

	public static UploadReciever getInstance() {
		if (uploadReciever == null) {
			uploadReciever = new UploadReciever();
		}
		return uploadReciever;
	}

	public void setUploadListener(UploadListener uploadListener) {
		this.uploadListener = uploadListener;
	}

	public UploadListener getUpLoadListener() {
		return uploadListener;
	}
}
