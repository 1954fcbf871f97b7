/*
 * Stores one reminder record with a type, name, dates and form name, optionally grouped under a
 * ClinicalReminderSet through dataParent.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ClinicalReminder extends BSModel<ClinicalReminder> {
    /**
     * ClinicalDiary.registerAlarm casts this id to int for the PendingIntent request code, so the
     * reminder must be saved before the alarm is scheduled.
     */
    @PrimaryKey(autoIncrement = true)
    public long id;
    /**
     * For DIARY reminders created by ClinicalDiary, this holds the form JSON text.
     */
    public String name;
    /**
     * ClinicalDiary.removeClinicalReminders cancels and deletes only reminders whose type is
     * DIARY.
     */
    public ReminderType type;
    @ManyToOne
    public ClinicalReminderSet dataParent;
    public String intentIdentifier;
    public Date date;
    public Date becomesAvailable;
    public Date expires;
    public String formName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ClinicalReminderSet getDataParent() {
        return dataParent;
    }

    public void setDataParent(ClinicalReminderSet dataParent) {
        this.dataParent = dataParent;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public enum ReminderType {
        DIARY, WEBFORM, MSDIARY
    }
}
