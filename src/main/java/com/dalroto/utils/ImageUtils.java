package com.dalroto.utils;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageUtils {

    /**
     * The base64 text (Base64.DEFAULT, as PDFUtils.base64Encode) of the image file at the given
     * path, or "" when it cannot be read.
     */
    public static String base64Encode(Context context, String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(path), "r");
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }
}
