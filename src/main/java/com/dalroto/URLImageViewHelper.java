/*
 * Loads an image from a URL into an ImageView. It downloads the URL with DownloadFilesTask,
 * decodes the first returned file with a size cap, then reports to an optional listener.
 */
package com.dalroto;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class URLImageViewHelper {
	public static void setUrlDrawable(final ImageView imageView, final String url)
	{
        setUrlDrawable(imageView, url, null);
	}

	public static void setUrlDrawable(final ImageView imageView, final String url, final URLImageViewHelperListener listener)
	{
        new DownloadFilesTask(new WeakReference<Context>(imageView.getContext()), new DownloadFilesTask.DownloadFilesCallback() {
			@Override
			public void onDownloaded(List<File> files)
			{
				if (files.size() > 0)
				{
					// Completion is reported even when decoding returns null, in which case the
					// view keeps its current image.
					Bitmap bitmap = BSBitmapFactory.decodeFile(imageView.getContext(), files.get(0).getPath(), BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE);

					if (bitmap != null)
					{
						imageView.setImageBitmap(bitmap);
					}

					if (listener != null)
					{
						listener.onImageLoadComplete();
					}
				}
				else
				{
					if (listener != null)
					{
						listener.onImageLoadFailed();
					}
				}
			}
		}).execute(url);
	}
}
