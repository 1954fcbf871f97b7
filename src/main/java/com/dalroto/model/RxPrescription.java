/*
 * Persisted prescription with quantity counters and a refill reminder scheduled through
 * AlarmManager. updateQuantities lowers quantityRemaining by the daily dosage over whole days
 * since lastChanged. updateNotification always cancels this prescription's alarm first, then sets
 * it again only when enabled with a reminder date. Both alarm methods build the same intent and
 * request code from id, so the cancel matches the pending intent that was set.
 */
package com.dalroto.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvanor.database.BSModel;
import com.dalroto.AlarmReceiver;
import com.dalroto.utils.DateUtils;

import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToOne;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * A stored prescription with its quantities and refill reminder
 */
@Entity
public class RxPrescription extends BSModel<RxPrescription> {

    @PrimaryKey(autoIncrement = true)
    public long id;

    public String name;
    public int quantity;
    public int quantityRemaining;
    public int daysAhead;
    public int dosagePerDay;
    public Date lastChanged;
    public Date reminderDate;
    public boolean enabled;
    public int number;
    public String phone;
    public String pharmacy;

    @OneToOne
    public Brand brand;

    public RxPrescription() {
    }

    /**
     * Updates the remaining quantity of the prescription based on the last changed date
     */
    public void updateQuantities() {
        if (lastChanged == null) return;
        // Counts whole days from lastChanged to today's midnight, and integer division drops
        // partial days: lastChanged three days and five hours before that midnight gives 3, and
        // with dosagePerDay 2 this removes 6 units.
        int daysSinceChanged = (int) ((DateUtils.dateAtMidnight(new Date(System.currentTimeMillis())).getTime() -
                lastChanged.getTime()) / (1000 * 60 * 60 * 24));
        quantityRemaining -= (daysSinceChanged * dosagePerDay) ;
        // Clamped so the remaining count never goes below zero.
        if (quantityRemaining <= 0) {
            quantityRemaining = 0;
        }
    }

    /**
     * Saves a notification for a prescription to the device
     */
    public void updateNotification(Context context) {
        removeAlarm(context);
        if (enabled && reminderDate != null) {
            Intent intent = this.getAlarmIntent(context);
            // The request code is the id cast to int and the action carries the id, so each
            // prescription gets its own alarm slot.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), pendingIntent);
        }
    }

    protected void removeAlarm(Context context) {
        Intent intent = this.getAlarmIntent(context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(android.content.Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private Intent getAlarmIntent(Context context) {
        final String ALARM_ACTION = "rx_reminder_%d";
        final String EXTRA_RX_ID = "EXTRA_RX_ID";

        // The id-based action keeps intents of different prescriptions distinct, since extras are
        // ignored when pending intents are matched.
        String action = String.format(ALARM_ACTION, id);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_RX_ID, id);

        return intent;
    }
}
