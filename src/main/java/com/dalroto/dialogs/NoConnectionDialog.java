package com.dalroto.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.dalroto.R;

/**
 * The offline warning shown when no network is available. OK only closes it; the caller goes on
 * (for example loading offline content) whatever the user does.
 */
public class NoConnectionDialog {

    private final Context context;

    public NoConnectionDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.no_internet)
                .setMessage(R.string.internet_error)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }
}
