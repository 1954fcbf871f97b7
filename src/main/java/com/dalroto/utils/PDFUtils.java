package com.dalroto.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PDFUtils {


    /**
     * Utility method to get a PDF file ready to upload. Returns the file contents Base64
     * encoded, or an empty string if the file could not be read.
     * @param file path of the file
     * @return
     */
    public static String base64Encode(String file) {
        RandomAccessFile rfile = null;
        try {
            File f = new File(file);
            rfile = new RandomAccessFile(f, "r");
            // The length is cast to int, so files larger than Integer.MAX_VALUE bytes cannot be
            // read into one array.
            byte[] fileBytes = new byte[(int) rfile.length()];
            rfile.readFully(fileBytes);
            // DEFAULT inserts line breaks every 76 characters, so the result is multi-line.
            String encoding = Base64.encodeToString(fileBytes, Base64.DEFAULT);
            return encoding;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (rfile != null) {
                try {
                    rfile.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only after an IOException. A blank result means the read failed.
        return "";
    }
}
