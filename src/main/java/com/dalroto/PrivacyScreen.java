/*
 * Keeps, in one private preferences file, whether the user has accepted the terms, along with the
 * app version and terms version that acceptance belongs to. The two clear methods reset acceptance
 * when either version changes, shouldShowPrivacyActivity reports whether acceptance is missing,
 * and didAcceptTermsAndConditions records it. Running the clear methods before the check makes the
 * check reflect a new version.
 */
package com.dalroto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

public class PrivacyScreen {

	private static String PRIVACY_PREFERENCES_KEY = "PRIVACY_PREFERENCES_KEY";
	private static String PRIVACY_VERSION_KEY = "PRIVACY_VERSION_KEY";
	private static String HAS_ACCEPTED_TERMS_AND_CONDITIONS = "HAS_ACCEPTED_TERMS_AND_CONDITIONS";
	private static String TERMS_AND_CONDITIONS_VERSION_KEY = "TERMS_AND_CONDITIONS_VERSION_KEY";

	/**
	 * Any change of versionName clears acceptance and stores the new name, including the first
	 * run, when the stored default empty string differs. So an update with a new version name asks
	 * the user again.
	 */
	public static void clearSettingsOnVersionChange(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			
			SharedPreferences preferences = context.getSharedPreferences(PRIVACY_PREFERENCES_KEY, Context.MODE_PRIVATE);
			String previousVersion = preferences.getString(PRIVACY_VERSION_KEY, "");
			
			if (version != null && (previousVersion == null || !previousVersion.equals(version))) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(HAS_ACCEPTED_TERMS_AND_CONDITIONS, false);
				editor.putString(PRIVACY_VERSION_KEY, version);
				editor.apply();
			}
			
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void clearAcceptanceOnTermsAndConditionsChange(Context context) {
		try {

			ApplicationInfo ai;
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;

			// Bundle.getInt gives 0 when the manifest meta-data is absent, which equals the stored
			// default, so no reset happens then. Example: stored 2 and manifest 3 give a reset and
			// store 3.
			int requiredTermsVersion = aBundle.getInt("TERMS_AND_CONDITIONS_VERSION");

			SharedPreferences preferences = context.getSharedPreferences(PRIVACY_PREFERENCES_KEY, Context.MODE_PRIVATE);
			int currentVersion = preferences.getInt(TERMS_AND_CONDITIONS_VERSION_KEY, 0);
			
			if (currentVersion != requiredTermsVersion) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(HAS_ACCEPTED_TERMS_AND_CONDITIONS, false);
				editor.putInt(TERMS_AND_CONDITIONS_VERSION_KEY, requiredTermsVersion);
				editor.apply();
			}

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean shouldShowPrivacyActivity(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PRIVACY_PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		// Shows on a fresh install, since acceptance defaults to false.
		return ! preferences.getBoolean(HAS_ACCEPTED_TERMS_AND_CONDITIONS, false);
	}

	public static void didAcceptTermsAndConditions(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PRIVACY_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(HAS_ACCEPTED_TERMS_AND_CONDITIONS, true);
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		editor.apply();
	}	
}
