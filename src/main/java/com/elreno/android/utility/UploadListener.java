/*
 * Callback contract telling a caller whether an upload finished or failed.
 */
package com.elreno.android.utility;

public interface UploadListener {
	public void onUploadFinish();
	public void onUploadFailed();
}
