package org.orman.dbms.sqliteandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Small replacement for the ORMAN ORM (no registry serves it), written from the app's calls:
 * the SQLite helper that MappingSession works on. Tables are created by MappingSession.start(),
 * so onCreate and onUpgrade have nothing to do here.
 */
public class SQLiteAndroid extends SQLiteOpenHelper {

    public SQLiteAndroid(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
