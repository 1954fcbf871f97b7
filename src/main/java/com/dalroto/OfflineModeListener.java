/*
 * Callbacks for the start, end and progress of an offline-mode download.
 */
package com.dalroto;

public interface OfflineModeListener {
	public void onStart();
	public void onEnd();
	
	public void onProgressUpdate(DownloadFilesProgress progress);	
}
