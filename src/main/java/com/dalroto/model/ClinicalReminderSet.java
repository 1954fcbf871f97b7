/*
 * Stores a group of reminders identified by a token, with an enabled flag and a time of day to
 * notify. Its reminders are linked to it through their dataParent field, and findByToken looks a
 * set up by its token.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.C;
import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ClinicalReminderSet extends BSModel<ClinicalReminderSet> {

    @PrimaryKey(autoIncrement = true)
    public long id;
    public boolean enabled = true;
    public String token;

    /**
     * The list owner is this instance, and membership comes from each ClinicalReminder's
     * dataParent field.
     */
    @OneToMany(onField = "dataParent", toType = ClinicalReminder.class)
    public EntityList<ClinicalReminderSet, ClinicalReminder> clinicalReminders = new EntityList<>(ClinicalReminderSet.class, ClinicalReminder.class, this);
    public Date timeOfDayToNotify;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public EntityList<ClinicalReminderSet, ClinicalReminder> getClinicalReminders() {
        return clinicalReminders;
    }

    /**
     * Replaces the list object itself; the list that field initialization created was bound to
     * this instance as owner.
     */
    public void setClinicalReminders(EntityList<ClinicalReminderSet, ClinicalReminder> clinicalReminders) {
        this.clinicalReminders = clinicalReminders;
    }

    /**
     * Queries with an equality condition on the token column.
     */
    public static ClinicalReminderSet findByToken(String token) {
        return find(ClinicalReminderSet.class, C.eq("token", token));
    }

    public Date getTimeOfDayToNotify() {
        return timeOfDayToNotify;
    }

    public void setTimeOfDayToNotify(Date timeOfDayToNotify) {
        this.timeOfDayToNotify = timeOfDayToNotify;
    }
}
