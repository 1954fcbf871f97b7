/*
 * Downloads a list of URLs one after another into app-private files, skipping those whose local
 * copy exists and is not older than the server copy. Each local file is named by SHA1.generate of
 * its URL, so a URL always maps to the same file. Progress goes through publishProgress to an
 * optional OfflineModeListener, and the list of usable files reaches the DownloadFilesCallback on
 * the UI thread unless the context has been collected.
 */
package com.dalroto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.dalroto.cryptography.SHA1;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("WorldReadableFiles")
public class DownloadFilesTask extends AsyncTask<String, DownloadFilesProgress, List<File>> {

	public boolean shouldForceReload()
	{
		return _forceReload;
	}
	
	private OfflineModeListener listener;
	private DownloadFilesCallback callback;
	/**
	 * Held weakly; executeSynchronously dereferences it for each file.
	 */
	private WeakReference<Context> _context;
	private List<File> _files;
	private boolean _forceReload;
	
	public DownloadFilesTask(WeakReference<Context> context, DownloadFilesCallback aCallback, OfflineModeListener aListener){
		_context = context;
		callback = aCallback;
		listener = aListener;
	}
	
	public DownloadFilesTask(WeakReference<Context> context, DownloadFilesCallback aCallback){
		_context = context;
		callback = aCallback;
	}
	
	@Override
	protected void onProgressUpdate(DownloadFilesProgress... progress) {
		super.onProgressUpdate(progress);
		if (listener != null) listener.onProgressUpdate(progress[0]);
	}
	
	@Override
	protected List<File> doInBackground(String... urls) {
		return executeSynchronously(urls);
		
	}

	@Override
	protected void onPostExecute(List<File> result) {
		// Results are dropped when the context has been collected.
		if ((callback != null) && (_context.get() != null)) callback.onDownloaded(result);
	}

	public List<File> executeSynchronously(String... urls) {
		_files = new ArrayList<File>();
		int i = 0;
		while (i < urls.length) {
			String urlString = urls[i];
			String fileName = getFileNameFromURL(urlString);
			File willBeFile = getFileFromURL(_context.get(), urlString);
			// ++i both advances the loop and gives the position counting from 1; from here on i is
			// the index of the next URL.
			DownloadFilesProgress progress = new DownloadFilesProgress(fileName, 0, ++i, urls.length);
			publishProgress(progress);
			HttpURLConnection conn = null;
			// This is a static setting, so it applies to every HttpURLConnection created
			// afterwards in the process.
			HttpURLConnection.setFollowRedirects(false);
			try {
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				// Downloads when forced, when there is no local copy, or when the server's
				// Last-Modified is newer than the file's timestamp.
				if (shouldForceReload() || !willBeFile.exists() || isFileModifiedOnServer(willBeFile, conn)) {
					FileOutputStream fos = null;
					BufferedInputStream bis = null;
					try {
						
						// openFileOutput writes into the same files directory that getFileFromURL
						// uses, so only the name is passed; MODE_PRIVATE truncates an older copy.
						fos = _context.get().openFileOutput(willBeFile.getName(), Context.MODE_PRIVATE);
						// -1 when the server sends no length; percentages are then skipped.
						int fileLength = conn.getContentLength();
						InputStream in = conn.getInputStream();
						bis = new BufferedInputStream(in);
						byte data[] = new byte[1024];
						int count;
						long total = 0;
						long publishProgressStartTime = 0;
						while ((count = bis.read(data)) != -1) {
							total += count;
							fos.write(data, 0, count);
							// Progress is published at most every 500 ms, and only when the
							// length is known.
							if (fileLength > 0 && publishProgressStartTime < System.currentTimeMillis() - 500) {//only publish in half second intervals
								// Example: 300 of 1200 bytes gives 25. total is a long, so total *
								// 100 does not overflow for large files.
								progress.setProgress((int)(total * 100 / fileLength));
								this.publishProgress(progress);
								publishProgressStartTime = System.currentTimeMillis();
							}
						}
						fos.close();
						_files.add(willBeFile);
						// A fresh 100 percent report is sent so listeners see completion even if
						// the last throttled update was lower.
						progress = new DownloadFilesProgress(fileName, 100, i, urls.length);
						publishProgress(progress);
					} catch (MalformedURLException e) {
						// On any failure the partial file is deleted and left out of the result.
						willBeFile.delete();
						e.printStackTrace();
					} catch (Exception e) {
						willBeFile.delete();
						e.printStackTrace();
					} finally {
						if (fos != null) try { fos.close(); } catch (IOException ignored) {}
						if (bis != null) try { bis.close(); } catch (IOException ignored) {}
						// An empty file left after writing is removed.
						if (willBeFile.length() == 0) willBeFile.delete();
					}
					
				} else {
					// An up-to-date but empty local copy is deleted instead of being returned.
					if (willBeFile.length() == 0) {
						willBeFile.delete();
					} else {
						_files.add(willBeFile);
					}
				}
				conn.disconnect();
			}
		}
		return _files;
	}
	/**
	 * Last path segment: ".../docs/a.pdf" gives "a.pdf"; split drops trailing empty pieces, so
	 * ".../docs/" gives "docs".
	 */
	public static String getFileNameFromURL(String url) {
		String[] fileNameComp = url.split("/");
		return fileNameComp[fileNameComp.length - 1];
	}
	/**
	 * 0 means the server sent no Last-Modified header, which counts as unchanged.
	 */
	protected boolean isFileModifiedOnServer(File fileToCheck, HttpURLConnection conn) {
		long lastModified = conn.getLastModified();
		if (lastModified == 0) return false;
		if (fileToCheck.lastModified() < lastModified) return true;
		return false;
	}
	/**
	 * Only URLs ending in "pdf" keep an extension, taken after the last dot, so ".../report.pdf"
	 * becomes the digest plus ".pdf"; all other URLs get the bare digest.
	 */
	public static File getFileFromURL(Context context, String urlString) {
		String fileExt = "";
		if (!(urlString.length() < 3) && urlString.substring(urlString.length() - 3).equals("pdf")) {
			String[] splitArray = urlString.split("\\.");
			if (splitArray.length > 0) {
				fileExt = "." + splitArray[splitArray.length - 1];
			}
		}
		File willBeFile = new File(context.getFilesDir(), SHA1.generate(urlString) + fileExt);
		return willBeFile;
	}

	public interface DownloadFilesCallback {

		public void onDownloaded(List<File> result);
	}
}
