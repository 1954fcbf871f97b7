/*
 * Persisted alarm record with a manually set key, a fire time as a Calendar, and text.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Calendar;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ReminderAlarm extends BSModel<ReminderAlarm> {

    @PrimaryKey
    long id;

    Calendar goOfftime;
    String ReminderText;

}
