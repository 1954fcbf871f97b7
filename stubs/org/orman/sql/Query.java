package org.orman.sql;

/**
 * Small replacement for the ORMAN ORM (no registry serves it): one SQL text, with the values of
 * its ? parameters. A query made from raw text alone may hold several statements separated by ';'.
 */
public class Query {
    private final String sql;
    private final Object[] args;

    public Query(String sql) {
        this(sql, new Object[0]);
    }

    public Query(String sql, Object[] args) {
        this.sql = sql;
        this.args = args;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args;
    }
}
