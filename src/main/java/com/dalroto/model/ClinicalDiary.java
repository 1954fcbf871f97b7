/*
 * Stores a clinical diary that links a brand to parsed form data, the raw JSON it came from and
 * its reminder settings, and schedules the diary's daily or weekly alarm. getFromWebService
 * fetches JSON from the brand's clinical data URL and passes it to parseJson. parseJson deletes
 * stored diaries whose isUsedForDiary is false. It then either creates a new record, copying
 * notification settings from the newest kept diary, or replaces the form data of the brand's
 * newest diary while moving draft form descriptions over to it. The static useForDiary flag
 * chooses between these paths, and every normal or caught-exception exit of parseJson leaves it
 * false. registerAlarm cancels every DIARY reminder before it schedules one new one, keyed by the
 * new reminder's id.
 */
package com.dalroto.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.alvanor.database.BSModel;
import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.activities.ViewClinicalFormActivity;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.MalUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ClinicalDiary extends BSModel<ClinicalDiary> {

    public boolean markForDeletion = false;

    @PrimaryKey(autoIncrement = true)
    public long id;
    /**
     * Mapped through the diary field of ClinicalDiaryEntry; delete removes each entry before
     * removing this row.
     */
    @OneToMany(onField = "diary", toType = ClinicalDiaryEntry.class)
    public EntityList<ClinicalDiary, ClinicalDiaryEntry> entries = new EntityList<ClinicalDiary, ClinicalDiaryEntry>(ClinicalDiary.class, ClinicalDiaryEntry.class, this);
    @OneToMany(onField = "diary", toType = DiaryType.class)
    public EntityList<ClinicalDiary, DiaryType> types = new EntityList<ClinicalDiary, DiaryType>(ClinicalDiary.class, DiaryType.class, this);
    public Date created;
    /**
     * Records with false are deleted at the start of every parseJson call, and only records with
     * true are considered when picking the diary whose notification settings are carried over.
     */
    public boolean isUsedForDiary;
    public boolean notificationsEnabled;
    /**
     * registerAlarm reads only the hour and minute from this value; when it is null, no alarm is
     * scheduled.
     */
    public Date timeOfDayToNotify;
    /**
     * Compared with NotificationType values: Weekly (1) schedules the alarm a week ahead with a
     * seven-day interval, and any other value is scheduled daily.
     */
    public int notificationType;
    public Brand brand;
    public FormData formData;
    public String jsonString;

    /**
     * Process-wide switch read by parseJson: true keeps the result as the brand's diary (created
     * or updated), false builds a record that the next parseJson call deletes. parseJson resets it
     * to false, so it must be set again before each fetch whose diary should be kept.
     */
    public static boolean useForDiary = false;

    /**
     * onFailure is empty, so the listener is not called when the request fails; on success it may
     * receive null if parseJson caught an exception.
     */
    public static void getFromWebService(Context context, final Brand brand, final onGetClinicalDiaryCompleteListener listener) {
        new GenericWebRequestUtil(brand.clinical_data_url, context, new GenericWebRequestUtil.WebServiceListener() {
            @Override
            public void onSuccess(JSONObject response) {
                listener.onGetClinicalDiary(parseJson(response, brand));
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    /**
     * Creates a new ClinicalDiary object from a json data.  If the latest existing clinical diary can be updated, it will be updated and returned.
     */
    public static ClinicalDiary parseJson(JSONObject jsonObject, Brand brand) {

        // Any exception in the body is logged and ends in a null return.
        try {
            long maxId = 0;
            ClinicalDiary newestDiary = null;


            // Finds the kept diary with the highest id; ids auto-increment, so this is the most
            // recently inserted one. Example: ids 3 (kept), 4 (kept) and 5 (not kept) give 4.
            for (ClinicalDiary cd : ClinicalDiary.findAll(ClinicalDiary.class)) {
                if (cd.id > maxId && cd.isUsedForDiary) {
                    maxId = cd.id;
                    newestDiary = cd;
                }
            }

            Date tod = null;
            boolean isN = false;

            if (newestDiary != null) {
                isN = newestDiary.notificationsEnabled;
                tod = newestDiary.timeOfDayToNotify;
            }

            // Uses the overridden delete, so each removed diary also takes its entries, types and
            // form data with it.
            for (ClinicalDiary cd : ClinicalDiary.findAll(ClinicalDiary.class)) {
                if (!cd.isUsedForDiary)
                    cd.delete();
            }

            if (!ClinicalDiary.useForDiary) {
                Log.e("dsf", "no diary");

                ClinicalDiary cd = new ClinicalDiary();
                cd.isUsedForDiary = false;
                cd.created = new Date();
                // Without an earlier time, notifications are enabled but the time stays null, so
                // registerAlarm returns without scheduling until a time is set.
                if (tod == null) {
                    cd.notificationsEnabled = true;
                    Calendar cal = Calendar.getInstance();
                    int day = cal.get(Calendar.DAY_OF_YEAR);
                    cal.set(Calendar.DAY_OF_YEAR, day + 1);
                    cd.timeOfDayToNotify = null;
                } else {
                    cd.notificationsEnabled = isN;
                    cd.timeOfDayToNotify = tod;
                }

                cd.brand = brand;
                FormData forms = FormData.parseJson(jsonObject, brand.brandId);
                cd.formData = forms;
                cd.jsonString = jsonObject.toString();
                // The form data is saved before the diary row that references it.
                cd.formData.save();
                cd.save();

                return cd;
            }

            Log.e("dsf", "diary");

            // When the brand already has a diary, it is updated in place instead of a new row
            // being added.
            ClinicalDiary newCd = brand.getNewestClinicalDiary();

            //make a brand new diary.
            if (newCd == null) {
                Log.e("dsf", "diary new");
                ClinicalDiary cd = new ClinicalDiary();
                cd.isUsedForDiary = true;
                cd.created = new Date();
                if (tod == null) {
                    cd.notificationsEnabled = true;
                    Calendar cal = Calendar.getInstance();
                    int day = cal.get(Calendar.DAY_OF_YEAR);
                    cal.set(Calendar.DAY_OF_YEAR, day + 1);
                    cd.timeOfDayToNotify = null;
                } else {
                    cd.notificationsEnabled = isN;
                    cd.timeOfDayToNotify = tod;
                }

                cd.brand = brand;
                FormData forms = FormData.parseJson(jsonObject, brand.brandId);
                cd.formData = forms;
                cd.jsonString = jsonObject.toString();
                cd.formData.save();
                cd.save();

                ClinicalDiary.useForDiary = false;

                return cd;
            }

            Log.e("dsf", "diary update");

            // Collects drafts from the whole FormDescription table before the old form data is
            // deleted, so they can be attached to the newly parsed FormData.
            List<FormDescription> drafts = new ArrayList<>();

            for (FormDescription fd : FormDescription.findAll(FormDescription.class)) {
                if (fd.isDraft)
                    drafts.add(fd);
            }

            newCd.formData.delete();
            FormData forms = FormData.parseJson(jsonObject, brand.brandId);

            newCd.formData = forms;

            //have to bring the drafts over
            newCd.formData.save();

            // Each draft is pointed at the new FormData and saved individually.
            for (FormDescription f : drafts) {
                f.dataParent = newCd.formData;
                f.save();
                newCd.formData.save();
            }

            newCd.jsonString = jsonObject.toString();

            newCd.formData.save();
            newCd.save();

            ClinicalDiary.useForDiary = false;

            return newCd;

        } catch (Exception e) {
            ClinicalDiary.useForDiary = false;
            Log.e("diaryer", e.toString());

        }
        ClinicalDiary.useForDiary = false;

        return null;
    }

    /**
     * Deletes children first (entries, types, then form data if present), then the diary row
     * itself.
     */
    @Override
    public void delete() {
        for (ClinicalDiaryEntry entry : entries) {
            entry.delete();
        }

        for (DiaryType type : types) {
            type.delete();
        }

        if (formData != null) {
            formData.delete();
        }

        super.delete();
    }

    public interface onGetClinicalDiaryCompleteListener {
        void onGetClinicalDiary(ClinicalDiary clinicalDiary);
    }

    /**
     * Clears every stored DIARY reminder and its alarm first, then returns early if notifications
     * are off or no time is set. Otherwise it saves a new ClinicalReminder whose name holds the
     * form JSON and whose id serves both as the PendingIntent request code and as the alarm id
     * extra.
     */
    public void registerAlarm(Context context, long formId, String formDataJson) {

        removeClinicalReminders(context);

        if (!notificationsEnabled)
            return;

        if (timeOfDayToNotify == null)
            return;

        Intent intent = getAlarmIntent(context);
        intent.putExtra(AlarmReceiverService.EXTRA_CLINICAL_DIARY_ID, id);
        intent.putExtra(AlarmReceiverService.EXTRA_DIARY_ID, 0L);
        intent.putExtra(AlarmReceiverService.EXTRA_BRAND_ID, brand.id);
        intent.putExtra(ViewClinicalFormActivity.EXTRA_FORM_ID, formId);
        intent.putExtra(ViewClinicalFormActivity.EXTRA_CLINICAL_REMINDER_TEXT, formDataJson);

        ClinicalReminder reminder = new ClinicalReminder();
        reminder.type = ClinicalReminder.ReminderType.DIARY;
        reminder.name = formDataJson;
        reminder.save();
        intent.putExtra(MalUtil.EXTRA_ALARM_ID, reminder.id);

        // One day in milliseconds; this becomes the repeat interval on the setRepeating path.
        long diff = 86400000;
        Calendar cal = Calendar.getInstance();
        Calendar calG = Calendar.getInstance();
        calG.setTime(timeOfDayToNotify);

        // Today's date at the stored hour and minute. Example: stored 08:30 and now 10:00 gives
        // 08:30 today, which is already past and is moved to 08:30 tomorrow below.
        cal.set(Calendar.HOUR_OF_DAY, calG.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, calG.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (notificationType == NotificationType.Weekly.getValue()) {
            // 168 hours is seven days, and the interval becomes 604,800,000 ms.
            cal.add(Calendar.HOUR, 168);
            diff = 86400000 * 7;
            intent.putExtra(AlarmReceiverService.EXTRA_IS_WEEKLY, true);
        }

        // Checked after the weekly shift, so in practice only a daily time that has already passed
        // today is moved one day ahead.
        if (cal.getTimeInMillis() < new Date().getTime()) {
            cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
        }

        // FLAG_UPDATE_CURRENT replaces the extras if a matching PendingIntent already exists for
        // this request code.
        PendingIntent p = PendingIntent.getBroadcast(context, (int) reminder.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Below API 19 the alarm repeats every diff milliseconds; from API 19 on, a single exact
        // alarm is set with no repeat interval.
        if (Build.VERSION.SDK_INT < 19)
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), diff, p);
        else
            registerNewAlarm(am, cal.getTimeInMillis(), p);

    }

    /**
     * Acts only above API 18, which matches the branch in registerAlarm that calls it.
     */
    private void registerNewAlarm(AlarmManager am, long time, PendingIntent p) {
        Calendar cal = Calendar.getInstance();

        if (Build.VERSION.SDK_INT > 18) {
            cal.setTimeInMillis(time);
            String date = cal.get(Calendar.MONTH) + " " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
            am.setExact(AlarmManager.RTC_WAKEUP, time, p);
        }
    }

    /**
     * Scans every stored ClinicalReminder, but cancels and deletes only those of type DIARY,
     * leaving other types untouched.
     */
    public void removeClinicalReminders(Context context) {
        for (ClinicalReminder clinicalReminder : ClinicalReminder.findAll(ClinicalReminder.class)) {
            if (clinicalReminder.type == ClinicalReminder.ReminderType.DIARY) {
                removeAlarmLocal(context, clinicalReminder.id);
                clinicalReminder.delete();
            }
        }
    }

    /**
     * Uses the diary id as the request code, so it matches only a PendingIntent created with that
     * code, not the reminder-id codes that registerAlarm uses.
     */
    protected void removeAlarm(Context context) {

        Intent intent = getAlarmIntent(context);
        PendingIntent p = PendingIntent.getBroadcast(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(p);
    }

    /**
     * Android matches PendingIntents by action, data, component and request code, not by extras,
     * so passing the reminder id here finds the alarm that registerAlarm created.
     */
    protected void removeAlarmLocal(Context context, long reminderIdn) {

        Intent intent = getAlarmIntent(context);
        PendingIntent p = PendingIntent.getBroadcast(context, (int) reminderIdn, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(p);
    }

    /**
     * The data URI is the same for every diary, so a refreshed diary (with a new id) still
     * cancels the reminders an earlier one scheduled; their request codes tell them apart.
     */
    private Intent getAlarmIntent(Context context) {
        String uri = "http://app.example/i/diaries";
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("clinical_diary");
        intent.setData(Uri.parse(uri));
        intent.putExtra(AlarmReceiverService.EXTRA_DIARY_ID, id);
        return intent;
    }

    /**
     * Maps the stored notificationType int and its display name to constants; getByValue and
     * getByName return null for unknown keys.
     */
    public enum NotificationType {
        Daily(0, "Daily"),
        Weekly(1, "Weekly");

        private static Map<Integer, NotificationType> values = new HashMap<>();
        private static Map<String, NotificationType> names = new HashMap<>();

        static {
            for (NotificationType type : NotificationType.values()) {
                values.put(type.getValue(), type);
                names.put(type.getName(), type);
            }
        }

        private final int value;
        private final String name;

        private NotificationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Names in declaration order: ["Daily", "Weekly"].
         */
        public static List<String> toList() {
            List<String> result = new ArrayList<String>();
            for (NotificationType type : NotificationType.values()) {
                result.add(type.getName());
            }
            return result;
        }

        public static NotificationType getByValue(int value) {
            return values.get(value);
        }

        public static NotificationType getByName(String name) {
            return names.get(name);
        }
    }
}
