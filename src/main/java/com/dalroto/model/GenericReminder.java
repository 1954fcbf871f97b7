/*
 * Stores a medication reminder and schedules its alarms with AlarmManager. scheduleAndSave first
 * cancels the reminder's existing alarms through removeAlarms. It then computes one start time per
 * dose date, or per chosen weekday for the "X times a week" frequency, and calls registerAlarm for
 * each. registerAlarm derives the repeat interval from frequency, moves past start times forward,
 * sets an exact alarm tagged with a random action string and records that string in a
 * GenericReminderIntentAction row, which is how removeAlarms later finds and cancels it. The
 * static helpers fetch dose information from the web service and parse it into a DoseInfo.
 */
package com.dalroto.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alvanor.database.BSModel;
import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.interfaces.HasBrand;
import com.dalroto.interfaces.OnGetGenericReminderDrugInfoCompleteListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.EntityList;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

@Entity
public class GenericReminder extends BSModel<GenericReminder> implements HasBrand {

    @PrimaryKey(autoIncrement = true)
    public long id;

    public long inputfields;

    public boolean enabled;

    /**
     * Compared verbatim against "Daily", "Weekly", "Every X hours", "Every X days" and "X times a
     * week"; any other value gives a zero interval in registerAlarm.
     */
    public String frequency;

    public GenericReminderDose genericReminderDose;

    /**
     * Supplies intervalAmount for the Weekly, Every X hours and Every X days frequencies.
     */
    public GenericReminderInterval genericReminderInterval;

    /**
     * Dose times; for "X times a week" only the time of the first entry is used.
     */
    @OneToMany(onField = "genericReminder", toType = GenericReminderDate.class)
    public EntityList<GenericReminder, GenericReminderDate> doseDates = new EntityList<>(GenericReminder.class, GenericReminderDate.class, this);

    /**
     * Weekday names, read only for "X times a week" and matched case-insensitively against English
     * day names.
     */
    @OneToMany(onField = "genericReminder", toType = GenericReminderDayOfWeek.class)
    public EntityList<GenericReminder, GenericReminderDayOfWeek> days = new EntityList<>(GenericReminder.class, GenericReminderDayOfWeek.class, this);

    public String reminderMessage;

    public String instructions;

    public String amount;

    public String rxNumber;

    public String pharmacyName;

    public String pharmacyPhone;

    public String dosageLabel;

    public String drugType;

    public String drugPhotoUri;

    // Keeps the extra JSON Path
    public static final transient String JSON_PATH = "i/user_reminders/";

    public Brand brand;

    /**
     * Looks the brand up again by the linked brand's brandId instead of returning the field
     * itself, so brand must be set.
     */
    @Override
    public Brand getBrand() {
        return Brand.findByBrandId(brand.brandId);
    }

    public interface OnScheduleAndSaveListener {
        public void onSave();
    }

    /**
     * Cancelling first means repeated calls do not stack alarms, and a disabled reminder ends with
     * none scheduled. Each registerAlarm call saves the reminder, so the reminder itself is not
     * saved when it is disabled or has no usable dates.
     */
    public void scheduleAndSave(Context context, long contentId) {
        removeAlarms(context);

        if (!this.enabled) return;

        Calendar dateCalendar = Calendar.getInstance();

        // Every frequency other than "X times a week" schedules one alarm per non-null dose date,
        // with seconds and milliseconds cleared.
        if (!this.frequency.equals("X times a week")) {

            for (GenericReminderDate doseDate : doseDates) {
                if (doseDate.date != null) {
                    dateCalendar.setTime(doseDate.date);
                    dateCalendar.set(Calendar.MILLISECOND, 0);
                    dateCalendar.set(Calendar.SECOND, 0);
                    registerAlarm(context, dateCalendar.getTime(), contentId);
                }
            }
        } else {

            for (GenericReminderDayOfWeek day : days) {

                // Get the calendar value for the day of the week.
                String dayString = day.dayOfWeek.toLowerCase();
                int dayOfWeek = 0;

                if (dayString.equals("sunday")) {
                    dayOfWeek = Calendar.SUNDAY;
                } else if (dayString.equals("monday")) {
                    dayOfWeek = Calendar.MONDAY;
                } else if (dayString.equals("tuesday")) {
                    dayOfWeek = Calendar.TUESDAY;
                } else if (dayString.equals("wednesday")) {
                    dayOfWeek = Calendar.WEDNESDAY;
                } else if (dayString.equals("thursday")) {
                    dayOfWeek = Calendar.THURSDAY;
                } else if (dayString.equals("friday")) {
                    dayOfWeek = Calendar.FRIDAY;
                } else if (dayString.equals("saturday")) {
                    dayOfWeek = Calendar.SATURDAY;
                }

                if(doseDates.size() > 0 ) {
                    GenericReminderDate doseDate = doseDates.get(0);
                    if (doseDate != null && doseDate.date != null) {

                        // Set the time and day and register the alarm.
                        dateCalendar.setTime(doseDate.date);
                        dateCalendar.set(Calendar.MILLISECOND, 0);
                        dateCalendar.set(Calendar.SECOND, 0);

                        // Moves the date to the given weekday within the same week, which can land
                        // before now even when the stored date was in the future.
                        dateCalendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);

                        Calendar currentCalendar = Calendar.getInstance();
                        // For example, a Monday 08:00 dose when it is now Wednesday resolves to
                        // this week's Monday, which has passed, so it becomes next Monday 08:00.
                        if (dateCalendar.getTimeInMillis() < currentCalendar.getTimeInMillis()) {
                            // Add one week to this calendar so it starts on the next instance.
                            dateCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }
                        registerAlarm(context, dateCalendar.getTime(), contentId);
                    }
                }
            }
        }
    }

    /**
     * Runs scheduleAndSave, with its database writes, in doInBackground and calls the listener
     * from onPostExecute on the UI thread.
     */
    private static class scheduleAndSaveTask extends AsyncTask<Void,Void,Void> {

        GenericReminder genericReminder;
        WeakReference<Context> context;
        OnScheduleAndSaveListener listener;
        long contentid;

        public scheduleAndSaveTask(GenericReminder genericReminder,
                                   WeakReference<Context> context,
                                   long contentid,
                                   OnScheduleAndSaveListener listener) {
            this.genericReminder = genericReminder;
            this.context = context;
            this.contentid = contentid;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context ctx = context.get();
            // If the Context has already been collected, nothing is scheduled; onPostExecute still
            // runs and skips the listener for the same reason.
            if (ctx != null)
                genericReminder.scheduleAndSave(ctx, contentid);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null && context.get() != null)
                listener.onSave();
        }
    }

    /**
     * Entry point for the background variant; the listener may be null.
     */
    public static void scheduleAndSave(
            GenericReminder genericReminder,
            WeakReference<Context> context,
            long contentid,
            OnScheduleAndSaveListener listener) {

       new scheduleAndSaveTask(genericReminder, context, contentid, listener).execute();
    }

    /**
     * Schedules one exact RTC_WAKEUP alarm at date, or at its next future occurrence, and records
     * the action string so that removeAlarms can cancel it.
     */
    public void registerAlarm(Context context, Date date, long contentId) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        long intervalInMilliseconds = 0;
        long startTimeInMilliseconds = calendar.getTimeInMillis();

        if (this.frequency.equals("Daily")) {
            // A day is 86,400,000 ms. Weekly with intervalAmount 2 gives 1,209,600,000 ms, and
            // Every X hours with intervalAmount 6 gives 21,600,000 ms.
            intervalInMilliseconds = 1000 * 60 * 60 * 24;
        } else if (this.frequency.equals("Weekly")) {
            intervalInMilliseconds = 1000 * 60 * 60 * 24 * 7 * this.genericReminderInterval.intervalAmount;
        } else if (this.frequency.equals("Every X hours")) {
            intervalInMilliseconds = 1000 * 60 * 60 * this.genericReminderInterval.intervalAmount;
        } else if (this.frequency.equals("Every X days")) {
            intervalInMilliseconds = 1000 * 60 * 60 * 24 * this.genericReminderInterval.intervalAmount;
        } else if (this.frequency.equals("X times a week")) {
            intervalInMilliseconds = 1000 * 60 * 60 * 24 * 7;
        }

        // Whole intervals are added, so a past start time moves to its next future occurrence.
        long nowInMilliseconds = new Date().getTime();
        // With a zero interval, a past start time is kept as it is.
        if (calendar.getTimeInMillis() < nowInMilliseconds && intervalInMilliseconds > 0) {
            // Move a past start time forward by as many intervals as needed.
            long missedIntervals = (nowInMilliseconds - date.getTime()) / intervalInMilliseconds + 1;
            calendar.setTime(new Date((date.getTime() + missedIntervals * intervalInMilliseconds)));
            startTimeInMilliseconds = calendar.getTimeInMillis();
        }

        // A fresh random action makes each alarm's Intent distinct, so several alarms that share
        // the request code (int) id do not replace one another.
        String intentActionString = UUID.randomUUID().toString();

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(intentActionString);
        intent.putExtra(AlarmReceiverService.EXTRA_GENERIC_REMINDER_ID, this.id);
        intent.putExtra(AlarmReceiverService.EXTRA_INTERVAL, intervalInMilliseconds);
        intent.putExtra("EXTRA_CONTENT_ID", contentId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) this.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTimeInMilliseconds, pendingIntent);
        }

        // Saving this first lets the intent-action row below refer to a stored reminder.
        this.save();

        GenericReminderIntentAction genericReminderIntentAction = new GenericReminderIntentAction();
        genericReminderIntentAction.intentAction = intentActionString;
        genericReminderIntentAction.genericReminder = this;
        genericReminderIntentAction.save();
    }

    public void removeAlarms(Context context) {
        // Finds every action string that registerAlarm recorded for this reminder.
        List<GenericReminderIntentAction> genericReminderIntentActionList = GenericReminderIntentAction.findAll(GenericReminderIntentAction.class, C.eq("generic_reminder", id));

        for (GenericReminderIntentAction genericReminderIntentAction : genericReminderIntentActionList) {
            removeAlarm(context, genericReminderIntentAction);
        }

        // Rows are deleted only after all matching alarms are cancelled; an empty list cancels
        // nothing and deletes nothing.
        Model.execute(ModelQuery.delete()
                .from(GenericReminderIntentAction.class)
                .where(C.eq("generic_reminder", id))
                .getQuery());
    }

    protected void removeAlarm(Context context, GenericReminderIntentAction genericReminderIntentAction) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(genericReminderIntentAction.intentAction);

        // Rebuilds an Intent with the same component, action and request code as registerAlarm, so
        // the PendingIntent matches the scheduled one; extras take no part in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) this.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * toString gives the display text passed to the constructor.
     */
    public enum DrugType {
        Tablet("Tablet"),
        Capsule("Capsule"),
        inhaler("Inhaler"),
        Syrup("Syrup"),
        Injection("Injection"),
        Drop("Drop"),
        Ointment("Ointment"),
        Cream("Cream"),
        Inhaler("Inhaler"),
        Patch("Patch"),
        Suppository("Suppository"),
        Other("Other");
        private final String text;

        DrugType(String s) {
            text = s;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Requests JSON_PATH plus the brand's brandId, for example i/user_reminders/7, and hands the
     * parsed DoseInfo to the listener from the callback.
     */
    public static void getDrugInfoFromWebServiceSynchronously(
            final WeakReference<Context> context,
            Brand brand,
            final long contentid,
            final OnGetGenericReminderDrugInfoCompleteListener listener) {
        // Construct the full url for the request.
        MHLURLRequest request = new MHLURLRequest(context.get());
        request.setPath(JSON_PATH + brand.brandId);

        MHLHTTPRequestTask.MHLHTTPRequestTaskCallback callback = new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {

            @Override
            public void onCallback(String response) {
                // The listener is skipped when it is absent or when the Context has been collected
                // in the meantime.
                if (listener != null && context.get() != null) {
                    listener.onGetGenericReminderDrugInfoComplete(parseDoseInfoJson(context.get(), response, contentid));
                }
            }
        };

        // Execute the request asynchronously.
        MHLHTTPRequestTask httpRequestTask = new MHLHTTPRequestTask(context, callback);
        httpRequestTask.execute(request);
    }

    /**
     * Expects an object with a drugTypes string array and a doses object keyed by content id, each
     * key holding an array of dose objects. An empty string, a missing key or any other
     * JSONException gives an empty DoseInfo.
     */
    public static DoseInfo parseDoseInfoJson(final Context context, String jsonString, long contentId) {
        try {
            if (jsonString.length() == 0) return new DoseInfo();

            JSONObject doseInfoJsonObject = new JSONObject(jsonString);

            ArrayList<String> availableTypes = new ArrayList<String>();

            // Set the drug types.
            JSONArray drugTypesJsonArray = doseInfoJsonObject.getJSONArray("drugTypes");

            for (int i=0; i < drugTypesJsonArray.length(); i++) {
                String type = drugTypesJsonArray.getString(i);
                availableTypes.add(type);
            }

            // Set the dose image and amount.
            GenericReminderDoseList doseList = new GenericReminderDoseList();

            ArrayList<GenericReminderDose> dosePics = new ArrayList<GenericReminderDose>();

            JSONObject dosesJsonObject = doseInfoJsonObject.getJSONObject("doses");

            // For contentId 42 this reads doses["42"], and entries for other content ids are
            // ignored.
            JSONArray contentJSOnObject = dosesJsonObject.getJSONArray(String.valueOf(contentId));

            // With an empty array, setDosePics is never called, so the list's dosePics stays null.
            if ( contentJSOnObject.length() > 0 ) {

                for ( int i = 0; i < contentJSOnObject.length(); i ++) {
                    // parseJsonObject downloads each dose photo on the calling thread before it
                    // returns.
                    dosePics.add(GenericReminderDose.parseJsonObject(context, contentJSOnObject.getJSONObject(i)));
                }

                doseList.setDosePics(dosePics);
            }

            DoseInfo doseInfo = new DoseInfo(availableTypes, doseList);

            return doseInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new DoseInfo();
    }

}
