package com.dalroto;

import android.content.Context;
import android.os.AsyncTask;

import com.dalroto.exceptions.BrandRequiresAuthenticationException;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfflineModeTask {
	private RemoveFilesForBrandTask _removeFileTask;
	private DownloadFilesForBrandTask _downloadFilesForBrandTask;
	private DownloadFilesTask _downloadFilesTask;
	private OfflineModeListener _listener;
	private WeakReference<Context> _context;
	/**
	 * Running total of URLs collected by every download or removal started on this instance. It is
	 * only ever added to here, so a second call reports a total that covers both calls.
	 */
	private int _fileCount;
	/**
	 * Ids of the brands whose URLs are being collected, along the current chain of brand links.
	 */
	private final Set<Long> _brandIdsInProgress = new HashSet<Long>();

	/**
	 * A null listener is replaced by a no-op one, so the rest of the class can call it without a
	 * null check.
	 */
	public OfflineModeTask(WeakReference<Context> context, OfflineModeListener listener)
	{
		_context = context;
		_listener = listener;

		if ( _listener == null )
		{
			_listener = new OfflineModeListener() {
				@Override
				public void onStart() {}

				@Override
				public void onProgressUpdate(DownloadFilesProgress progress) {}

				@Override
				public void onEnd() {}
			};
		}
	}

	/**
	 * Starts the download chain: the brand's URLs are collected in the background, then handed to
	 * a DownloadFilesTask that is built on the main thread.
	 */
	public void downloadFilesForBrand(Brand brand)
	{
		_downloadFilesForBrandTask = new DownloadFilesForBrandTask(brand);
		_downloadFilesForBrandTask.execute();
	}

	// This will delete files on a BACKGROUND THREAD
	public void removeFilesForBrand(Brand brand)
	{
		_removeFileTask = new RemoveFilesForBrandTask(brand);
		_removeFileTask.execute();
	}

	// This will delete files synchronously on the calling thread
	public void removeFilesForBrandSynchronously(Brand brand)
	{
		// Runs the whole link walk on the caller's thread, including any synchronous web-service
		// lookups of linked brands, so the call blocks until they finish.
		List<String> urlsToRemove = _getURLsForBrand(_context.get(), brand);
		_fileCount += urlsToRemove.size();

		for ( String url: urlsToRemove )
		{
    		File cachedFile = DownloadFilesTask.getFileFromURL(_context.get(), url);

    		// Files that were never downloaded are simply skipped.
    		if ( cachedFile.exists() )
    		{
    			cachedFile.delete();
    		}
		}
	}

	/**
	 * Collects the content URLs first, then the banner, pre-content and timed-release image URLs,
	 * in that order. The result may hold the same URL more than once.
	 */
	private List<String> _getURLsForBrand(Context context, Brand brand)
	{
		List<String> urls = new ArrayList();

		// A brand already being collected further up the chain of links adds nothing, so looping links end here.
		if ( !_brandIdsInProgress.add(brand.id) )
		{
			return urls;
		}

		// The id is removed in a finally, so a failure while walking contents cannot leave the
		// brand marked and make a later call skip it. Example: A links to B and B links back to A;
		// collecting A adds A, collecting B adds B, B's link to A returns empty, then B and A are
		// removed in turn.
		try
		{
			for ( Content content: brand.contents )
			{
				urls.addAll(_getURLsForContent(context, content));
			}
		}
		finally
		{
			_brandIdsInProgress.remove(brand.id);
		}

		String bannerImageURL = brand.getBannerImageURL(context);

		// A blank or whitespace-only banner URL is left out.
		if ( bannerImageURL != null && bannerImageURL.trim().length() > 0 )
		{
			urls.add(bannerImageURL);
		}

		if ( brand.preContentURL != null )
    	{
    		if ( brand.preContentURL.matches(".*https?://.*") )
    		{
    			urls.add(brand.preContentURL);
    		}
    	}

		if ( brand.timedReleaseImageURL != null )
    	{
    		if ( brand.timedReleaseImageURL.matches(".*https?://.*") )
    		{
    			urls.add(brand.timedReleaseImageURL);
    		}
    	}

		return urls;
	}

	protected List<String> _getURLsForContent(Context context, Content content)
	{
		List<String> urls = new ArrayList();
		String contentUrl = content.content;

		// If the content is a link to another brand, also include the URLs of that brand and its content
		if ( contentUrl != null && contentUrl.contains("mhl://") )
    	{
    		String brandKeyword = Brand.getIdFromMhlProtocolURL(contentUrl);
    		Brand intentBrand = Brand.findByBrandIdOrKeyword(brandKeyword);

    		// The linked brand is looked up locally first, then fetched from the web service with
    		// the linking content's brand id. A brand that needs authentication stays null and
    		// adds nothing.
    		if ( intentBrand == null )
			{
    			try
				{
    				// We don't have the brand in the local DB, but we need to get it

					intentBrand = Brand.getFromWebServiceSynchronously(_context.get(), brandKeyword, content.brand.id, null, RequestType.Other);
				}
    			catch (BrandRequiresAuthenticationException e)
				{}
			}

    		if ( intentBrand != null )
    		{
				urls.addAll(_getURLsForBrand(context, intentBrand));
    		}
    	}

		if ( contentUrl != null )
    	{
    		if ( contentUrl.matches(".*https?://.*") )
    		{
    			urls.add(contentUrl);
    		}
    	}

		if ( content.icon != null )
    	{
			if ( content.icon.matches(".*https?://.*") )
			{
				urls.add(content.icon);
			}
    	}

		return urls;
	}

	////
    //// ASYNC TASKS
    ////

	private class DownloadFilesForBrandTask extends AsyncTask<Void, Void, List<String>>
    {
        Brand brand;

        public DownloadFilesForBrandTask(Brand brand)
        {
            this.brand = brand;
        }

        /**
         * Runs on the main thread before doInBackground.
         */
        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();

            if (_listener != null)
            {
            	_listener.onStart();
            }
        }

        /**
         * Runs off the main thread, so the synchronous web-service lookups in the link walk are
         * allowed here.
         */
        @Override
        protected List<String> doInBackground(Void... params)
        {
        	List<String> urls = _getURLsForBrand(_context.get(), brand);
        	_fileCount += urls.size();

            return urls;
        }

        @Override
        protected void onPostExecute(List<String> urls)
        {
        	// Back on the main thread. The listener is passed on to receive download progress, and
        	// it gets onEnd once the download callback reports.
        	_downloadFilesTask = new DownloadFilesTask(_context, new DownloadFilesTask.DownloadFilesCallback() {
    			@Override
    			public void onDownloaded(List<File> files)
    			{
    				if ( _listener != null )
                    {
                    	_listener.onEnd();
                    }
    			}
    		}, _listener);
    		_downloadFilesTask.execute(urls.toArray(new String[0]));
        }
    }

	private class RemoveFilesForBrandTask extends AsyncTask<Void, DownloadFilesProgress, Void>
    {
        Brand brand;

        public RemoveFilesForBrandTask(Brand brand)
        {
            this.brand = brand;
        }

        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();

            if (_listener != null)
            {
            	_listener.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(DownloadFilesProgress... progress)
        {
        	super.onProgressUpdate(progress);

            if ( _listener != null )
            {
            	_listener.onProgressUpdate(progress[0]);
            }
        }

        /**
         * For each URL, two progress steps are published around the deletion, with 0 and then 100
         * as the second argument and the running _fileCount as the last.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
        	List<String> urlsToRemove = _getURLsForBrand(_context.get(), brand);
        	_fileCount += urlsToRemove.size();

        	for ( String url: urlsToRemove )
        	{
    			String fileName = DownloadFilesTask.getFileNameFromURL(url);
        		File cachedFile = DownloadFilesTask.getFileFromURL(_context.get(), url);

        		publishProgress(new DownloadFilesProgress(fileName, 0, 0, _fileCount));

        		if ( cachedFile.exists() )
        		{
        			cachedFile.delete();
        		}

        		publishProgress(new DownloadFilesProgress(fileName, 100, 0, _fileCount));
        	}

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
        	super.onPostExecute(unused);

            // onEnd is skipped when the context has already been collected.
            if (_listener != null && _context.get() != null)
            {
            	_listener.onEnd();
            }
        }
    }

    /**
     * Cancels whichever tasks are still pending or running and interrupts their threads. A
     * cancelled AsyncTask calls onCancelled instead of onPostExecute, so a cancelled remove task
     * never calls onEnd, and cancelling the collection task stops the download from being started.
     */
    public void cancel()
    {
    	if ( _downloadFilesForBrandTask != null && _downloadFilesForBrandTask.getStatus() != AsyncTask.Status.FINISHED )
    	{
    		_downloadFilesForBrandTask.cancel(true);
    	}

    	if ( _downloadFilesTask != null && _downloadFilesTask.getStatus() != AsyncTask.Status.FINISHED )
    	{
    		_downloadFilesTask.cancel(true);
    	}

    	if ( _removeFileTask != null && _removeFileTask.getStatus() != AsyncTask.Status.FINISHED )
    	{
    		_removeFileTask.cancel(true);
    	}
    }
}
