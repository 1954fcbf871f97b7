package org.orman.sql;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small replacement for the ORMAN ORM (no registry serves it): builds criteria. The field argument
 * is a physical column or an SQL expression ("brand_id", "lower(keyword)"); values go in as ?
 * parameters: Boolean as 1/0, Date as 'yyyy-MM-dd HH:mm:ss', numbers and text as they are.
 */
public class C {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected C() {
    }

    public static Criterion eq(String field, Object value) {
        return value == null ? new Criterion(field + " IS NULL") : compare(field, " = ", value);
    }

    public static Criterion notEq(String field, Object value) {
        return value == null ? new Criterion(field + " IS NOT NULL") : compare(field, " <> ", value);
    }

    public static Criterion geq(String field, Object value) {
        return compare(field, " >= ", value);
    }

    public static Criterion leq(String field, Object value) {
        return compare(field, " <= ", value);
    }

    public static Criterion like(String field, String pattern) {
        return compare(field, " LIKE ", pattern);
    }

    public static Criterion custom(String sql) {
        return new Criterion("(" + sql + ")");
    }

    public static Criteria and(Criterion... criteria) {
        return new Criteria(" AND ", criteria);
    }

    public static Criteria or(Criterion... criteria) {
        return new Criteria(" OR ", criteria);
    }

    private static Criterion compare(String field, String op, Object value) {
        return new Criterion(field + op + "?", toSqlValue(value));
    }

    /** The stored form of a value: Boolean as 1/0, Date as text, enum as ordinal, others unchanged. */
    public static Object toSqlValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) value);
        }
        if (value instanceof Enum) {
            return (long) ((Enum<?>) value).ordinal();
        }
        return value;
    }
}
