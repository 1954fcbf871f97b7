/*
 * Photo diary helpers: one rotates a bitmap a quarter turn into a new bitmap, the other picks an
 * entry of a given toe type from a list.
 */
package com.dalroto.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.dalroto.model.PhotoDiaryEntry;

import java.util.ArrayList;

public class PhotoDiaryUtil {

    /**
     * Returns a new bitmap rotated 90 degrees clockwise with filtering on; a 400x300 source
     * becomes 300x400.
     */
    public static Bitmap rotateBitmap90(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }


    public static PhotoDiaryEntry getLastEntryForCalibration(ArrayList<PhotoDiaryEntry> photoDiaryEntries, String str){
        ArrayList<PhotoDiaryEntry> verifiedEntries = new ArrayList<>();
        for (PhotoDiaryEntry entry:photoDiaryEntries) {
            if (entry.toe_type.equals(str)) {
                verifiedEntries.add(entry);
            }
        }

        // Returns the last match in list order, or null when nothing matches or the list is empty.
        if (verifiedEntries.size() > 0) {
            return verifiedEntries.get(verifiedEntries.size() - 1);
        }else {
            return null;
        }
    }

}
