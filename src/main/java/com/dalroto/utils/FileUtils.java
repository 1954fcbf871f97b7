package com.dalroto.utils;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class FileUtils {

    /**
     * A new file for a photo diary entry in the content's folder under the app's private files
     * directory (the folder the camera fragments use), named by the current time so entries do
     * not overwrite each other. Null if the folder cannot be made.
     */
    public static File getOutputMediaFile(long contentId, Activity activity) {
        File mediaStorageDir = new File(activity.getFilesDir(), String.valueOf(contentId) + "-PhotoDiary");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("FileUtils", "failed to create directory");
                return null;
            }
        }
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_PhotoDiaryEntry_" + System.currentTimeMillis() + ".jpg");
    }
}
