/*
 * Stores one server-defined dosing reminder with its doses and weekly schedule, and drives the
 * Android alarms for it. parseJson fills or updates a stored Reminder from the server response,
 * rebuilds the in-memory weeks and reconciles the doses; getFromWebServiceSynchronously and
 * ReminderWebServiceTask wrap it for network use. scheduleAndSave syncs with the server in the
 * background, then on the main thread cancels old alarms, saves, and registers one exact alarm
 * through registerAlarm. Each registered alarm is recorded as a ReminderIntentAction so
 * removeAlarms can rebuild the matching PendingIntent and cancel it later, which delete(Context)
 * does before removing rows.
 */
package com.dalroto.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alvanor.database.BSModel;
import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.RequestType;
import com.dalroto.adapters.ReminderConfigurationDuration;
import com.dalroto.exceptions.BrandRequiresAuthenticationException;
import com.dalroto.interfaces.HasBrand;
import com.dalroto.interfaces.OnGetReminderCompleteListener;
import com.dalroto.push.DeviceService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
public class Reminder extends BSModel<Reminder>implements HasBrand
{
	/**
	 * Relative request path; the brand's brandId is appended, so a brandId of 42 gives
	 * i/reminders/42.
	 */
	public static final transient String JSON_PATH = "i/reminders/";	
	
	/**
	 * Values compared against the datePickerType string in getDoseString; toString yields the
	 * lower-case text, not the constant name.
	 */
	public enum DatePickerType
	{
	   Date("date"), 
	   Time("time"),
	   DateTime("datetime");
	   private final String text;
	   private DatePickerType(String s) { text = s; }
	   public String toString(){ return text; }
	}
	
	/**
	 * Primary-key id of the chosen ReminderDose, not its position in the list; parseJson sets it
	 * to -1 when that dose is dropped.
	 */
	public long selectedDoseId;
    public boolean enabled;
    public Date lastReminded;
    public String timeZoneName;

	/**
	 * Local database key, also used as the PendingIntent request code and the reminder-id extra;
	 * distinct from reminderId, which is the server's id.
	 */
	@PrimaryKey(autoIncrement = true)
	public long id;

    public Brand brand;

    /**
     * Server-side id read from the response's "id"; parseJson looks up an existing row by it so a
     * refetch updates that row instead of adding another.
     */
    public long reminderId;
    /**
     * Number of times the whole weeks schedule repeats; only values above zero give the alarm an
     * end date in registerAlarm.
     */
    public int numCycles;
	/**
	 * Doses per day; adjustTime only shifts times for 2, 3 or 4, and the value is also passed to
	 * the alarm receiver.
	 */
	public int timesPerDay;
    public String measurement;
	public String notice;
    public String label1;
    public String label2;
    public String label3;
    public String label4;
    public String instructionsHeader;
    public String doseLabel;
	public String datePickerType;
    public String timeFooter;
	public String messageFooter;
	public String supplementalDosingHeader;
	public String supplementalDosingLabel;
	public String supplementalDosingUrl;

	public Brand supplementalBrand;

	public String supplementalDosingDetailLabel;
	public String supplementalDosingFooter;
	public String drugImageLabel;
	public String notes;
	public boolean agreed;
	public Brand supplementalParent;
	public String instructions;

    public Date startTime;

    public String phoneNumber;
    public String pharmacistName;
    public String rxNumber;
    public String drugPhotoUri;

    public String message;

    public boolean showBrandBanner;

    public boolean isUserConfigurable;
    /**
     * Set only when the server sends "2-4-weeks"; otherwise it keeps its earlier value, or 0 on a
     * new reminder.
     */
    public int userConfigurableDuration;

    public boolean showDosingImages;
    public boolean showInstructions;

    public int weekInterval;

    /**
     * Owned doses linked through ReminderDose.reminder; parseJson adds and removes entries to
     * match the server list.
     */
    @OneToMany(onField = "reminder", toType = ReminderDose.class)
	public EntityList<Reminder, ReminderDose> doses = new EntityList<Reminder, ReminderDose>(Reminder.class, ReminderDose.class, this);

	/**
	 * Declared without an initializer and assigned only in parseJson; registerAlarm,
	 * scheduleReminder and isDailyDose read it.
	 */
	public transient ArrayList<ReminderWeek>weeks;

	/**
	 * Returns a new array sorted by seq ascending and leaves the doses list in its own order.
	 * Doses without an "order" field have seq 0 and sort first; ties keep list order because
	 * Arrays.sort on objects is stable.
	 */
	public ReminderDose[] getOrderedDoses()
	{
		ReminderDose doses[] = this.doses.toArray (new ReminderDose[this.doses.size()]);

		Arrays.sort(doses, new Comparator<ReminderDose>()
		{
		    public int compare(ReminderDose o1, ReminderDose o2) 
		    {
		        return Integer.valueOf(o1.seq).compareTo(o2.seq);
		    }
		});	

		return doses;
	}

	/**
	 * Linear scan by primary key; returns null when no dose matches, for example after
	 * selectedDoseId was reset to -1.
	 */
	public ReminderDose getSelectedDose ()
	{
		for (ReminderDose dose : doses)
		{
			if (dose.id == selectedDoseId)
			{
				return dose;
			}
		}

		return null;
	}
	
	public void setStartTime (Date startTime)
	{
		this.startTime = startTime;
	}
	
	public Date getDosingTime(int doseIndex)
	{
        return adjustTime(startTime, doseIndex);
	}
    /**
     * Moves a time to the given dose slot of the day and clears seconds; milliseconds are kept.
     * Example: timesPerDay 3, start 8:00:45, dose 3 gives 0:00:00 the next day (+16 h). Dose 4
     * adds 18 h whatever timesPerDay is; dose 1, any other index, or an unmatched timesPerDay only
     * clears seconds; a null date returns null.
     */
    public Date adjustTime(Date date, int doseIndex)
    {
        if (date == null)
        {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set (Calendar.SECOND, 0);

        if (doseIndex == 2)
        {
            switch (timesPerDay)
            {
                case 2:
                    cal.add(Calendar.HOUR_OF_DAY, 12);
                    break;
                case 3:
                    cal.add(Calendar.HOUR_OF_DAY, 8);
                    break;
                case 4:
                    cal.add(Calendar.HOUR_OF_DAY, 6);
                    break;
            }
        }
        else if (doseIndex == 3)
        {
            switch (timesPerDay)
            {
                case 3:
                    cal.add(Calendar.HOUR_OF_DAY, 16);
                    break;
                case 4:
                    cal.add(Calendar.HOUR_OF_DAY, 12);
                    break;
            }
        }
        else if (doseIndex == 4)
        {
            cal.add(Calendar.HOUR_OF_DAY, 18);
        }

        return cal.getTime();
    }

	/**
	 * Only the reminder is held strongly; the Context is weak so the task does not keep it alive,
	 * and both task phases check it before use.
	 */
	public static void scheduleAndSave(WeakReference<Context> context, Reminder reminder)
    {
        new ScheduleAndSaveTask(context, reminder).execute();
    }

    /**
     * The background phase syncs items with the server; the main-thread phase then rebuilds the
     * alarms, so scheduling always follows the sync.
     */
    private static class ScheduleAndSaveTask extends AsyncTask<Void, Void, Void>
    {
        WeakReference<Context> context;
        Reminder reminder;

        public ScheduleAndSaveTask (WeakReference<Context> context, Reminder reminder)
        {
            this.context = context;
            this.reminder = reminder;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Nothing is sent once the Context has been collected.
            Context ctx = context.get();
            if (ctx != null)
                DeviceService.getInstance().updateItemsOnServerSynchronously(ctx);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            Context ctx = context.get();
            if (ctx == null)
            {
                return;
            }

            //remove the existing alarms before saving and rescheduling
            reminder.removeAlarms(ctx);

            // Stays null when there is no supplemental brand or it has no reminder; its presence
            // only becomes the hasSupplemental flag, and no alarm is registered for it here.
            Reminder supplementalReminder = null;

            if (reminder.supplementalBrand != null)
            {
                supplementalReminder = reminder.supplementalBrand.getReminder();
                if (supplementalReminder != null) {
                    supplementalReminder.removeAlarms(ctx);
                }
            }

            // Saved whatever the enabled checks below decide, so a reminder that ends up
            // unscheduled still keeps its settings.
            reminder.save();

            //if it's not enabled in the database, we don't ever want to schedule an alarm
            SharedPreferences prefs = ctx.getSharedPreferences(Long.toString(reminder.brand.id), 0);
            DoseTrackerReminder doseTrackerReminder = DoseTrackerReminder.getAlarm(prefs);

            if (reminder.enabled && !doseTrackerReminder.isEnabled && !prefs.getBoolean("isEnabled", false))
            {
                reminder.scheduleReminder(supplementalReminder, ctx);
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * User-configurable reminders schedule one alarm from startTime. Otherwise one alarm is
     * registered from startTime and repeats through every week, so weeks must be non-null here.
     */
    private void scheduleReminder (Reminder supplementalReminder, Context context)
    {
        if (isUserConfigurable) //user selected date/time is in startTime, not weeks
        {

            // startTime must be non-null in both branches, since Calendar.setTime dereferences it;
            // this branch keeps its milliseconds, while the weekly branch zeroes them.
            Calendar cal = Calendar.getInstance();
            cal.setTime(startTime);
            registerAlarm(context, new Date(cal.getTimeInMillis()), supplementalReminder != null);
        }
        else
        {
            // One alarm is enough: it repeats by itself until an end date that spans every week.
            if (weeks.size() > 0)
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(startTime);
                cal.set(Calendar.MILLISECOND, 0);

                registerAlarm(context, new Date(cal.getTimeInMillis()), supplementalReminder != null);


            }
        }
    }

    /**
     * RTC_WAKEUP fires at wall-clock time and wakes the device; setExact registers a single
     * one-shot alarm.
     */
    private void registerNewAlarm (AlarmManager manager, long triggerAtTimeInMillis, PendingIntent pendingIntent)
    {
        manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTimeInMillis, pendingIntent);
    }
	
	/**
	 * Registers one exact alarm at start, moved on by whole days if start is already past. When
	 * numCycles > 0, the end is the first fire time plus (numCycles - 1) × weeks × 7 days.
	 * Example: 3 cycles of 2 weeks ends 28 days after the first fire. With numCycles 0 the end
	 * extra is 0 and endDate is null.
	 */
	protected void registerAlarm(Context c, Date start, boolean hasSupplemental)
    {
        Calendar calendarForReminder = Calendar.getInstance();
        calendarForReminder.setTime(start);
        while (calendarForReminder.getTimeInMillis() < new Date().getTime())
        {
            // Whole days are added until the start lies in the future.
            calendarForReminder.set(Calendar.DAY_OF_YEAR, calendarForReminder.get(Calendar.DAY_OF_YEAR) + 1);
        }
        // Stays 0 when numCycles is not positive, and that 0 is what goes out in the end-date
        // extra.
        long end = 0;

        long triggerAtTimeInMillis = calendarForReminder.getTimeInMillis();
        Date startDate = calendarForReminder.getTime();
        Date endDate = null;

        // weeks must be non-null on this path; its size is the cycle length in weeks.
        if (this.numCycles > 0)
        {
            int weekMultiplier = this.weeks.size();

            // The calendar moves only after triggerAtTimeInMillis and startDate were read, so
            // those keep the first fire time while end and endDate take the shifted one.
            calendarForReminder.add(Calendar.HOUR, (numCycles - 1) * weekMultiplier * 7 * 24);
            end = calendarForReminder.getTimeInMillis();
            endDate = calendarForReminder.getTime();
        }

        //generate the action, so we can remove it later
        String action = UUID.randomUUID().toString();
        // The data URI carries the server reminderId and is stored with the action, so removeAlarm
        // can rebuild an equal Intent.
        String intentData = String.format(Locale.US, "http://app.reminders.example/i/reminders/%d", this.reminderId);

        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction(action);
        i.setData(Uri.parse(intentData));
        // Extras are not part of Intent matching, so removeAlarm can leave them out; they only
        // reach the receiver.
        i.putExtra(AlarmReceiverService.EXTRA_REMINDER_ID, this.id);
        i.putExtra(AlarmReceiverService.EXTRA_FIRE_DATE_MILLISECONDS, triggerAtTimeInMillis);
        i.putExtra(AlarmReceiverService.EXTRA_END_DATE_MILLISECONDS, end);
        i.putExtra(AlarmReceiverService.EXTRA_TIMES_PER_DAY, this.timesPerDay);
        i.putExtra(AlarmReceiverService.EXTRA_HAS_SUPPLEMENTAL_REMINDER, hasSupplemental);
        i.putExtra(AlarmReceiverService.EXTRA_IS_SUPPLEMENTAL_REMINDER, false);
        i.putExtra(AlarmReceiverService.EXTRA_IS_USER_CONFIGURABLE, isUserConfigurable);
        i.putExtra(AlarmReceiverService.EXTRA_INTERVAL, weekInterval);

        // The request code is the local id narrowed to int; FLAG_UPDATE_CURRENT replaces the
        // extras if an equal PendingIntent already exists.
        PendingIntent pi = PendingIntent.getBroadcast(c, (int)this.id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        registerNewAlarm(am, triggerAtTimeInMillis, pi);
        
        // Persists what removeAlarm needs to cancel this alarm, plus the adjusted first fire date
        // and the end date (null without cycles), linked back to this reminder.
        ReminderIntentAction action1 = new ReminderIntentAction();
        action1.intentAction = action;
        action1.intentData = intentData;
        action1.fireDate = startDate;
        action1.endDate = endDate;
        action1.reminder = this;
        action1.save();
    }
	
	/**
	 * Cancels every alarm recorded for this reminder, then deletes those rows. The order matters
	 * because the rows hold the action and data needed to rebuild each PendingIntent; with no rows
	 * it only runs the delete.
	 */
	public void removeAlarms (Context context)
    {
        List<ReminderIntentAction> actions = ReminderIntentAction.findAll(ReminderIntentAction.class, C.eq("reminder", this.id));
        
        for (ReminderIntentAction action : actions)
        {
            Log.v("reminder", "remove alarm");
        	removeAlarm(context.getApplicationContext(), action);
        }
        
    	Model.execute(ModelQuery.delete().from(ReminderIntentAction.class).where(C.eq("reminder", this.id)).getQuery());
    }

    /**
     * Fetches and parses a brand's reminder off the main thread and hands the result, which is
     * null when parsing fails, to the listener.
     */
    public static class ReminderWebServiceTask extends AsyncTask<Void, Void, Reminder>
    {
        WeakReference<Context> context;
        Brand brand;
        OnGetReminderCompleteListener listener;

        public ReminderWebServiceTask(WeakReference<Context>context, Brand brand, OnGetReminderCompleteListener listener)
        {
            this.context = context;
            this.brand = brand;
            this.listener = listener;
        }

        @Override
        protected Reminder doInBackground(Void... voids)
        {
            return Reminder.getFromWebServiceSynchronously(context.get(), brand, listener);
        }

        @Override
        protected void onPostExecute(Reminder reminder)
        {
            // The listener is skipped when none was given or the Context has been collected
            // meanwhile.
            if (listener != null && context.get() != null)
            {
                listener.onGetReminderComplete(reminder);
            }
        }
    }
	
	/**
	 * Rebuilds an Intent with the same component, action, data and request code as registerAlarm,
	 * which is what PendingIntent matching compares; extras are left out because matching ignores
	 * them.
	 */
	protected void removeAlarm(Context c, ReminderIntentAction intentAction)
    {
        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction(intentAction.intentAction);
        i.setData(Uri.parse(intentAction.intentData));
        
        PendingIntent pi = PendingIntent.getBroadcast(c, (int)this.id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

	@Override
	public Brand getBrand()
	{
		// Reloads the brand from storage by its brandId instead of returning the brand field as it
		// is; brand must be non-null.
		return Brand.findByBrandId(this.brand.brandId);
	}
	
	/**
	 * Blocks until the response is read and parsed; ReminderWebServiceTask calls it from its
	 * background thread.
	 */
	public static Reminder getFromWebServiceSynchronously(Context context,  Brand brand, OnGetReminderCompleteListener listener)
    {
        MHLURLRequest request = new MHLURLRequest(context);
        request.setPath(JSON_PATH + brand.brandId);

        String result = new MHLHTTPRequestTask().executeRequest(request, context);
        return parseJson(context, result, brand);
    }

	/**
	 * Reads the "reminder" object, then the top-level "weeks" and "doses" arrays. A missing
	 * required key throws JSONException, which is logged and turns the result into null; optional
	 * keys are read only when present and not null. An existing row with the same server id is
	 * updated in place.
	 */
	public static Reminder parseJson (Context context, String json, Brand brand)
	{
	    try
	    {
		    JSONObject start = new JSONObject(json);
		    JSONObject reminderObject = start.getJSONObject("reminder");

            long reminderId = reminderObject.getLong("id");
            Reminder reminder = Reminder.findByReminderId(reminderId);
            if (reminder == null)
            {
                reminder = new Reminder();
            }
            reminder.reminderId = reminderId;
            reminder.brand = brand;
            reminder.numCycles = reminderObject.getInt("num_cycles");
            reminder.timesPerDay = reminderObject.getInt("times_per_day");
            reminder.measurement = reminderObject.getString("measurement");
            reminder.notice = reminderObject.getString("notice");
            reminder.label1 = reminderObject.getString("label_1");

            reminder.label2 = reminderObject.getString("label_2");
            reminder.label3 = reminderObject.getString("label_3");
            reminder.label4 = reminderObject.getString("label_4");
            reminder.instructionsHeader = reminderObject.getString("instructions_header");
            reminder.timeFooter = reminderObject.getString("time_footer");
            reminder.messageFooter = reminderObject.getString("message_footer");

            reminder.showDosingImages = (reminderObject.getInt("show_dosing_images") != 0);
            reminder.showInstructions = (reminderObject.getInt("show_instructions") != 0);

		    reminder.isUserConfigurable = (reminderObject.getInt("user_configurable") != 0);

            reminder.showBrandBanner = (reminderObject.getInt("show_brand_banner") != 0);

            // Any other duration string leaves userConfigurableDuration untouched.
            String duration = reminderObject.getString("user_configurable_duration");
            if (Objects.equals(duration, "2-4-weeks"))
            {
                reminder.userConfigurableDuration = ReminderConfigurationDuration.TwoToFourWeeks.getValue();
            }

            if (!reminderObject.isNull("notes"))
            {
                reminder.notes = reminderObject.getString("notes");
            }

            if (!reminderObject.isNull("dose_label"))
            {
                reminder.doseLabel = reminderObject.getString("dose_label");
            }

            if (!reminderObject.isNull("date_picker_type"))
            {
                reminder.datePickerType = reminderObject.getString("date_picker_type");
            }

            if (!reminderObject.isNull("supplemental_dosing_header"))
            {
                reminder.supplementalDosingHeader = reminderObject.getString("supplemental_dosing_header");
            }

            if (!reminderObject.isNull("supplemental_dosing_detail_label"))
            {
                reminder.supplementalDosingDetailLabel = reminderObject.getString("supplemental_dosing_detail_label");
            }

            if (!reminderObject.isNull("supplemental_dosing_label"))
            {
                reminder.supplementalDosingLabel = reminderObject.getString("supplemental_dosing_label");
            }

            if (!reminderObject.isNull("supplemental_dosing_footer"))
            {
                reminder.supplementalDosingFooter = reminderObject.getString("supplemental_dosing_footer");
            }

            if (!reminderObject.isNull("drug_image_label"))
            {
                reminder.drugImageLabel = reminderObject.getString("drug_image_label");
            }

	    	if (!reminderObject.isNull("supplemental_dosing_url"))
	    	{
	    		reminder.supplementalDosingUrl = reminderObject.getString("supplemental_dosing_url");

	    		// The sub-brand id is taken from the URL and its brand is fetched synchronously;
	    		// when the id is null or empty, or the fetch needs authentication,
	    		// supplementalBrand keeps whatever value it had.
	    		String subBrandId = Brand.getIdFromMhlProtocolURL(reminder.supplementalDosingUrl);
	    		if (subBrandId != null && subBrandId.length() > 0)
	    		{
		            try
                    {
                        reminder.supplementalBrand = Brand.getFromWebServiceSynchronously(context, subBrandId, 0L, null, RequestType.Reminder);
                    }
                    catch (BrandRequiresAuthenticationException e)
                    {
                        e.printStackTrace();
                    }
	    		}
	    	}
	    	else
	    	{
	    		// A null or missing URL clears any earlier supplemental brand.
	    		reminder.supplementalBrand = null;
	    	}

            // Each parse replaces the whole list in memory.
            reminder.weeks = new ArrayList<ReminderWeek>();
	
		    JSONArray weeksArray = start.getJSONArray("weeks");
		    for (int i = 0; i < weeksArray.length(); i++)
		    {
		    	JSONObject weekObject = (JSONObject)weeksArray.get(i);
		    	
		    	ReminderWeek week = new ReminderWeek();

                week.weekNumber = weekObject.getInt("week_number");

				// Only the value 1 turns a day on; 0 or any other number leaves it off.
				week.day1 = (weekObject.getInt("day_1") == 1);
				week.day2 = (weekObject.getInt("day_2") == 1);
				week.day3 = (weekObject.getInt("day_3") == 1);
				week.day4 = (weekObject.getInt("day_4") == 1);
				week.day5 = (weekObject.getInt("day_5") == 1);
				week.day6 = (weekObject.getInt("day_6") == 1);
				week.day7 = (weekObject.getInt("day_7") == 1);
				
				reminder.weeks.add(week);
		    }
			
			// Saved before the doses are handled, so doses saved below refer to a stored reminder.
			reminder.save();
		    
		    JSONArray jsonArray = start.getJSONArray("doses");

            ArrayList<ReminderDose> keepDoses = new ArrayList<ReminderDose>();

		    for (int i = 0; i < jsonArray.length(); i++)
		    {
		    	JSONObject doseObject = (JSONObject)jsonArray.get(i);
		    	
		    	//if the dose exists, update. otherwise create!
		    	String amount = doseObject.getString("amount");
		    	
		    	String photoURL = doseObject.getString("photo_url");
		    	
		    	// An existing dose is kept only when both its amount and a non-null photoURL equal
		    	// the incoming ones. Example: the same amount with a new photo_url creates a fresh
		    	// dose, downloading its photo, and the old dose lands in deleteList.
		    	boolean found = false;
		    	for(ReminderDose dose : reminder.doses)
		    	{
				    if (dose.amount.equals(amount))
                    {
                        //amounts are the same. Is the URL the same?
                        if (dose.photoURL != null && dose.photoURL.equals(photoURL))
                        {
                            //they look equal :) We'll keep this dose
                            keepDoses.add(dose);
                            found = true;
                        }
                    }
			    }

			    //if it's not found, it's a new one
			    if (!found)
                {
                    // parseJsonObject returns null on a JSON error in that entry, and the entry is
                    // then skipped.
                    ReminderDose dose = ReminderDose.parseJsonObject(context, doseObject, reminder);
                    if (dose != null)
                    {
                        keepDoses.add(dose);
                        dose.save();
                        reminder.doses.add(dose);
                    }
                }
		    }

            //remove any doses that are not in keepDoses
            List<ReminderDose> deleteList = new ArrayList<ReminderDose>(10);
            for (ReminderDose dose : reminder.doses)
            {

                if (!keepDoses.contains(dose))
                {
                    //this is a dose to delete
                    if (reminder.selectedDoseId == dose.id)
                    {
                        //the user selected this one. Set the selected dose to none
                        reminder.selectedDoseId = -1;
                    }

                    deleteList.add(dose);
                }
            }
            reminder.doses.removeAll(deleteList);

			return reminder;
		}
	    catch (JSONException e)
		{
			e.printStackTrace();
		}
	    
	    return null;
	}

	/**
	 * Looks up by the server's reminder id in the reminder_id column, not by the local primary
	 * key.
	 */
	public static Reminder findByReminderId(long id)
    {
        return find(Reminder.class, C.eq("reminder_id", id));
    }

	/**
	 * True only for exactly one week with all seven days on and a positive timesPerDay; false when
	 * weeks is null, as before parseJson runs.
	 */
	public boolean isDailyDose ()
	{
		//must be one week
		if (weeks != null && timesPerDay > 0 && weeks.size() == 1)
		{
			if (weeks.get(0).day1 &&
			    weeks.get(0).day2 &&
			    weeks.get(0).day3 &&
			    weeks.get(0).day4 &&
			    weeks.get(0).day5 &&
			    weeks.get(0).day6 &&
			    weeks.get(0).day7)
			{
				return true;
			}
		}
        return false;
	}

	/**
	 * Decided from the URL text alone; supplementalBrand may still be null if its fetch failed or
	 * needed authentication.
	 */
	public boolean hasSupplementalReminder()
    {
    	return (this.supplementalDosingUrl != null && this.supplementalDosingUrl.length() > 0);
    }

    /**
     * Formats in US locale by datePickerType: null or "datetime" gives month, day, year and time;
     * "time" gives hour, minute and AM/PM; "date" gives month, day and year. Any other type, or a
     * null date, yields the empty string.
     */
    public String getDoseString(Date date)
    {
        String dateString = "";
        if (date != null)
        {
            SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.US);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d, y", Locale.US);
            SimpleDateFormat datetimeFormatter = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);

            if (this.datePickerType == null || this.datePickerType.equals(Reminder.DatePickerType.DateTime.toString()))
            {
                return datetimeFormatter.format(date);
            }
            else if (this.datePickerType.equals(Reminder.DatePickerType.Time.toString()))
            {
                return timeFormatter.format(date);
            }
            else if (this.datePickerType.equals(Reminder.DatePickerType.Date.toString()))
            {
                return dateFormatter.format(date);
            }
        }

        return dateString;
    }

    /**
     * Plain delete is blocked with a RuntimeException so deletion goes through delete(Context),
     * which also cancels alarms.
     */
    @Override
    public void delete()
    {
        throw new RuntimeException("Use delete(Context context) to delete a brand.");
    }

    /**
     * Cancels this reminder's alarms, recursively deletes the supplemental brand's reminder,
     * deletes each dose, and removes its own row last.
     */
    public void delete (Context context)
    {
        this.removeAlarms(context);

        if (supplementalBrand != null)
        {
            Reminder subReminder = supplementalBrand.getReminder();
            if (subReminder != null)
            {
                //delete subReminder
                subReminder.delete(context);
            }
        }

        for (ReminderDose dose : doses)
        {
            dose.delete();
        }

        super.delete();
    }
}
