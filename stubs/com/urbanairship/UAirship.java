/*
 * Stand-in for the Urban Airship push service (not served by any package registry). It only keeps
 * the app's "user notifications enabled" flag; no push messages are registered or received.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sharedAirship;

    private final PushManager pushManager = new PushManager();

    public static void takeOff(Application application) {
        if (sharedAirship == null) {
            sharedAirship = new UAirship();
        }
    }

    /** The instance made by takeOff, which runs first in the Application's onCreate. */
    public static UAirship shared() {
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
