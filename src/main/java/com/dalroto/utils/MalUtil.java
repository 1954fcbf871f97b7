/*
 * Works out which study forms are open now, which reminders come next, and when reminder alarms
 * should fire, all measured from one study start date. That date is held in study_startdate in
 * milliseconds and set by setInitDate, either from the brand's preferences or later by an
 * asynchronous web request, so it reads 0 until one of those has run. getDiaryCurrentForm,
 * getAvailableForms and getUpcomingConditions are pure reads that compare a caller's timestamp
 * with windows built from the availability conditions' second offsets, scaled by 1000.
 * setMSDiaryReminders and setFormReminders rebuild alarms: they cancel and delete stored
 * ClinicalReminder records, make web requests, save new records under the brand's
 * ClinicalReminderSet and schedule AlarmReceiver broadcasts through
 * scheduleLocalNotificationForForm. They then call onRemindersSet.
 */
package com.dalroto.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.activities.ClinicalViewDiaryActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.fragments.DiaryStatusFragment;
import com.dalroto.model.AvailabilityCondition;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalReminder;
import com.dalroto.model.ClinicalReminderSet;
import com.dalroto.model.CompletedFormsData;
import com.dalroto.model.FormData;
import com.dalroto.model.FormDescription;
import com.dalroto.model.jsonUtil.clinical.CompletedForm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one brand, whose name picks the SharedPreferences file that
 * setInitDate and the reminder methods read credentials and the start date from.
 */
public class MalUtil {

    /**
     * Study start in epoch milliseconds. It is 0 until setInitDate loads it, and it stays 0 after
     * setInitDate returns when the value must come from the asynchronous request. At 0, every
     * window is measured from the epoch.
     */
    private long study_startdate = 0;
    /**
     * Used for preferences and web requests; the reminder methods take their own context argument,
     * which is the one used for alarms.
     */
    Context ctx;
    Brand brand;

    public static final String TAG = "MalUtil";

    /**
     * Extra keys that scheduleLocalNotificationForForm puts on the alarm intent for AlarmReceiver
     * to read.
     */
    public static String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
    public static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    public static String EXTRA_FORM_NAME_WEBFORM = "EXTRA_FORM_NAME_WEBFORM";
    public static String EXTRA_MESSAGE_WEBFORM = "EXTRA_MESSAGE_WEBFORM";
    public static String EXTRA_WEBFORM_URL = "EXTRA_WEBFORM_URL";
    public static String EXTRA_FORM_ID = "EXTRA_FORM_ID";

    // Told when a rebuild of the reminders (setMSDiaryReminders, setFormReminders) has ended.
    public DiaryStatusFragment.OnSetRemindersListener onRemindersSet;


    public MalUtil(Context ctx, Brand brand) {
        this.ctx = ctx;
        this.brand = brand;
    }

    /**
     * Returns the first form that has fields and a condition satisfied by a completed form whose
     * window holds timestamp. The scan goes over forms in order, then conditions, then
     * completions. Completions only count when their id matches the condition's form_id. If no
     * condition matches, the result is the fallback: the last form seen with a condition named
     * "null", or an empty FormDescription. The result is never null.
     */
    public FormDescription getDiaryCurrentForm(FormData formData, ArrayList<CompletedForm> completedForms, long timestamp){

        // Fallback result, replaced at each condition whose formName is "null", so the last such
        // form in scan order wins unless a match returns first.
        FormDescription currentForm = new FormDescription();

        for (FormDescription form:formData.getFormDescriptions()){
            if (form.getFields().size() > 0){

                for (AvailabilityCondition con:form.getAvailabilityConditions()){
                    // The literal string "null" marks a condition with no form name, and such a
                    // form becomes the fallback. The same condition is still checked against
                    // completions below.
                    if (con.formName.equals("null")){
                        currentForm = form;
                    }
                    if (completedForms.size() > 0) {

                        // Counts matching completions from zero in list order, so the first match
                        // gives 0. Example: formNumber "1" is met only by the second completion of
                        // the dependency form.
                        int i = -1;
                        for (CompletedForm c : completedForms) {
                            if (con.getForm_id().equals(String.valueOf(c.id))) {


                                i++;

                                // created and secondsAfter are in seconds, so both are scaled to
                                // milliseconds. Example: created 1000 with secondsAfter 3600 makes
                                // the form available at 4600000.
                                long avaltime = c.created * 1000 + (con.getSecondsAfter() * 1000);
                                // 0 stands for no expiry. An expirationTime of "null" leaves it 0,
                                // so the window never closes.
                                long exppiretime = 0;

                                if (!con.getExpirationTime().equals("null"))
                                    exppiretime = avaltime + (Long.valueOf(con.getExpirationTime()) * 1000);

                                // Both bounds are strict. Example: avaltime 4600000 and
                                // expirationTime 600 give exppiretime 5200000. A timestamp of
                                // 5000000 returns this form, while 5200000 or 4600000 does not.
                                if ((con.getFormNumber().equals("null") || Integer.valueOf(con.getFormNumber()) == i) && avaltime < timestamp && (exppiretime == 0 || timestamp < exppiretime)) {

                                    return form;
                                }
                            }
                        }

                    }
                }
            }
        }

        return currentForm;
    }

    /**
     * Lists the forms without fields whose window holds timestamp, as new FormDescriptions
     * carrying only name, URL and label, sorted by name. Each condition's window runs from
     * study_startdate plus secondsAfter to that plus expirationTime, so both must be numeric here.
     * Long.valueOf throws NumberFormatException on "null". With completions present, only
     * conditions named "null" count, and a form completed inside its window is left out. With
     * none, every open window adds an entry. Infinite forms pass the window test whatever the
     * time.
     */
    public List<FormDescription> getAvailableForms(List<FormDescription> formDescriptions, List<com.dalroto.model.CompletedForm> completedForms, long timestamp){
        List<FormDescription> list = new ArrayList<>();

        for (FormDescription description : formDescriptions) {
            if (description.getFields().size() == 0) {
                for (AvailabilityCondition availCon : description.getAvailabilityConditions()) {
                    // Example: a start of 1000000 ms, secondsAfter 60 and expirationTime 120 give
                    // the open interval from 1060000 to 1180000 ms.
                    long avaltime = study_startdate + (availCon.getSecondsAfter() * 1000);
                    long exppiretime = avaltime + (Long.valueOf(availCon.getExpirationTime()) * 1000);

                    if (completedForms.size() > 0) {

                        //show availablw forms
                        if (availCon.formName.equals("null") && ((timestamp > avaltime && timestamp < exppiretime) || description.infinite)) {

                            boolean flag = true;

                            if(description.infinite){
                                // The cycle length is the first condition's expirationTime in
                                // milliseconds. Example: a start of 0, a cycle of 86400 s and a
                                // timestamp of 200000000 give numCycle 2, so the window runs from
                                // 172800000 to 259200000.
                                long cycleTime = Long.valueOf(description.getAvailabilityConditions().get(0).expirationTime)*1000;
                                int numCycle = getCyclesForInfinite(timestamp, cycleTime);

                                avaltime = study_startdate+(numCycle*cycleTime);
                                exppiretime = study_startdate + (cycleTime*(numCycle+1));

                                //check form
                                for (com.dalroto.model.CompletedForm form:completedForms){
                                    // One matching completion is enough to clear the flag. Later
                                    // completions never set it back.
                                    if (form.getForm_id().equals(description.form_id) && form.getCompletion_time()*1000 > avaltime && form.getCompletion_time() < exppiretime)
                                        flag = false;
                                }


                            }else{
                                for (com.dalroto.model.CompletedForm form : completedForms) {
                                    // A completion hides the form only if its form_id matches and
                                    // its time, scaled to milliseconds, lies strictly inside this
                                    // condition's window.
                                    if (form.getCompletion_time() * 1000 > avaltime && form.getCompletion_time() * 1000 < exppiretime && form.getForm_id().equals(description.form_id)) {
                                        //This list has completed forms so shouldnt re add to list of availables so set flag to false
                                        flag = false;
                                    }
                                }
                            }
                            if (flag) {
                                // The copy holds only name, URL and label. Fields and conditions
                                // of the source description are not carried over.
                                FormDescription f = new FormDescription();
                                f.setFormName(description.getFormName());
                                f.setFormUrl(description.getFormUrl());
                                // Infinite forms are labelled with the start of their current
                                // cycle, and other forms with the condition's sub_label.
                                f.label = description.infinite? getMSDiaryAvalDate(description,timestamp):availCon.getSub_label();
                                list.add(f);
                            }

                        }
                    } else {

                        // No formName filter applies here, so a form gets one entry for each of
                        // its conditions that passes. An infinite form therefore adds as many
                        // entries as it has conditions.
                        if ((timestamp > avaltime && timestamp < exppiretime) || description.infinite) {
                            FormDescription f = new FormDescription();
                            f.setFormName(description.getFormName());
                            f.setFormUrl(description.getFormUrl());
                            f.label = description.infinite? getMSDiaryAvalDate(description,timestamp):availCon.getSub_label();
                            list.add(f);
                        }

                    }

                }

            }
        }

        // Collections.sort is stable, so forms with equal names keep their insertion order.
        // compareTo is case-sensitive, and a null name throws NullPointerException.
        Collections.sort(list, new Comparator<FormDescription>() {
            @Override
            public int compare(FormDescription f1, FormDescription f2) {
                return f1.getFormName().compareTo(f2.getFormName());
            }
        });

        return list;
    }

    /**
     * Formats the start of the current cycle as month name, day, year and hour:minute, in the
     * default locale and time zone. The minute is not zero-padded, so 09:05 prints as "9:5".
     * expirationTime of the first condition must be numeric and nonzero.
     */
    private String getMSDiaryAvalDate(FormDescription description, long timestamp) {

        long cycletime = Long.valueOf(description.getAvailabilityConditions().get(0).expirationTime)*1000;
        int numCycle = getCyclesForInfinite(timestamp, cycletime);
        long availtime = study_startdate+(cycletime*numCycle);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(availtime);

        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())+" "+
                cal.get(Calendar.DAY_OF_MONTH)+" "+
                cal.get(Calendar.YEAR)+" "+
                cal.get(Calendar.HOUR_OF_DAY)+":"+
                cal.get(Calendar.MINUTE);
    }

    /**
     * Counts whole cycles elapsed since study_startdate. Integer division truncates toward zero,
     * so a timestamp up to one cycle before the start still gives 0. Example: a difference of
     * 250000 and a cycle of 100000 give 2. A cycleTime of 0 throws ArithmeticException.
     */
    private int getCyclesForInfinite(long timestamp, long cycleTime) {

        long difference = timestamp-study_startdate;
        int numCycles = (int) (difference/cycleTime);

        return numCycles;
    }

    public long getStudy_startdate() {
        return study_startdate;
    }

    //Loads the study start date from preferences, or requests it from the web service if not stored yet
    public void setInitDate() {

        final SharedPreferences prefs = ctx.getSharedPreferences(brand.name, Context.MODE_PRIVATE);

        // True when the keyword contains either substring. It selects the clinical credentials and
        // startDateRequest; otherwise the MSDIARY credentials and startMSDiaryDateRequest are
        // used.
        boolean agpat = brand.keyword.contains("AGPAT") || brand.keyword.contains("MALDEV");

        // "nothing" is the default used to tell that no start date has been stored yet.
        if (prefs.getString(UserStatusActivity.INITIALIZATION_DATE, "nothing").equals("nothing")) {

            if (agpat) {
                String username = prefs.getString("CLINICAL_USERNAME_KEY", "");
                String password = prefs.getString("CLINICAL_PASSWORD_KEY", "");

                GenericWebRequestUtil.startDateRequest(ctx, username, password, -1, new GenericWebRequestUtil.WebServiceListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            study_startdate = response.getLong("startDate");
                            study_startdate *= 1000;
                            // The stored value is already in milliseconds, which is why the read
                            // at the end of this method does not scale it again. apply() writes
                            // asynchronously.
                            prefs.edit().putString(UserStatusActivity.INITIALIZATION_DATE, String.valueOf(study_startdate)).apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.v(TAG, "Initdate json parse error: " + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(String errorString) {
                        Log.v(TAG, "startdate request error: " + errorString);
                    }
                });
            } else {

                String username = prefs.getString("MSDIARY_USERNAME", "");
                String password = prefs.getString("MSDIARY_PASSWORD", "");

                GenericWebRequestUtil.startMSDiaryDateRequest(ctx, username, password, -1, new GenericWebRequestUtil.WebServiceListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            study_startdate = response.getLong("startDate");
                            study_startdate *= 1000;
                            prefs.edit().putString(UserStatusActivity.INITIALIZATION_DATE, String.valueOf(study_startdate)).apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.v(TAG, "Initdate json parse error: " + e.toString());
                        }
                    }

                    @Override
                    public void onFailure(String errorString) {
                        Log.v(TAG, "startdate request error: " + errorString);
                    }
                });
            }

        } else {
            // Parses the stored milliseconds. A stored string that is not a number throws
            // NumberFormatException.
            study_startdate = Long.valueOf(prefs.getString(UserStatusActivity.INITIALIZATION_DATE, "nothing"));
        }
    }

    /**
     * Builds unsaved ClinicalReminder entries that describe the current or next window of each
     * condition on forms without fields. There are three cases: completions present with a
     * condition named "null", measured from study start; completions present with a dependent
     * condition, measured from each completion; and no completions at all. Each entry reports
     * either condition i or its successor i+1, with that condition's sub_label and dates.
     */
    public ArrayList<ClinicalReminder> getUpcomingConditions(List<FormDescription> formDescriptions, List<com.dalroto.model.CompletedForm> completedForms, long timestamp) {

        ArrayList<ClinicalReminder> list = new ArrayList<>();

            for (FormDescription con : formDescriptions) {
                if (con.getFields().size() == 0) {
                    for (int i = 0; i < con.getAvailabilityConditions().size(); i++) {

                        // expirationTime must parse as a long here for every condition.
                        long availtime = study_startdate + (con.getAvailabilityConditions().get(i).getSecondsAfter() * 1000);
                        long exppiretime = availtime + (Long.valueOf(con.getAvailabilityConditions().get(i).getExpirationTime()) * 1000);

                        if (completedForms.size() > 0) {

                            // start with no enrollment
                            if (con.getAvailabilityConditions().get(i).formName.equals("null")){
                                // Only conditions whose window has already opened are considered.
                                // Later ones add nothing.
                                if (timestamp > availtime) {

                                    /*check if enrollment not submitted*/
                                    boolean isCompempty = true;

                                    for (com.dalroto.model.CompletedForm c : completedForms) {
                                        if (availtime < (c.getCompletion_time() * 1000) && (c.getCompletion_time() * 1000) < exppiretime && c.getForm_id().equals(con.form_id)) {
                                            isCompempty = false;
                                        }
                                    }


                                    //Dates needed to meet conditions for within a reminder window and should it show upcomming reminder
                                    long availtime2 = 0;
                                    long exppiretime2 = 0;
                                    boolean withinWindow = false;
                                    boolean iscon2empty = false;
                                    // iscon2empty is set true exactly when condition i+1 exists.
                                    // Otherwise availtime2 and exppiretime2 stay 0.
                                    if (i < (con.getAvailabilityConditions().size() - 1)) {
                                        iscon2empty = true;

                                        availtime2 = study_startdate + (con.getAvailabilityConditions().get(i + 1).getSecondsAfter() * 1000);
                                        exppiretime2 = availtime2 + (Long.valueOf(con.getAvailabilityConditions().get(i + 1).getExpirationTime()) * 1000);

                                        // reminder window
                                        if (timestamp > exppiretime && timestamp < availtime2 && timestamp < exppiretime2) {
                                            withinWindow = true;
                                        }

                                        // After this step, isCompempty is false only when a
                                        // completion lay in window i and window i+1 has not
                                        // closed. Every other case sets it true.
                                        if (!isCompempty && timestamp < exppiretime2) {
                                            isCompempty = false;
                                        } else {
                                            isCompempty = true;
                                        }

                                    }


                                    // Condition i is reported when there is no completion and the
                                    // time is not between windows, when no successor exists, or
                                    // when window i+1 has opened. Without a successor, availtime2
                                    // is 0, so the last test also holds.
                                    if ((isCompempty && !withinWindow) || !iscon2empty || timestamp >= availtime2) {

                                        // Even on this branch, nothing is added once window i has
                                        // closed or a completion was found.
                                        if (timestamp < exppiretime && isCompempty) {
                                            ClinicalReminder cr = new ClinicalReminder();
                                            cr.formName = con.formName;
                                            cr.name = con.getAvailabilityConditions().get(i).getSub_label();
                                            cr.becomesAvailable = new Date(study_startdate + (con.getAvailabilityConditions().get(i).getSecondsAfter() * 1000));
                                            cr.expires = new Date(cr.becomesAvailable.getTime() + Long.valueOf(con.getAvailabilityConditions().get(i).getExpirationTime()) * 1000);

                                            list.add(cr);
                                        }

                                    } else {

                                        // Reached when the time falls between windows or window i
                                        // was completed, in both cases with window i+1 not yet
                                        // open. The successor is reported.
                                        ClinicalReminder cr = new ClinicalReminder();
                                        cr.formName = con.formName;
                                        cr.name = con.getAvailabilityConditions().get(i + 1).getSub_label();
                                        cr.becomesAvailable = new Date(study_startdate + (con.getAvailabilityConditions().get(i + 1).getSecondsAfter() * 1000));
                                        cr.expires = new Date(cr.becomesAvailable.getTime() + Long.valueOf(con.getAvailabilityConditions().get(i+1).getExpirationTime()) * 1000);

                                        list.add(cr);
                                    }
                                }
                            } else { //start with existing form submissions


                                // Each completion acts as a base, and window i starts secondsAfter
                                // after that completion's time.
                                for (com.dalroto.model.CompletedForm c : completedForms) {

                                    // Completion time is in seconds, so it is scaled to
                                    // milliseconds before the offset is added.
                                    long avaAfterForm = c.getCompletion_time() * 1000 + (con.getAvailabilityConditions().get(i).getSecondsAfter() * 1000);
                                    long exppiretimeform = avaAfterForm + (Long.valueOf(con.getAvailabilityConditions().get(i).getExpirationTime()) * 1000);

                                    // Condition i+1 is read only when this condition has a
                                    // successor.
                                    boolean hasNext = i + 1 < con.getAvailabilityConditions().size();
                                    long availAfterForm2 = hasNext ? c.getCompletion_time() * 1000 + (con.getAvailabilityConditions().get(i+1).getSecondsAfter() * 1000) : 0;
                                    long exppireAfterForm2 = hasNext ? availAfterForm2 + (Long.valueOf(con.getAvailabilityConditions().get(i+1).getExpirationTime()) * 1000) : 0;

                                    //check if within the window that follows this form
                                    if (avaAfterForm < timestamp && timestamp < exppiretimeform && con.getAvailabilityConditions().get(i).getForm_id().equals(c.form_id)) {

                                        // True while this form has no completion inside that
                                        // window.
                                        boolean isComp = true;
                                        for (com.dalroto.model.CompletedForm comp:completedForms){
                                            if (comp.getCompletion_time() * 1000 > avaAfterForm && comp.getCompletion_time() * 1000 < exppiretimeform && comp.getForm_id().equals(con.form_id)){
                                                isComp = false;
                                            }
                                        }

                                        // A completed window with no successor adds nothing. A
                                        // completed window with a successor reports i+1, measured
                                        // from the same completion. Example: a completion at 1000
                                        // s with secondsAfter 600 and expirationTime 300 gives
                                        // 1600000..1900000 ms.
                                        if (!isComp && !hasNext) continue;

                                        ClinicalReminder cr = new ClinicalReminder();
                                        cr.formName = con.formName;

                                        if (isComp){
                                            cr.name = con.getAvailabilityConditions().get(i).getSub_label();
                                            cr.becomesAvailable = new Date(avaAfterForm);
                                            cr.expires = new Date(exppiretimeform);

                                        }else{
                                            cr.name = con.getAvailabilityConditions().get(i+1).getSub_label();
                                            cr.becomesAvailable = new Date(availAfterForm2);
                                            cr.expires = new Date(exppireAfterForm2);
                                        }

                                        list.add(cr);
                                    }


                                }
                            }
                        } else {

                            // With no completions, only opened conditions are examined, and the
                            // first branch below needs a successor.
                            if (timestamp > availtime) {
                                //Dates needed to meet conditions for within a reminder window and should it show upcomming reminder
                                long availtime2 = 0;
                                long exppiretime2 = 0;
                                boolean withinWindow = false;
                                boolean iscon2empty = false;
                                if (i < (con.getAvailabilityConditions().size() - 1)) {
                                    iscon2empty = true;

                                    availtime2 = study_startdate + (con.getAvailabilityConditions().get(i + 1).getSecondsAfter() * 1000);
                                    exppiretime2 = availtime2 + (Long.valueOf(con.getAvailabilityConditions().get(i + 1).getExpirationTime()) * 1000);

                                    // reminder window
                                    if (timestamp > exppiretime && timestamp < availtime2 && timestamp < exppiretime2) {
                                        withinWindow = true;
                                    }
                                }

                                // if within a reminder window OR is another window
                                if (withinWindow && iscon2empty) {
                                    ClinicalReminder cr = new ClinicalReminder();
                                    cr.formName = con.formName;

                                    cr.name = con.getAvailabilityConditions().get(i + 1).getSub_label();
                                    cr.becomesAvailable = new Date(study_startdate + (con.getAvailabilityConditions().get(i + 1).getSecondsAfter() * 1000));
                                    cr.expires = new Date(cr.becomesAvailable.getTime() + Long.valueOf(con.getAvailabilityConditions().get(i + 1).getExpirationTime()) * 1000);

                                    list.add(cr);
                                } else if (timestamp < exppiretime) {

                                    ClinicalReminder cr = new ClinicalReminder();
                                    cr.formName = con.formName;
                                    cr.name = con.getAvailabilityConditions().get(i).getSub_label();
                                    cr.becomesAvailable = new Date(study_startdate + (con.getAvailabilityConditions().get(i).getSecondsAfter() * 1000));
                                    cr.expires = new Date(cr.becomesAvailable.getTime() + Long.valueOf(con.getAvailabilityConditions().get(i).getExpirationTime()) * 1000);

                                    list.add(cr);
                                }

                            }
                        }
                    }
                }
            }

        return list;
    }


    //Sets the initial reminders for both agpat and msdiary
    public void setInitialReminder(final Context ctx, long contentId){

        FormData formData = FormData.findByBrandid(brand.brandId);
        SharedPreferences p= this.ctx.getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        String username = p.getString("CLINICAL_USERNAME_KEY", "");
        String password = p.getString("CLINICAL_PASSWORD_KEY", "");

        Calendar calAlarm = Calendar.getInstance();
        // Schedules the alarm time_after_start seconds from now, cast to int for Calendar.add.
        calAlarm.add(Calendar.SECOND, (int) formData.getReminderDatas().get(0).getTime_after_start());
        // alarmId 0 is the request code that removeInitialReminder rebuilds. isInitial true lets
        // description be null, because only the initial branch of the intent builder runs.
        scheduleLocalNotificationForForm(ctx,calAlarm.getTimeInMillis(),0,formData.getReminderDatas().get(0).getText(),true, brand,null,username, password,contentId,0);

    }

    //Cancel initial reminders for both agpat and msdiary
    public void removeInitialReminder(Context ctx) {

        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.setAction(brand.token.equals("MSDIARY") ? "msdiary" : "mal");
        // A PendingIntent matches on action and request code, not on extras. The action is chosen
        // as in scheduleLocalNotificationForForm, so this matches the alarm set by setInitialReminder.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Drops any alarm with a matching PendingIntent and does nothing if none is set.
        am.cancel(pendingIntent);
    }


    //Set the msdiarys reminders at the stored time of day, which defaults to 12:00
    public void setMSDiaryReminders(final Context appcontext, final FormData formData, final Brand brand) {

        cancelAllMSReminders(appcontext);

        SharedPreferences p = ctx.getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        final String username = p.getString("MSDIARY_USERNAME", "");
        final String password = p.getString("MSDIARY_PASSWORD", "");

        GenericWebRequestUtil.clinicalTimestampRequest(ctx, new GenericWebRequestUtil.WebServiceStringListener() {

            @Override
            public void onSuccess(String response) {
                // One reminder set per brand token. A missing one is created with 12:00 and saved,
                // so later runs reuse the stored time of day.
                ClinicalReminderSet crs = ClinicalReminderSet.findByToken(brand.token);

                if (crs == null) {
                    crs = new ClinicalReminderSet();
                    crs.setToken(brand.token);

                    Calendar calendar = Calendar.getInstance();
                    // Only hour and minute are read later. Date and seconds keep the current
                    // values.
                    calendar.set(Calendar.HOUR_OF_DAY, 12);
                    calendar.set(Calendar.MINUTE, 0);

                    crs.setTimeOfDayToNotify(calendar.getTime());
                    crs.save();
                }

                for (FormDescription description : formData.getFormDescriptions()) {
                    for (AvailabilityCondition availabilityCondition : description.getAvailabilityConditions()) {

                        for (int i = 0; i < availabilityCondition.getReminders().size(); i++) {
                            Calendar cali = Calendar.getInstance();
                            long secs = availabilityCondition.getReminders().get(i).getSeconds();
                            // Study start plus secondsAfter plus the reminder's seconds, with
                            // study_startdate truncated to whole seconds. Example: a start of
                            // 86400000 ms, secondsAfter 172800 and 3600 give (86400 + 176400) *
                            // 1000 = 262800000 ms.
                            cali.setTimeInMillis((study_startdate / 1000 + (availabilityCondition.getSecondsAfter()+secs)) * 1000);

                            Calendar notifTime = Calendar.getInstance();
                            notifTime.setTime(crs.getTimeOfDayToNotify());
                            // Hour and minute come from the stored time of day in the default time
                            // zone. Seconds keep the value from the sum above.
                            cali.set(Calendar.HOUR_OF_DAY, notifTime.get(Calendar.HOUR_OF_DAY));
                            cali.set(Calendar.MINUTE, notifTime.get(Calendar.MINUTE));


                            Date date = cali.getTime();

                            ClinicalReminder clinicalReminder = new ClinicalReminder();
                            clinicalReminder.setDate(date);
                            clinicalReminder.setName(availabilityCondition.getSub_label());
                            clinicalReminder.setDataParent(crs);
                            clinicalReminder.type = ClinicalReminder.ReminderType.MSDIARY;

                            crs.save();

                            // The record is saved before getId() is read for the alarm id.
                            // cancelAllMSReminders uses that stored id as the request code.
                            clinicalReminder.save();

                            crs.getClinicalReminders().add(clinicalReminder);

                            // Records are kept when the set is disabled, and only scheduling is
                            // skipped. No comparison with server time is made here, and
                            // AlarmManager fires a past time at once.
                            if (crs.isEnabled()){
                                Log.v("util","msdiary"+description.getFormName()+" "+availabilityCondition.getSub_label()+ " reminder set to go off at: " + cali.get(Calendar.HOUR_OF_DAY) + ":" + cali.get(Calendar.MINUTE) + " -- " + cali.get(Calendar.MONTH) + "-" + cali.get(Calendar.DAY_OF_MONTH) + "-" + cali.get(Calendar.YEAR));
                                // The reminder's seconds, scaled to milliseconds, travel as the
                                // interval extra. A null sub_label falls back to the form name for
                                // the message.
                                scheduleLocalNotificationForForm(appcontext, cali.getTimeInMillis(), clinicalReminder.getId(), availabilityCondition.getSub_label()==null?description.formName: availabilityCondition.getSub_label(), false, brand, description, username, password,0,secs*1000);
                            }
                        }
                    }
                }
                // Called only after the timestamp request succeeded.
                if (onRemindersSet != null) onRemindersSet.onSet();
            }

            @Override
            public void onFailure(String response) {
                //alarms cannot be reset without receiving a timestamp
            }
        });
    }

    //Set the agpats reminders, should be set once after receiving completed froms, timestamp and local form reminder data
    public void setFormReminders(final Context appcontext, final FormData formData, final Brand brand) {

        SharedPreferences prefs = ctx.getSharedPreferences(brand.name, Context.MODE_PRIVATE);
        final String username = prefs.getString("CLINICAL_USERNAME_KEY", "");
        final String password = prefs.getString("CLINICAL_PASSWORD_KEY", "");

        // Both cancel steps run before any request, so a failed request leaves no WEBFORM alarms.
        cancelAllReminders(appcontext);
        cancelLegacyReminders(appcontext);

        GenericWebRequestUtil.getCompletedFormsRequest(ctx, username, password, brand,new GenericWebRequestUtil.WebServiceListener() {

            @Override
            public void onSuccess(JSONObject response){

                // Completed forms are parsed for this brand's token and username.
                final CompletedFormsData completedForms = CompletedFormsData.parseJson(response, brand.token, brand.username);

                if (completedForms.getCompletedForms().size() > 0) {
                    GenericWebRequestUtil.clinicalTimestampRequest(appcontext, new GenericWebRequestUtil.WebServiceStringListener() {

                        @Override
                        public void onSuccess(String response) {

                            ClinicalReminderSet crs = ClinicalReminderSet.findByToken(brand.token);

                            if (crs == null) {
                                crs = new ClinicalReminderSet();
                                crs.setToken(brand.token);

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, 12);
                                calendar.set(Calendar.MINUTE, 0);

                                crs.setTimeOfDayToNotify(calendar.getTime());
                                crs.save();
                            }

                            for (FormDescription description : formData.getFormDescriptions()) {
                                for (AvailabilityCondition availabilityCondition : description.getAvailabilityConditions()) {

                                    // The server sends seconds as a decimal string. A non-numeric
                                    // response makes Long.valueOf throw.
                                    long timestamp = Long.valueOf(response) * 1000;
                                    boolean shouldSetAlarm = false;

                                    long avaltime = 0;

                                    // "null" means no dependency, so the window is measured from
                                    // study start instead.
                                    if (!availabilityCondition.getForm_id().equals("null")) {   /*the condition has a data dependancy*/

                                        shouldSetAlarm = false;

                                        //check if form submitted before alarm; the last matching completed form decides
                                        for (com.dalroto.model.CompletedForm c : completedForms.getCompletedForms()) {

                                            if (c.getForm_id().equals(availabilityCondition.getForm_id())) {
                                                shouldSetAlarm = false;
                                                // Completion time is in seconds, so it is scaled to
                                                // milliseconds before the offset is added.
                                                avaltime = c.getCompletion_time() * 1000 + (availabilityCondition.getSecondsAfter() * 1000);
                                                if (timestamp < avaltime) {
                                                    shouldSetAlarm = true;
                                                }
                                            }


                                        }

                                    } else {
                                        // Without a dependency, the reminder is set only when the
                                        // form opens after the server time.
                                        avaltime = study_startdate + (availabilityCondition.getSecondsAfter() * 1000);

                                        //check if study start date submitted before alarm starts
                                        if (timestamp < avaltime) {
                                            shouldSetAlarm = true;
                                        }
                                    }

                                    if (shouldSetAlarm) {

                                        for (int i = 0; i < availabilityCondition.getReminders().size(); i++) {

                                            Calendar cali = Calendar.getInstance();
                                            // The offset is added to the availability time, so a
                                            // negative value puts the reminder before the form
                                            // opens.
                                            long secsBefore = availabilityCondition.getReminders().get(i).getSeconds() * 1000;
                                            cali.setTimeInMillis(avaltime + (secsBefore));

                                            Calendar notifTime = Calendar.getInstance();
                                            notifTime.setTime(crs.getTimeOfDayToNotify());
                                            // Stored hour and minute replace the computed ones and
                                            // seconds are zeroed, so the day stays while the time
                                            // of day moves.
                                            cali.set(Calendar.HOUR_OF_DAY, notifTime.get(Calendar.HOUR_OF_DAY));
                                            cali.set(Calendar.MINUTE, notifTime.get(Calendar.MINUTE));
                                            cali.set(Calendar.SECOND,0);



                                            Date date = cali.getTime();

                                            ClinicalReminder clinicalReminder = new ClinicalReminder();
                                            clinicalReminder.setDate(date);
                                            clinicalReminder.setName(availabilityCondition.getSub_label());
                                            clinicalReminder.setDataParent(crs);
                                            clinicalReminder.type = ClinicalReminder.ReminderType.WEBFORM;

                                            //save reminderset and reminders
                                            crs.save();
                                            // Saved whether or not an alarm follows, so the cancel
                                            // methods can find and delete it next time.
                                            clinicalReminder.save();

                                            crs.getClinicalReminders().add(clinicalReminder);

                                            // set alarm time if its in the future
                                            if (((Long.valueOf(response)*1000) <= cali.getTimeInMillis()) && crs.isEnabled()) {
                                                Log.v("util", "agpat "+description.getFormName()+" "+availabilityCondition.getSub_label()+ " reminder set to go off at: " + cali.get(Calendar.HOUR_OF_DAY) + ":" + cali.get(Calendar.MINUTE) + " -- " + cali.get(Calendar.MONTH) + "-" + cali.get(Calendar.DAY_OF_MONTH) + "-" + cali.get(Calendar.YEAR));
                                                // Passes no interval and no content id, unlike the
                                                // MSDIARY call, which passes the reminder offset.
                                                scheduleLocalNotificationForForm(appcontext, cali.getTimeInMillis(), clinicalReminder.getId(), availabilityCondition.getSub_label() == null ? description.formName : availabilityCondition.getSub_label(), false, brand, description, username, password,0,0);
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached only when both the completed-forms and the timestamp
                            // requests succeeded.
                            if (onRemindersSet != null) onRemindersSet.onSet();
                        }

                        @Override
                        public void onFailure(String response) {
                            Log.v("malutil", "Failure to get timestamp: " + response);
                        }
                    });


                }else{
                    // No completions yet, so only enrollment reminders measured from study start
                    // apply.
                    GenericWebRequestUtil.clinicalTimestampRequest(appcontext, new GenericWebRequestUtil.WebServiceStringListener() {

                        @Override
                        public void onSuccess(String response) {

                            ClinicalReminderSet crs = ClinicalReminderSet.findByToken(brand.token);

                            if (crs == null) {
                                crs = new ClinicalReminderSet();
                                crs.setToken(brand.token);

                                Calendar calendar = Calendar.getInstance();
                                // A set first created on this branch gets 15:00 rather than the
                                // 12:00 used elsewhere.
                                calendar.set(Calendar.HOUR_OF_DAY, 15);
                                calendar.set(Calendar.MINUTE, 0);

                                crs.setTimeOfDayToNotify(calendar.getTime());
                                crs.save();
                            }

                            for (FormDescription description : formData.getFormDescriptions()) {
                                for (AvailabilityCondition availabilityCondition : description.getAvailabilityConditions()) {

                                    boolean shouldSetAlarm = false;

                                    //check if expired
                                    if (availabilityCondition.getSub_label()!= null && availabilityCondition.getSub_label().equals("Enrollment") && description.getFields().size() == 0 && Long.valueOf(response)*1000 < study_startdate+(Long.valueOf(availabilityCondition.getExpirationTime())*1000)) {

                                        shouldSetAlarm = true;
                                    }


                                    if (shouldSetAlarm) {

                                        for (int i = 0; i < availabilityCondition.getReminders().size(); i++) {

                                            Calendar cali = Calendar.getInstance();
                                            long secsBefore = availabilityCondition.getReminders().get(i).getSeconds();
                                            // Same arithmetic as setMSDiaryReminders, with the
                                            // start truncated to seconds. Seconds are not zeroed
                                            // after hour and minute are set.
                                            cali.setTimeInMillis((study_startdate / 1000 + (availabilityCondition.getSecondsAfter()+secsBefore)) * 1000);

                                            Calendar notifTime = Calendar.getInstance();
                                            notifTime.setTime(crs.getTimeOfDayToNotify());
                                            cali.set(Calendar.HOUR_OF_DAY, notifTime.get(Calendar.HOUR_OF_DAY));
                                            cali.set(Calendar.MINUTE, notifTime.get(Calendar.MINUTE));

                                            Date date = cali.getTime();

                                            ClinicalReminder clinicalReminder = new ClinicalReminder();
                                            clinicalReminder.setDate(date);
                                            clinicalReminder.setName(availabilityCondition.getSub_label());
                                            clinicalReminder.setDataParent(crs);
                                            clinicalReminder.type = ClinicalReminder.ReminderType.WEBFORM;

                                            //save reminderset and reminders
                                            crs.save();
                                            clinicalReminder.save();

                                            crs.getClinicalReminders().add(clinicalReminder);

                                            // set alarm time if its in the future
                                            if (((Long.valueOf(response)*1000) <= cali.getTimeInMillis()) && crs.isEnabled()) {
                                                Log.v("util", "agpat "+description.getFormName()+" "+availabilityCondition.getSub_label()+ " reminder set to go off at: " + cali.get(Calendar.HOUR_OF_DAY) + ":" + cali.get(Calendar.MINUTE) + " -- " + cali.get(Calendar.MONTH) + "-" + cali.get(Calendar.DAY_OF_MONTH) + "-" + cali.get(Calendar.YEAR));
                                                scheduleLocalNotificationForForm(appcontext, cali.getTimeInMillis(), clinicalReminder.getId(), availabilityCondition.getSub_label() == null ? description.formName : availabilityCondition.getSub_label(), false, brand, description, username, password,0,0);
                                            }
                                        }
                                    }
                                }
                            }
                            if (onRemindersSet != null) onRemindersSet.onSet();
                        }

                        @Override
                        public void onFailure(String response) {
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorString) {
                // Only logged. WEBFORM alarms were already cancelled above, and the listener is
                // not called.
                Log.v(TAG, "get completed forms error: " + errorString);
            }
        });

    }

    //Cancels webform reminders registered under their stored intent action
    public void cancelLegacyReminders(Context ctx){
        List<ClinicalReminder> crl = ClinicalReminder.findAll(ClinicalReminder.class);
        for (ClinicalReminder clinicalReminder:crl){
            if (clinicalReminder.type == ClinicalReminder.ReminderType.WEBFORM) {
                Intent intent = new Intent(ctx, AlarmReceiver.class);
                intent.setAction(clinicalReminder.intentIdentifier);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) clinicalReminder.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);

                clinicalReminder.delete();
            }
        }
    }

    //cancel all agpate alarm manager objects
    public void cancelAllReminders(Context ctx){

        List<ClinicalReminder> crl = ClinicalReminder.findAll(ClinicalReminder.class);

        for (ClinicalReminder clinicalReminder:crl){

            if (clinicalReminder.type == ClinicalReminder.ReminderType.WEBFORM) {
                Intent intent = new Intent(ctx, AlarmReceiver.class);
                intent.setAction("mal");

                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) clinicalReminder.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // FLAG_UPDATE_CURRENT creates the PendingIntent if none existed, and cancel()
                // disposes of it so it cannot be sent.
                pendingIntent.cancel();
                if (am != null) {
                    am.cancel(pendingIntent);
                    Intent storedIntent = new Intent(ctx, AlarmReceiver.class);
                    storedIntent.setAction(clinicalReminder.intentIdentifier);
                    am.cancel(PendingIntent.getBroadcast(ctx, (int) clinicalReminder.id, storedIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                clinicalReminder.delete();
            }
        }
    }

    //cancel all msdiary alarm managers
    public void cancelAllMSReminders(Context ctx){

        List<ClinicalReminder> crl = ClinicalReminder.findAll(ClinicalReminder.class);

        for (ClinicalReminder clinicalReminder:crl){

            if (clinicalReminder.type == ClinicalReminder.ReminderType.MSDIARY) {
                Intent intent = new Intent(ctx, AlarmReceiver.class);
                intent.setAction("msdiary");

                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, (int) clinicalReminder.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                pendingIntent.cancel();
                if (am != null) {
                    am.cancel(pendingIntent);
                }
                clinicalReminder.delete();
            }
        }
    }

    //Schedules the alarm broadcast for a form reminder or for the initial reminder
    private void scheduleLocalNotificationForForm(Context context, long startTime, long alarmId, String identifier, boolean isInitial, Brand brand, FormDescription description,String username,String password, long contentId, long interval) {

        Intent intent = new Intent(context, AlarmReceiver.class);

        if (isInitial){
            intent.putExtra(EXTRA_MESSAGE_WEBFORM, identifier);
            intent.putExtra(ClinicalViewDiaryActivity.EXTRA_CONTENT_ID, contentId);
        }else {
            intent.putExtra(EXTRA_FORM_NAME_WEBFORM, description.formName);
            intent.putExtra(EXTRA_MESSAGE_WEBFORM, identifier);
            intent.putExtra(EXTRA_WEBFORM_URL, description.formUrl);
            intent.putExtra(AlarmReceiverService.EXTRA_INTERVAL, interval);
            intent.putExtra(EXTRA_FORM_ID, description.id);
        }



        intent.putExtra(EXTRA_ALARM_ID, alarmId);
        intent.putExtra(EXTRA_BRAND_ID, brand.brandId);

        // The action must match what removeInitialReminder and the cancel methods rebuild, or
        // their cancel finds no alarm.
        if (brand.token.equals("MSDIARY")) {
            intent.setAction("msdiary");
        } else {
            intent.setAction("mal");
        }

        // Receivers read the stored username and password under these two keys.
        intent.putExtra("EXTRA_PATIENT_ID",username);
        intent.putExtra("EXTRA_SITE_ID",password);


        // The alarm id, cast to int, is the request code that tells alarms with the same action
        // apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. From Android 4.4 on, set may
        // deliver the alarm later than startTime.
        am.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
    }
}
