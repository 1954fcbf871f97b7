/*
 * A non-cancelable dialog that asks whether to set up a lock screen and offers three choices.
 * "Yes" opens lock-screen configuration for the given lock type. "Don't ask" saves a preference
 * flag that BookmarksFragment reads to skip this prompt. "Remind me" only closes the dialog, so
 * the prompt can appear again.
 */
package com.dalroto.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalroto.LockScreen;
import com.dalroto.R;
import com.dalroto.activities.MainActivity;

public class SetLockScreenDialog extends AlertDialog {
    /**
     * Each label is found by id in the inflated layout, so the layout must contain all three ids
     * or the listener setup below throws.
     */
    TextView yes_tv, dontask_tv, remindme_tv;

    public SetLockScreenDialog(Context c, String lockScreenType, FragmentActivity activity) {
        super(c);
        LayoutInflater inflater = LayoutInflater.from(c);
        View v = inflater.inflate(R.layout.dialog_setlockscreen, null, false);
        yes_tv = (TextView) v.findViewById(R.id.yes_tv);
        dontask_tv = (TextView) v.findViewById(R.id.dont_ask_tv);
        remindme_tv = (TextView) v.findViewById(R.id.remind_tv);

        yes_tv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result goes to the passed activity rather than to the dialog's
                        // context, so that activity must handle the configure-for-result callback.
                        LockScreen.showConfigureLockScreenForResult(activity, lockScreenType);
                        dismiss();
                    }
                }
                                 );
        dontask_tv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences pref = c.getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Written to the same FIRST_PREFERENCES_KEY file that
                        // BookmarksFragment.onResume reads, where true stops the prompt from being
                        // shown again.
                        editor.putBoolean("LOCK_SCREEN_ASK_SETUP_KEY", true);
                        editor.apply();
                        dismiss();
                    }
                }
                                     );
        remindme_tv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
                                      );
        this.setView(v);
        // Back and outside touches do not close the dialog, so one of the three labels must be
        // tapped to dismiss it.
        setCancelable(false);
    }
}
