package com.dalroto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives every alarm the app schedules and hands it to AlarmReceiverService.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmReceiverService.getInstance(context.getApplicationContext()).onHandleIntent(intent);
    }
}
