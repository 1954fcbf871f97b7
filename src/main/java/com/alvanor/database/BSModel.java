package com.alvanor.database;

import org.orman.mapper.MappingSession;
import org.orman.mapper.Model;
import org.orman.mapper.ModelQuery;
import org.orman.sql.C;
import org.orman.sql.Criterion;
import org.orman.sql.Query;

import java.util.List;

/**
 * Base class of every entity. The statics take the entity class, so their result type follows
 * it (an entity may extend BSModel of another type). Order strings look like
 * "+DiaryType.sortNumber" or "-HealthNote.created".
 */
public class BSModel<T> extends Model<T> {

    public static <E> E find(Class<E> c, Criterion w) {
        List<E> found = fetchQuery(ModelQuery.select().from(c).where(w).limit(1).getQuery(), c);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <E> List<E> findAll(Class<E> c) {
        return fetchQuery(ModelQuery.select().from(c).getQuery(), c);
    }

    public static <E> List<E> findAll(Class<E> c, String[] orderBy) {
        return fetchQuery(ModelQuery.select().from(c).orderBy(orderBy).getQuery(), c);
    }

    public static <E> List<E> findAll(Class<E> c, Criterion w) {
        return fetchQuery(ModelQuery.select().from(c).where(w).getQuery(), c);
    }

    public static <E> List<E> findAll(Class<E> c, Criterion w, String[] orderBy) {
        return fetchQuery(ModelQuery.select().from(c).where(w).orderBy(orderBy).getQuery(), c);
    }

    /** Every row of the class; raw, so that callers may hold it as a List of BSModel. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List fetchAll(Class c) {
        return findAll(c);
    }

    public static <E> E findById(Class<E> c, long id) {
        return find(c, C.eq("id", id));
    }

    public static <E> boolean exists(Class<E> c, Criterion w) {
        return find(c, w) != null;
    }

    public static <E> void deleteAll(Class<E> c) {
        execute(new Query("DELETE FROM " + MappingSession.getEntity(c).getGeneratedName()));
    }

    public static <E> void delete(Class<E> c, Criterion w) {
        execute(ModelQuery.delete().from(c).where(w).getQuery());
    }

    /**
     * Inserts the row when the id is 0 (a new object; the new id is written back to it),
     * otherwise updates the row with that id. The id survives serialization, so an entity that
     * came through an Intent updates its row.
     */
    public void save() {
        if (MappingSession.getEntity(getClass()).getId(this) == 0) {
            insert();
        } else {
            update();
        }
    }
}
