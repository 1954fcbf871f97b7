/*
 * Computes a SHA-1 hash of a string and returns it as lowercase hexadecimal, or null when hashing
 * fails.
 */
package com.dalroto.cryptography;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

    /**
     * Writes two hex digits per byte, high nibble first: byte 0x3F becomes "3f", so a 20-byte
     * digest yields 40 characters.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String generate(String text) {
        String sha1 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            try {
                // ISO-8859-1 maps each character to exactly one byte, so text.length() equals the
                // byte count passed to update.
                md.update(text.getBytes("iso-8859-1"), 0, text.length());
                sha1 = convertToHex(md.digest());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sha1;
    }
}
