/*
 * Stand-in for the Urban Airship push service's PushManager (not served by any package registry).
 * It only keeps the "user notifications enabled" flag the app sets.
 */
package com.urbanairship.push;

public class PushManager {

    private boolean userNotificationsEnabled;

    public void setUserNotificationsEnabled(boolean enabled) {
        this.userNotificationsEnabled = enabled;
    }
}
