/*
 * Callback that receives authentication progress as an integer percentage capped at 100.
 */
package com.dsi.meid.authen;

public interface ProgressListener {
	public void onProgress(int progress);
}
