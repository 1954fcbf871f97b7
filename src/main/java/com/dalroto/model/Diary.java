/*
 * Stores a brand's diary together with its diary types, their labels and its entries, and
 * schedules the diary's reminder alarm. A network request fetches the diary definition for a
 * brand. The callback passes the response to parseJson, which creates or updates the diary,
 * rebuilds type labels and deletes types the server no longer lists. registerAlarm turns
 * notificationsEnabled, notificationType and timeOfDayToNotify into the next alarm time, and
 * removeAlarm cancels it using the same intent. Deletion has to go through delete(Context), which
 * removes child rows first.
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
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.interfaces.OnGetDiaryCompleteListener;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.C;
import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Represents a series of Diary Types that will be recorded for a client and displayed on the appropriate track
 *
 */
@Entity
public class Diary extends BSModel<Diary> implements Serializable {
    public static String JSON_PATH = "i/diaries/";

    /**
     * Reminder frequency, stored in notificationType as its int value (0 or 1). The lookup maps
     * are filled once in the static block, and getByValue or getByName return null for an unknown
     * key.
     */
    public enum NotificationType {
        Daily(0, "Daily"),
        Weekly(1, "Weekly");

        private final int value;
        private final String name;

        private static Map<Integer, NotificationType> values = new HashMap<>();
        private static Map<String, NotificationType> names = new HashMap<>();

        static {
            for (NotificationType s : NotificationType.values()) {
                values.put(s.getValue(), s);
                names.put(s.getName(), s);
            }
        }

        NotificationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        public static List<String> toList() {
            List<String> result = new ArrayList<>();

            for (NotificationType s : NotificationType.values()) {
                result.add(s.getName());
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

    @PrimaryKey(autoIncrement = true)
    public long id;

    @OneToMany(onField = "diary", toType = DiaryEntry.class)
    public EntityList<Diary, DiaryEntry> entries;

    @OneToMany(onField = "diary", toType = DiaryType.class)
    public EntityList<Diary, DiaryType> types;

    public Brand brand;
    public Date created;
    public boolean notificationsEnabled;
    public int notificationType;
    public Date timeOfDayToNotify;

    //region Table Methods
    public Diary() {
        this.entries = new EntityList<>(Diary.class, DiaryEntry.class, this);
        this.types = new EntityList<>(Diary.class, DiaryType.class, this);
    }

    @Override
    public void delete() {
        // The no-argument delete is blocked so that a diary is never removed while its entries and
        // types remain.
        throw new RuntimeException("Use Diary.delete(context) instead.");
    }

    public void delete(Context context) {
        // Entries and types are deleted before the diary row itself.
        for (DiaryEntry e : this.entries) {
            e.delete();
        }

        for (DiaryType t : this.types) {
            t.delete();
        }

        super.delete();
    }
    //endregion

    //region Static Mothods
    public static void getFromWebServiceSynchronously(final WeakReference<Context> context,
                                                      final Brand brand,
                                                      final OnGetDiaryCompleteListener listener) {

        // The request path is JSON_PATH followed by the brand's brandId.
        String path = Diary.JSON_PATH + brand.brandId;

        MHLURLRequest request = new MHLURLRequest(context.get());
        request.setPath(path);

        MHLHTTPRequestTask task = new MHLHTTPRequestTask(context, new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {

            @Override
            public void onCallback(String result) {
                // The response is parsed and stored only when a listener was given and the context
                // is still alive; otherwise nothing is written.
                if (listener != null && context.get() != null) {
                    Diary diary = parseJson(context.get(), result, brand);
                    listener.onGetDiaryComplete(diary);
                }
            }
        });

        task.execute(request);
    }

    /**
     * Returns the brand's synced diary, or null on malformed JSON. Database changes made before
     * the failing key stay in place.
     */
    public static Diary parseJson(Context context, String json, Brand brand) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("diaries");
            Diary diary = brand.getDiary();

            // create diary
            if (diary == null) {
                // A new diary starts with reminders on at 12:00 the next day; for example, on day
                // of year 100 the first reminder is day 101 at 12:00.
                diary = new Diary();
                diary.brand = brand;
                diary.created = new Date();
                diary.notificationsEnabled = true;

                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, 12); // default reminder to 12PM
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.DAY_OF_YEAR, time.get(Calendar.DAY_OF_YEAR) + 1); // make it one days time at 12pm
                diary.timeOfDayToNotify = time.getTime();
                diary.save();
            } else {
                // delete existing type labels so they are not duplicated after sync
                for (DiaryType t : diary.types) {
                    // Labels of all existing types are cleared up front, so types that the loop
                    // later keeps or deletes carry no stale labels.
                    DiaryTypeLabel.delete(DiaryTypeLabel.class, C.eq("type", t.id));
                }
            }

            // collect diary type ids so we can remove old ones
            List<Long> diaryTypeIds = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonDiaryType = (JSONObject) array.get(i);

                long diaryTypeId = jsonDiaryType.getLong("id");

                diaryTypeIds.add(diaryTypeId);

                // Types are matched on the diary and the server id, so a re-sync updates the same
                // rows instead of adding duplicates.
                DiaryType diaryType = find(DiaryType.class, C.and(C.eq("diary", diary.id), C.eq("diary_type_id", diaryTypeId)));

                boolean newDiaryType = true;

                // create diary type
                if (diaryType != null) {
                    newDiaryType = false;
                } else {
                    diaryType = new DiaryType();
                    diaryType.diary = diary;
                    diaryType.diaryTypeId = diaryTypeId;
                }

                diaryType.name = jsonDiaryType.getString("type");
                diaryType.summary = jsonDiaryType.getString("description");
                diaryType.sortNumber = jsonDiaryType.getInt("sort_number");
                diaryType.title = jsonDiaryType.getString("title");
                diaryType.chartTitle = jsonDiaryType.getString("chart_title");

                String maxPickerValue = jsonDiaryType.getString("max_picker_value");

                // The value "null" leaves maxPickerValue unchanged rather than failing integer
                // parsing.
                if (maxPickerValue != null && !maxPickerValue.equals("null")) {
                    diaryType.maxPickerValue = Integer.parseInt(maxPickerValue);
                }

                diaryType.save();

                // Only new types are added to the relation list, so existing ones are not listed
                // twice.
                if (newDiaryType) {
                    diary.types.add(diaryType);
                }

                // parse diary type labels
                DiaryTypeLabel.delete(DiaryTypeLabel.class, C.eq("type", diaryType.id));

                JSONArray labels = jsonDiaryType.getJSONArray("labels");

                for (int j = 0; j < labels.length(); j++) {
                    JSONObject jsonDiaryTypeLabel= (JSONObject) labels.get(j);

                    DiaryTypeLabel label = new DiaryTypeLabel();
                    label.type = diaryType;
                    label.name = jsonDiaryTypeLabel.getString("name");
                    label.sortNumber = jsonDiaryTypeLabel.getInt("seq");

                    label.save();

                    diaryType.labels.add(label);
                }
            }

            // Removes types the server no longer returns; for example, stored ids 1, 2 and 3 with
            // JSON ids 1 and 3 delete type 2.
            for (DiaryType t : findAll(DiaryType.class, C.eq("diary", diary.id))) {
                if (!diaryTypeIds.contains(t.diaryTypeId)) {
                    t.delete();
                }
            }

            return diary;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Scans every stored diary in turn and returns the first with a matching id, or null if there
     * is none.
     */
    public static Diary findById(long diaryId) {
        Diary result = null;

        for (Diary d : findAll(Diary.class)) {
            if (d != null) {
                if (d.id == diaryId) {
                    result = d;
                    break;
                }
            }
        }

        return result;
    }
    //endregion

    //region Methods
    public void registerAlarm(Context context) {
        // Cancelling first means that a disabled diary or a missing time clears any alarm that was
        // already set.
        removeAlarm(context);

        if (!this.notificationsEnabled || this.timeOfDayToNotify == null) {
            return;
        }

        Calendar time = Calendar.getInstance();
        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.setTime(this.timeOfDayToNotify);

        // Uses today's date with the stored hour and minute, and zeroes seconds and milliseconds
        // so the alarm falls exactly on the minute.
        time.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
        time.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        Intent intent = getAlarmIntent(context);

        if (this.notificationType == Diary.NotificationType.Weekly.getValue()) {
            // A weekly reminder starts 168 hours (7 days) after today's slot, which is never in
            // the past; the extra tells the receiver it is weekly.
            time.add(Calendar.HOUR, 168);
            intent.putExtra(AlarmReceiverService.EXTRA_IS_WEEKLY, true);
        }

        // if alarm is in past time, set it one day from now
        // unless the time is in the future, then do nothing
        if (time.getTimeInMillis() < new Date().getTime()) {
            time.set(Calendar.DAY_OF_YEAR, time.get(Calendar.DAY_OF_YEAR) + 1);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)this.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT < 19) {
            // Below API 19 the alarm repeats every day or every 7 days; from 19 on,
            // registerNewAlarm sets a one-shot exact alarm.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), this.notificationType == Diary.NotificationType.Weekly.getValue() ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY, pendingIntent); // set repeating
        } else {
            registerNewAlarm(alarmManager, time.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * The SDK check repeats the caller's branch, so setExact is only reached on API 19 and above.
     * The logged month comes from Calendar.MONTH and is zero-based.
     */
    private void registerNewAlarm(AlarmManager alarmManager, long time, PendingIntent pendingIntent) {
        Calendar calendar = Calendar.getInstance();

        if (Build.VERSION.SDK_INT > 18) {
            calendar.setTimeInMillis(time);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            String date = month + " " + day + " " + hour + ":" + minute;

            Log.v("new reminder", "reminder set for: " + date);

            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * The cancel only matches because the action, data URI, target class and request code are the
     * same as in registerAlarm; extras are ignored when PendingIntents are compared.
     */
    protected void removeAlarm(Context context) {
        Intent intent = getAlarmIntent(context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)this.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The data URI embeds the diary id, which keeps each diary's alarm distinct from the others
     * and from content alarms that use the same AlarmReceiver and numeric request codes.
     */
    private Intent getAlarmIntent(Context context) {
        String uri = String.format(Locale.US, "http://app.healthapp.example/i/diaries/%d", this.id);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("diary");
        intent.setData(Uri.parse(uri));
        intent.putExtra(AlarmReceiverService.EXTRA_DIARY_ID, this.id);
        return intent;
    }
    //endregion
}
