package org.orman.mapper;

import android.database.Cursor;

import org.orman.sql.C;

import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Part of the small replacement for the ORMAN ORM (no registry serves it): one column of an
 * entity. Whole numbers and booleans (0/1) are INTEGER, float/double REAL, String TEXT, Date TEXT
 * 'yyyy-MM-dd HH:mm:ss', an enum its ordinal, and a field of an entity type the id of that row.
 */
public class Field {
    static final int INTEGER = 0, REAL = 1, BOOLEAN = 2, TEXT = 3, DATE = 4, ENUM = 5, ENTITY = 6;

    final java.lang.reflect.Field field;
    final String name;
    final String column;
    final int kind;

    private Field(java.lang.reflect.Field field, int kind) {
        this.field = field;
        this.name = field.getName();
        this.column = PhysicalNamingPolicy.physicalName(name);
        this.kind = kind;
        field.setAccessible(true);
    }

    /** The column for a Java field, or null when the field is not stored. */
    static Field of(java.lang.reflect.Field f) {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m) || f.isSynthetic()) {
            return null;
        }
        Class<?> t = f.getType();
        if (t == long.class || t == int.class || t == short.class || t == byte.class
                || t == Long.class || t == Integer.class || t == Short.class || t == Byte.class) {
            return new Field(f, INTEGER);
        } else if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
            return new Field(f, REAL);
        } else if (t == boolean.class || t == Boolean.class) {
            return new Field(f, BOOLEAN);
        } else if (t == String.class) {
            return new Field(f, TEXT);
        } else if (Date.class.isAssignableFrom(t)) {
            return new Field(f, DATE);
        } else if (t.isEnum()) {
            return new Field(f, ENUM);
        } else if (Model.class.isAssignableFrom(t)) {
            return new Field(f, ENTITY);
        }
        return null;
    }

    public String getGeneratedName() {
        return column;
    }

    String sqlType() {
        return kind == REAL ? "REAL" : (kind == TEXT || kind == DATE) ? "TEXT" : "INTEGER";
    }

    /** The value to store for this field of the given entity. */
    Object get(Object entity) {
        Object v;
        try {
            v = field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (v == null) {
            return null;
        } else if (kind == INTEGER) {
            return ((Number) v).longValue();
        } else if (kind == REAL) {
            return ((Number) v).doubleValue();
        } else if (kind == ENTITY) {
            return MappingSession.getEntity(v.getClass()).getId(v);
        }
        return C.toSqlValue(v);
    }

    /** Sets this field of the entity from column i of the cursor. */
    void set(Object entity, Cursor c, int i) {
        Class<?> t = field.getType();
        try {
            if (c.isNull(i)) {
                if (!t.isPrimitive()) {
                    field.set(entity, null);
                }
                return;
            }
            Object v;
            if (kind == INTEGER) {
                long l = c.getLong(i);
                v = (t == long.class || t == Long.class) ? (Object) l : (t == int.class || t == Integer.class)
                        ? (Object) (int) l : (t == short.class || t == Short.class) ? (Object) (short) l : (Object) (byte) l;
            } else if (kind == REAL) {
                double d = c.getDouble(i);
                v = (t == double.class || t == Double.class) ? (Object) d : (Object) (float) d;
            } else if (kind == BOOLEAN) {
                v = c.getLong(i) != 0;
            } else if (kind == DATE) {
                v = parseDate(c.getString(i));
            } else if (kind == ENUM) {
                Object[] values = t.getEnumConstants();
                int o = c.getInt(i);
                v = o >= 0 && o < values.length ? values[o] : null;
            } else if (kind == ENTITY) {
                v = Model.load(t, c.getLong(i));
            } else {
                v = c.getString(i);
            }
            field.set(entity, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(C.DATE_FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
