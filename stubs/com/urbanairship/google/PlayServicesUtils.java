/*
 * Stand-in for the Urban Airship push service's Google Play services helper (not served by any
 * package registry). The stand-in push service needs no Play services, so none is reported and
 * there is no error to handle.
 */
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;

public class PlayServicesUtils {

    public static boolean isGooglePlayStoreAvailable(Context context) {
        return false;
    }

    public static void handleAnyPlayServicesError(Activity activity) {
    }
}
