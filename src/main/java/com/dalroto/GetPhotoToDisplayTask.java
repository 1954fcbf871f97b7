/*
 * Decodes the file at the given path into a Bitmap off the UI thread, then passes it with the
 * index it was built with to the listener on the UI thread, but only while the weakly held context
 * is still alive.
 */
package com.dalroto;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dalroto.interfaces.OnGetPhotoListener;
import com.dalroto.utils.EncryptionUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class GetPhotoToDisplayTask extends AsyncTask<String, Void, Bitmap> {

    OnGetPhotoListener listener;
    int index;
    WeakReference<Context> context;

    public GetPhotoToDisplayTask(WeakReference<Context> context, int index, OnGetPhotoListener listener) {
        super();
        this.index = index;
        this.listener = listener;

        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(String... uri) {
        // Only the first execute argument is read.
        File file = new File(uri[0]);
        Bitmap bitmap = null;
        try {
            // Any exception leaves bitmap null, so the listener can be called with null.
            bitmap = new EncryptionUtils().unEncrypttoBitmap(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (context.get() != null && listener != null ) {
            listener.onGetPhoto(bitmap, index);
        }
    }
}
