/*
 * Checks, under Robolectric, that opening an older database file keeps its rows and restores the
 * columns later versions add. The test takes the file the application has already built, writes
 * rows, drops two later columns and marks the file as version 1. BSDatabase.initialize then opens
 * it again. The assertions read the old rows back through the model classes and write to the
 * restored columns.
 */
package com.alvanor.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.dalroto.model.Brand;
import com.dalroto.model.Reminder;
import com.dalroto.model.ReminderDose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.orman.sql.C;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BSDatabaseTest {

    @Test
    public void anOlderDatabaseIsUpgradedKeepingItsRows() {
        // MHLApplication has built the current database; take it back to version 1 by dropping
        // columns that later versions add.
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mhl.db").getPath(), null, 0);
        db.execSQL("INSERT INTO brands (brand_id, name) VALUES (12, 'Old brand')");
        db.execSQL("ALTER TABLE brands DROP COLUMN is_timed_release");
        db.execSQL("INSERT INTO reminders (reminder_id) VALUES (5)");
        db.execSQL("ALTER TABLE reminder_doses DROP COLUMN seq");
        db.execSQL("INSERT INTO reminder_doses (photo_url, amount, reminder) VALUES ('p', '1 tablet', 1)");
        // The lowered version and the closed handle are what the next initialize finds, so the
        // test depends on doing both before it.
        db.setVersion(1);
        db.close();

        BSDatabase.initialize(app);

        Brand brand = Brand.findByBrandId(12);
        assertEquals("Old brand", brand.name);
        brand.isTimedRelease = true;
        brand.save();
        // This query, and the later seq assignment and save, can only succeed if the dropped
        // columns exist again after initialize.
        assertEquals(1, Brand.findAll(Brand.class, C.eq("is_timed_release", true)).size());
        List<ReminderDose> doses = Reminder.findById(Reminder.class, 1).doses;
        assertEquals(1, doses.size());
        assertEquals("1 tablet", doses.get(0).amount);
        assertEquals("p", doses.get(0).photoURL);
        doses.get(0).seq = 2;
        doses.get(0).save();
    }
}
