/*
 * Runs once per process start. It builds the questionnaire and timestamp endpoints from the site
 * URL, initializes the database and the push service, then clears lock and privacy settings left
 * by an older version and updates device items on the server.
 */
package com.dalroto;

import android.app.Application;
import android.net.Uri;

import com.alvanor.database.BSDatabase;
import com.dalroto.push.DeviceService;
import com.urbanairship.UAirship;

public class MHLApplication extends Application {

    /**
     * Static, so the cached Uri lasts only as long as the process.
     */
    protected static Uri cachedUri;

    @Override
    public void onCreate() {
        super.onCreate();

        String site = MHLURLRequest.getSiteURL(this);
        // Each endpoint is the site URL with a path appended directly, with no separator inserted.
        com.dalroto.utils.GenericWebRequestUtil.action_url = site + "portal/mhl/questionnaire";
        com.dalroto.utils.GenericWebRequestUtil.timeStamp_url = site + "portal/timeStamp";
        com.dalroto.utils.GenericWebRequestUtil.msdiary_action_url = site + "diary/mhl/questionnaire";
        com.dalroto.utils.GenericWebRequestUtil.msdiary_timeStamp_url = site + "diary/timeStamp";

        BSDatabase.initialize(this);
        // takeOff has to run before UAirship.shared() is used on the next line.
        UAirship.takeOff(this);
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        LockScreen.clearSettingsOnVersionChange(this);
        PrivacyScreen.clearSettingsOnVersionChange(this);
        PrivacyScreen.clearAcceptanceOnTermsAndConditionsChange(this);
        DeviceService.getInstance().updateItemsOnServer(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate(); // Call cleanup
    }

    public static void setCachedUri(Uri uri){
        cachedUri = uri;
    }

    public static Uri getCachedUri(){
        return cachedUri;
    }
}
