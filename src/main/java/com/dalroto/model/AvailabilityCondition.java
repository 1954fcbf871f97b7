/*
 * A persisted ORM entity that stores when a form becomes available and when it expires, plus a
 * list of reminder offsets. Each condition belongs to a FormDescription and owns ReminderInt rows,
 * which point back to it through their dataParent field. parseJson fills the fields from a JSON
 * object and saves the condition first, then saves one ReminderInt per entry of the reminders
 * array. delete removes those reminders before the condition itself.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class AvailabilityCondition extends BSModel<AvailabilityCondition> {

    @PrimaryKey(autoIncrement = true)
    public long id;
    @ManyToOne
    public FormDescription descriptionParent;
    public String formName;
    public String formNumber;
    public String sub_label;
    public String expirationTime;
    public String form_id;
    /**
     * Read from "seconds_after" as a long.
     */
    public long  secondsAfter;

    /**
     * One-to-many link, resolved through each ReminderInt's dataParent field.
     */
    @OneToMany(onField = "dataParent", toType = ReminderInt.class)
    public EntityList<AvailabilityCondition,ReminderInt> reminders;

    public EntityList<AvailabilityCondition, ReminderInt> getReminders() {
        return reminders;
    }

    public void setReminders(EntityList<AvailabilityCondition, ReminderInt> reminders) {
        this.reminders = reminders;
    }

    /**
     * Deletes every reminder first, so that no ReminderInt is left pointing at a removed
     * condition.
     */
    @Override
    public void delete() {
        for (ReminderInt ri : reminders) {
            ri.delete();
        }
        super.delete();
    }

    public AvailabilityCondition() {
        super();
        // Binds an empty reminder list to this object, so parseJson and delete can use it without
        // a null check.
        reminders = new EntityList<AvailabilityCondition, ReminderInt>(AvailabilityCondition.class, ReminderInt.class, this);
    }

    public String getForm_id() {
        return form_id;
    }

    public void setForm_id(String form_id) {
        this.form_id = form_id;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public long getSecondsAfter() {
        return secondsAfter;
    }

    /**
     * Takes an int, which is widened into the long field.
     */
    public void setSecondsAfter(int secondsAfter) {
        this.secondsAfter = secondsAfter;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getSub_label() {
        return sub_label;
    }

    public void setSub_label(String sub_label) {
        this.sub_label = sub_label;
    }

    /**
     * Keys form_name, seconds_after, form_id and expiration_time are required. If one is missing,
     * the JSONException is caught at the end, its trace is printed, and the partly filled
     * condition is returned; if the failure comes before the first save, it is returned unsaved.
     * Keys form_number, sub_label and reminders are optional.
     */
    public static AvailabilityCondition parseJson(JSONObject object) {
        AvailabilityCondition condition = new AvailabilityCondition();
        try {
            condition.formName = object.getString("form_name");
            try{
                // Read as an int and stored as text, so 7 becomes "7". If the key is absent or not
                // an int, formNumber stays null.
                condition.formNumber = String.valueOf(object.getInt("form_number"));
            } catch (JSONException e) {}
            condition.secondsAfter = object.getLong("seconds_after");
            condition.form_id = object.getString("form_id");
            condition.expirationTime = object.getString("expiration_time");
            try{
            condition.sub_label = object.getString("sub_label");
            } catch (JSONException e) {}
            JSONArray reminderArray = new JSONArray();
            try{
            // A missing reminders key leaves the empty array, so no reminders are created.
            reminderArray = object.getJSONArray("reminders");
            }catch(JSONException e){}
            condition.reminders.clear();
            // The condition is saved before any reminder, because each reminder stores a link to
            // it.
            condition.save();
            if(reminderArray.length() > 0) {
                for (int i = 0; i < reminderArray.length(); i++) {
                    ReminderInt reminder = new ReminderInt();
                    reminder.dataParent = condition;
                    // Each entry is turned to text and parsed as an integer, so 300 and "300" both
                    // give 300 seconds.
                    reminder.seconds = Integer.valueOf(reminderArray.get(i).toString());
                    condition.save();
                    reminder.save();
                    condition.reminders.add(reminder);
                }
            }
            // A final save once all reminders have been saved and added to the list.
            condition.save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return condition;
    }
}
