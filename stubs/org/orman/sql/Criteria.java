package org.orman.sql;

/** Small replacement for the ORMAN ORM (no registry serves it): criteria joined by AND or OR. */
public class Criteria extends Criterion {

    Criteria(String joiner, Criterion... parts) {
        super(join(joiner, parts));
        for (Criterion c : parts) {
            args.addAll(c.args);
        }
    }

    private static String join(String joiner, Criterion[] parts) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < parts.length; i++) {
            sb.append(i > 0 ? joiner : "").append(parts[i].sql);
        }
        return sb.append(")").toString();
    }
}
