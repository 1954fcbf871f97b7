/*
 * Lets the user turn the recents and bookmarks lock on or off, turn the lockbox lock on, and see
 * the app version. onResume reads each lock state from LockScreen and sets the toggles. A tap then
 * calls enable, which reuses the other lock's password or opens the configure screen, or starts
 * the disable path. That path warns about time-released content, asks for the password and calls
 * LockScreen.remove. Each cancel or failure on the path checks the toggle again, because the tap
 * has already unchecked it.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalroto.LockScreen;
import com.dalroto.R;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.interfaces.OnLockScreenLoginListener;
import com.dalroto.model.Brand;

public class SettingsFragment extends Fragment
{
    // -------------------------------------------------------------------------------------------
    // Variables
    // -------------------------------------------------------------------------------------------

    ToggleButton settingsBookmarksEnabled;
    ToggleButton lockboxEnabled;
    TextView version;


    // -------------------------------------------------------------------------------------------
    // Methods: Life cycle
    // -------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settings, container, false);

        settingsBookmarksEnabled  = (ToggleButton) v.findViewById(R.id.settings_toggle_button);
        lockboxEnabled = (ToggleButton) v.findViewById(R.id.settings_toggle_button_lockbox);

        // The toggle has already flipped when this runs, so isChecked is the requested new state.
        settingsBookmarksEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsBookmarksEnabled.isChecked()) {
                    enable("LOCK_TYPE_RECENTS_BOOKMARKS");
                } else {
                    checkForTimeReleasedContentAndDisable();
                }
            }
        });

        // Only turning the lockbox on is handled. Once it is on, onResume disables this toggle, so
        // it cannot be turned off here.
        lockboxEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockboxEnabled.isChecked()) {
                    enable("LOCK_TYPE_LOCKBOX");
                }
            }
        });

        version = (TextView)v.findViewById(R.id.version_number2);
        version.setTextColor(Color.parseColor("#5C5C5C"));
        // Any exception while reading the package info leaves the version text unset.
        try {
            version.setText ("Version "+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (Exception e){

        }

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set the toggle state now based on the value in the preferences
        boolean enabled = LockScreen.isRecentsAndBookmarksEnabled(getActivity());
        settingsBookmarksEnabled.setChecked(enabled);

        boolean enabledLockbox = LockScreen.isLockboxEnabled(getActivity());
        lockboxEnabled.setChecked(enabledLockbox);
        // Once the lockbox is on, the toggle is greyed out, and nothing in this fragment enables
        // it again.
        if (lockboxEnabled.isChecked()) {
            lockboxEnabled.setEnabled(false);
        }
    }


    // -------------------------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------------------------

    protected void enable(String lockType)
    {
        // Reuse the other lock's password if it is already set up, otherwise configure a new one
        if(lockType.equals("LOCK_TYPE_RECENTS_BOOKMARKS") && LockScreen.isLockboxEnabled (getActivity ())) {
            LockScreen.setRecentsAndBookmarksEnabled(getActivity(), true);
        } else if (lockType.equals("LOCK_TYPE_LOCKBOX") && LockScreen.isRecentsAndBookmarksEnabled (getActivity ())){
            LockScreen.setLockboxEnabled(getActivity(), true);
        } else {
            // Neither shortcut applies, so a new password is configured. The toggle stays checked
            // meanwhile, and onResume resets it from the stored state when the user returns.
            Intent i = new Intent(getActivity(), ConfigureLockScreenActivity.class);
            i.putExtra("EXTRA_LOCK_TYPE", lockType);
            startActivity(i);
        }
    }


    protected void checkForTimeReleasedContentAndDisable()
    {
        // Warns before removal while any brand has time-released content enabled. Cancelling
        // checks the toggle again.
        if (Brand.doAnyBrandsHaveTimeReleasedContentEnabled(getActivity()))
        {
            // Warn before removing the lock screen while time-released content is enabled
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog cannot be dismissed by back or an outside tap, so the user must pick
            // remove or cancel.
            builder.setMessage(R.string.reminder_remove_lock_screen_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.remove_lock_screen, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            disable();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            settingsBookmarksEnabled.setChecked(true);
                        }
                    })
                    .show();
        }
        else
        {
            disable();
        }
    }


    protected void disable()
    {
        // Masked text field for the current lock password.
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.disable_lock_screen_password)
                .setView(input)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        settingsBookmarksEnabled.setChecked(true);
                    }
                })
                .setPositiveButton(R.string.disable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // LockScreen.remove checks the entered text. Success unchecks the toggle;
                        // failure shows the incorrect password dialog and checks the toggle again.
                        LockScreen.remove(getActivity(), input.getText().toString(), new OnLockScreenLoginListener() {
                            @Override
                            public void onLockScreenDidLogin()
                            {
                                Toast.makeText(getActivity(), R.string.lock_screen_removed, Toast.LENGTH_SHORT).show();
                                settingsBookmarksEnabled.setChecked(false);
                            }

                            @Override
                            public void onLockScreenDidFailLogin()
                            {
                                LockScreen.showIncorrectPasswordDialog (getActivity ());
                                settingsBookmarksEnabled.setChecked(true);
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        settingsBookmarksEnabled.setChecked(true);
                    }
                }).show();
    }
}
