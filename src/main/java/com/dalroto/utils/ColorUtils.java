package com.dalroto.utils;

import android.graphics.Color;

import java.util.Random;

public class ColorUtils {

    private static final Random generator = new Random();

    /**
     * An opaque colour with random red, green and blue parts.
     */
    public static int random() {
        return Color.rgb(generator.nextInt(256), generator.nextInt(256), generator.nextInt(256));
    }
}
