package org.orman.mapper;

/** Part of the small replacement for the ORMAN ORM: the criteria builder, as the mapper package names it. */
public class C extends org.orman.sql.C {
}
