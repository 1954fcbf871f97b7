package org.orman.mapper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.orman.dbms.sqliteandroid.SQLiteAndroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the small replacement for the ORMAN ORM (no registry serves it): holds the registered
 * entities and the database. start() opens the database (which runs the helper's onUpgrade when
 * the version grew) and creates each missing table; columns that later versions add are the
 * application's to add (BSDatabase.upgrade).
 */
public class MappingSession {
    private static final List<Class<?>> registered = new ArrayList<Class<?>>();
    private static final Map<Class<?>, Entity> entities = new HashMap<Class<?>, Entity>();
    private static final Configuration configuration = new Configuration();
    private static SQLiteAndroid database;

    public static class Configuration {
        PhysicalNamingPolicy tableNamePolicy = new PhysicalNamingPolicy();

        public void setTableNamePolicy(PhysicalNamingPolicy policy) {
            tableNamePolicy = policy;
        }
    }

    public static synchronized void registerEntity(Class<?> type) {
        if (!registered.contains(type)) {
            registered.add(type);
        }
    }

    public static synchronized void registerDatabase(SQLiteAndroid db) {
        database = db;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static synchronized void start() {
        SQLiteDatabase db = database.getWritableDatabase();
        entities.clear();
        for (Class<?> type : registered) {
            Entity entity = getEntity(type);
            if (columnsOf(db, entity.getGeneratedName()).isEmpty()) {
                db.execSQL(entity.createTableSql());
            }
        }
    }

    /** The mapping of an entity class (made on first use, also for classes not registered). */
    public static synchronized Entity getEntity(Class<?> type) {
        Entity entity = entities.get(type);
        if (entity == null) {
            entity = new Entity(type, configuration.tableNamePolicy);
            entities.put(type, entity);
        }
        return entity;
    }

    /** The column names of a table (none when it does not exist). */
    static List<String> columnsOf(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    static SQLiteDatabase db() {
        return database.getWritableDatabase();
    }
}
