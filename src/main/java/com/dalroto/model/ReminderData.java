/*
 * Persisted entry parsed from JSON that holds an offset after a start, a repeat flag and text,
 * owned by a FormData parent through dataParent.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ReminderData extends BSModel<ReminderData>{

    @PrimaryKey(autoIncrement = true)
    public long id;
    /**
     * Copied as it is from "time_after_start"; no unit conversion is applied here.
     */
    public long time_after_start;


    public boolean repeating;
    String text;

    @ManyToOne
    public FormData dataParent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime_after_start() {
        return time_after_start;
    }

    public void setTime_after_start(long time_after_start) {
        this.time_after_start = time_after_start;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Saves and returns the instance once "repeating", "text" and "time_after_start" are all read.
     * On a JSONException the trace is printed and the instance comes back unsaved, holding only
     * the fields read before the failure; dataParent is never set here.
     */
    public static ReminderData parseJson (JSONObject obj)
    {
        ReminderData data = new ReminderData();

        try
        {
            data.repeating = obj.getBoolean("repeating");
            data.text =  obj.getString("text");
            data.time_after_start = obj.getLong("time_after_start");


            data.save();

            return data;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return data;
    }
}
