/*
 * Checks how accepting the privacy terms survives the two start-up checks, in either order. It
 * also checks that a stored terms version unlike the manifest's brings the privacy screen back.
 */
package com.dalroto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyScreenTest {

    @Test
    public void acceptanceHoldsUntilTheManifestTermsVersionChanges() {
        Context context = RuntimeEnvironment.getApplication();
        // Both checks run before acceptance, so the screen must be due at this point.
        PrivacyScreen.clearSettingsOnVersionChange(context);
        PrivacyScreen.clearAcceptanceOnTermsAndConditionsChange(context);
        assertTrue(PrivacyScreen.shouldShowPrivacyActivity(context));

        // The checks run again, now in the reverse order, and the acceptance recorded just before
        // must survive them.
        PrivacyScreen.didAcceptTermsAndConditions(context);
        PrivacyScreen.clearAcceptanceOnTermsAndConditionsChange(context);
        PrivacyScreen.clearSettingsOnVersionChange(context);
        assertFalse(PrivacyScreen.shouldShowPrivacyActivity(context));

        // A stored terms version other than the manifest's asks for acceptance again.
        context.getSharedPreferences("PRIVACY_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                .putInt("TERMS_AND_CONDITIONS_VERSION_KEY", 0).commit();
        // The 0 written straight into the preferences is the only change before this call, so the
        // assertion rests on the version check alone.
        PrivacyScreen.clearAcceptanceOnTermsAndConditionsChange(context);
        assertTrue(PrivacyScreen.shouldShowPrivacyActivity(context));
    }
}
