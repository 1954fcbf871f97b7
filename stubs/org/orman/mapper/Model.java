package org.orman.mapper;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import org.orman.sql.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the small replacement for the ORMAN ORM (no registry serves it): base class of the
 * entities. Instances insert, update and delete their own row (by id); the statics run queries on
 * the database registered with MappingSession.
 */
public class Model<E> {
    private static final Pattern COPY_ALL = Pattern.compile("(?i)INSERT\\s+INTO\\s+(\\w+)\\s+SELECT\\s+\\*\\s+FROM\\s+(\\w+)");
    /** Rows made during one outer fetch, by class and id, so that cycles of references end. */
    private static final ThreadLocal<Map<String, Object>> loading = new ThreadLocal<Map<String, Object>>();

    /** Stores a new row; when the id is 0 the database picks it and it is written back to the id field. */
    public void insert() {
        Entity entity = MappingSession.getEntity(getClass());
        boolean newId = entity.getId(this) == 0;
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Field f : entity.fields) {
            if (f == entity.id && newId) {
                continue;
            }
            columns.append(args.isEmpty() ? "" : ", ").append(f.column);
            marks.append(args.isEmpty() ? "?" : ", ?");
            args.add(f.get(this));
        }
        String sql = args.isEmpty() ? "INSERT INTO " + entity.table + " DEFAULT VALUES"
                : "INSERT INTO " + entity.table + " (" + columns + ") VALUES (" + marks + ")";
        SQLiteStatement statement = MappingSession.db().compileStatement(sql);
        try {
            for (int i = 0; i < args.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args.get(i));
            }
            long rowId = statement.executeInsert();
            if (newId) {
                entity.setId(this, rowId);
            }
        } finally {
            statement.close();
        }
    }

    /** Writes every column of this row. */
    public void update() {
        Entity entity = MappingSession.getEntity(getClass());
        StringBuilder sql = new StringBuilder("UPDATE ").append(entity.table).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (Field f : entity.fields) {
            if (f != entity.id) {
                sql.append(args.isEmpty() ? "" : ", ").append(f.column).append(" = ?");
                args.add(f.get(this));
            }
        }
        sql.append(" WHERE ").append(entity.id.column).append(" = ?");
        args.add(entity.getId(this));
        MappingSession.db().execSQL(sql.toString(), args.toArray());
    }

    public void delete() {
        Entity entity = MappingSession.getEntity(getClass());
        MappingSession.db().execSQL("DELETE FROM " + entity.table + " WHERE " + entity.id.column + " = ?",
                new Object[]{entity.getId(this)});
    }

    /**
     * Runs a statement. Raw text without parameters may hold several statements separated by ';',
     * run one by one; adding a column that already exists is skipped, and "INSERT INTO a SELECT *
     * FROM b" copies the columns by name.
     */
    public static void execute(Query query) {
        SQLiteDatabase db = MappingSession.db();
        if (query.getArgs().length > 0) {
            db.execSQL(query.getSql(), query.getArgs());
            return;
        }
        for (String statement : query.getSql().split(";")) {
            statement = statement.trim();
            if (statement.length() == 0) {
                continue;
            }
            Matcher copy = COPY_ALL.matcher(statement);
            try {
                db.execSQL(copy.matches() ? copyByName(db, copy.group(1), copy.group(2)) : statement);
            } catch (SQLiteException e) {
                if (e.getMessage() == null || !e.getMessage().contains("duplicate column name")) {
                    throw e;
                }
            }
        }
    }

    private static String copyByName(SQLiteDatabase db, String to, String from) {
        List<String> target = MappingSession.columnsOf(db, to);
        StringBuilder columns = new StringBuilder();
        for (String c : MappingSession.columnsOf(db, from)) {
            if (target.contains(c)) {
                columns.append(columns.length() > 0 ? ", " : "").append(c);
            }
        }
        return "INSERT INTO " + to + " (" + columns + ") SELECT " + columns + " FROM " + from;
    }

    /** Runs a SELECT with its values bound by type (numbers as integers, so that they match columns of any affinity). */
    static Cursor rawQuery(final Query query) {
        return MappingSession.db().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery q) {
                for (int i = 0; i < query.getArgs().length; i++) {
                    DatabaseUtils.bindObjectToProgram(q, i + 1, query.getArgs()[i]);
                }
                return new SQLiteCursor(driver, table, q);
            }
        }, query.getSql(), null, null);
    }

    /** The first column of the first row as text (e.g. a count), or null when there is no row. */
    public static Object fetchSingleValue(Query query) {
        Cursor c = rawQuery(query);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The rows of a SELECT * on the table of the given entity class, as instances of it. */
    public static <T> List<T> fetchQuery(Query query, Class<T> type) {
        return fetchQuery(query, type, null);
    }

    /** As fetchQuery; references to the row of the given object (e.g. a list's holder) get that object. */
    static <T> List<T> fetchQuery(Query query, Class<T> type, Object known) {
        Map<String, Object> loaded = loading.get();
        boolean outer = loaded == null;
        if (outer) {
            loaded = new HashMap<String, Object>();
            loading.set(loaded);
        }
        if (known != null) {
            loaded.put(known.getClass().getName() + "#" + MappingSession.getEntity(known.getClass()).getId(known), known);
        }
        try {
            Entity entity = MappingSession.getEntity(type);
            List<T> list = new ArrayList<T>();
            Cursor c = rawQuery(query);
            try {
                int idIndex = c.getColumnIndex(entity.id.column);
                while (c.moveToNext()) {
                    String key = type.getName() + "#" + c.getLong(idIndex);
                    Object o = loaded.get(key);
                    if (o == null) {
                        o = entity.newInstance();
                        loaded.put(key, o);
                        for (Field f : entity.fields) {
                            int i = c.getColumnIndex(f.column);
                            if (i >= 0) {
                                f.set(o, c, i);
                            }
                        }
                    }
                    list.add(type.cast(o));
                }
            } finally {
                c.close();
            }
            return list;
        } finally {
            if (outer) {
                loading.remove();
            }
        }
    }

    /** The row with this id as an object (the same object when already made in this fetch), or null. */
    static Object load(Class<?> type, long id) {
        Map<String, Object> loaded = loading.get();
        Object o = loaded == null ? null : loaded.get(type.getName() + "#" + id);
        if (o != null || id == 0) {
            return o;
        }
        Entity entity = MappingSession.getEntity(type);
        List<?> rows = fetchQuery(new Query("SELECT * FROM " + entity.table + " WHERE " + entity.id.column + " = ?",
                new Object[]{id}), type);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
