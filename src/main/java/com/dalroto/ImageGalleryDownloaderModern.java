/*
 * Queues an image URL with the system DownloadManager, which saves it to the public Downloads
 * folder under the given name, then shows a short toast; the method returns once the download is
 * queued.
 */
package com.dalroto;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

public class ImageGalleryDownloaderModern extends ImageGalleryDownloader {

    public ImageGalleryDownloaderModern(Context context) {
        super(context);
    }

    @Override
    public void download(String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // Lets the media scanner index the finished file so gallery apps can list it.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);

        Toast.makeText(context, R.string.image_downloading, Toast.LENGTH_SHORT).show();
    }
}
