package org.orman.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the ORMAN ORM (no registry serves it): a WHERE condition, its SQL text
 * with ? parameters and their values. Built by C.
 */
public class Criterion {
    final String sql;
    final List<Object> args = new ArrayList<Object>();

    Criterion(String sql, Object... args) {
        this.sql = sql;
        for (Object a : args) {
            this.args.add(a);
        }
    }

    public String getSql() {
        return sql;
    }

    public Object[] getArgs() {
        return args.toArray();
    }
}
