package com.dalroto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Creates bitmaps from paths and is careful about the memory used.
 *
 */
public class BSBitmapFactory {
    public static double DEFAULT_MAX_IMAGE_SIZE = 1800;

    /**
     * Creates a bitmap from an existing image, downsampled by a power of 2 when it is larger than the given size.
     *
     * @param filePath The full path to the image including file type extension.
     * @param maxImageSizeInPixels The maximum wanted height or width.
     * @return A bitmap from the image.  May be null if image doesn't exist or something went wrong (like out of memory).
     */

    public static Bitmap decodeFile(Context context, String filePath, double maxImageSizeInPixels) {
        try {
            return _decodeFile(filePath, maxImageSizeInPixels);
        } catch (OutOfMemoryError e) {
            // A collection runs before one retry; a second out of memory error shows a toast and
            // returns null.
            System.gc();
            try {
                return _decodeFile(filePath, maxImageSizeInPixels);
            } catch (OutOfMemoryError e2) {
                Toast.makeText(context, "The system ran out of memory trying to display the image.", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
    }

    private static Bitmap _decodeFile(String filePath, double maxImageSizeInPixels) {

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        o.inJustDecodeBounds = true;

        try {
            FileInputStream fs = new FileInputStream(filePath);
            BitmapFactory.decodeStream(fs, null, o);
            fs.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Find the correct scale value. It should be a power of 2.
        int scale = 1;
        if (o.outHeight > maxImageSizeInPixels || o.outWidth > maxImageSizeInPixels) {

            // Rounds log2(largest side / max) to an integer: 4000 px with max 1800 gives
            // log2(2.22) ≈ 1.15, so 1 and scale 2, a 2000 px result. Rounding down can leave the
            // image above the max.
            scale = (int) Math.pow(2,
                    (int) Math.round(Math.log(maxImageSizeInPixels /
                            (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))); //Simple way to find the correct value for scale

        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The decoder keeps every scale-th pixel in each direction, so scale 2 uses about a
        // quarter of the memory.
        o2.inSampleSize = scale;

        Bitmap bitmap = null;
        try {
            FileInputStream fs = new FileInputStream(filePath);
            try {
                bitmap = BitmapFactory.decodeStream(fs, null, o2);
            } finally {
                fs.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
