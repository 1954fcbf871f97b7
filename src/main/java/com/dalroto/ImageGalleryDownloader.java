/*
 * Base for downloaders that save an image URL under a given file name.
 */
package com.dalroto;

import android.content.Context;

abstract public class   ImageGalleryDownloader {

    Context context;

    public ImageGalleryDownloader(Context context) {
        this.context = context;
    }

    public abstract void download(String url, String name);

}
