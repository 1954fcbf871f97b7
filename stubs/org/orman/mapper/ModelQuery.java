package org.orman.mapper;

import org.orman.sql.Criterion;
import org.orman.sql.Query;

/**
 * Part of the small replacement for the ORMAN ORM (no registry serves it): builds a SELECT * or
 * DELETE on an entity's table. Order strings look like "+DiaryType.sortNumber" (ascending) or
 * "-HealthNote.created" (descending): the Java field after the dot names the column.
 */
public class ModelQuery {
    private final String verb;
    private Entity entity;
    private Criterion where;
    private final StringBuilder order = new StringBuilder();
    private int limit = -1;

    private ModelQuery(String verb) {
        this.verb = verb;
    }

    public static ModelQuery select() {
        return new ModelQuery("SELECT * FROM ");
    }

    public static ModelQuery delete() {
        return new ModelQuery("DELETE FROM ");
    }

    public ModelQuery from(Class<?> type) {
        entity = MappingSession.getEntity(type);
        return this;
    }

    public ModelQuery where(Criterion criterion) {
        where = criterion;
        return this;
    }

    public ModelQuery orderBy(String... fields) {
        for (String s : fields) {
            boolean descending = s.startsWith("-");
            String name = s.replaceFirst("^[+-]", "");
            name = name.substring(name.lastIndexOf('.') + 1);
            Field f = entity.getFieldByName(name);
            order.append(order.length() == 0 ? " ORDER BY " : ", ")
                    .append(f != null ? f.column : PhysicalNamingPolicy.physicalName(name))
                    .append(descending ? " DESC" : " ASC");
        }
        return this;
    }

    public ModelQuery limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query getQuery() {
        String sql = verb + entity.table + (where != null ? " WHERE " + where.getSql() : "") + order
                + (limit >= 0 ? " LIMIT " + limit : "");
        return new Query(sql, where != null ? where.getArgs() : new Object[0]);
    }
}
