/*
 * String helpers for capitalising the first letter and forming English plurals by suffix.
 */
package com.dalroto.utils;

/**
 * Simple String utils to avoid repetative code in global strings and string
 * formatting.
 *
 */
public class StringUtils {

    public static String capitalizeFirstLetter(String s) {
        // Returns an empty string as it is, since substring(0, 1) would throw on it.
        if (s.length() == 0) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }


    public static String pluralize(String s, int count) {
        // Counts of 1 or less return s unchanged. Otherwise "entry" becomes "entries" and "bus"
        // becomes "buses".
        if (count > 1) {
            if (s.endsWith("y")){
                s = s.substring(0, s.length() - 1);
                return String.format("%sies", s);
            } else if (s.endsWith("s")) {
                s = s.substring(0, s.length() - 1);
                return String.format("%ses", s);
            } else {
                return String.format("%ss", s);
            }
        } else {
            return s;
        }
    }
}
