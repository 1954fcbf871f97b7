/*
 * Callback receiving a loaded Bitmap together with the position it belongs to.
 */
package com.dalroto.interfaces;

import android.graphics.Bitmap;

public interface OnGetPhotoListener {
    void onGetPhoto(Bitmap bitmap, int position);
}
