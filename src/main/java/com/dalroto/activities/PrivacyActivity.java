/*
 * Shows the privacy policy in a fragment with accept and cancel buttons. Accepting records the
 * acceptance through PrivacyScreen and closes the screen. Cancelling returns to MainActivity with
 * the EXIT extra set and clears its privacyActivityActive flag.
 */
package com.dalroto.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.dalroto.PrivacyScreen;
import com.dalroto.R;
import com.dalroto.fragments.PrivacyFragment;

public class PrivacyActivity extends FragmentActivity implements PrivacyFragment.PrivacyListener
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.privacy_container );
        if ( savedInstanceState != null )
        {
            PrivacyFragment restoredFragment = (PrivacyFragment) getSupportFragmentManager()
                    .findFragmentById( R.id.privacy_fragment_container );
            if ( restoredFragment != null )
            {
                restoredFragment.setListener( this );
                return;
            }
        }
        PrivacyFragment privacyFragment = new PrivacyFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean( PrivacyFragment.DISPLAY_ACCEPTANCE_BUTTONS, true );
        bundle.putInt( PrivacyFragment.PRIVACY_TEXT_EXTRA, R.string.privacy_policy );
        privacyFragment.setArguments( bundle );
        privacyFragment.setListener( this );
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add( R.id.privacy_fragment_container, privacyFragment );
        transaction.commit();
    }

    @Override
    public void onCancel()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP removes the activities above it, this
        // one included, and passes it the EXIT extra.
        intent.addFlags( (Intent.FLAG_ACTIVITY_CLEAR_TOP));
        intent.putExtra( MainActivity.EXIT, true );
        MainActivity.privacyActivityActive = false;
        startActivity(intent);
    }

    @Override
    public void onAccept()
    {
        PrivacyScreen.didAcceptTermsAndConditions( this );
        finish();
    }
}
