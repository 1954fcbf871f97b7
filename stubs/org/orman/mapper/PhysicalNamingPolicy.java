package org.orman.mapper;

import java.util.Locale;

/**
 * Part of the small replacement for the ORMAN ORM (no registry serves it): turns Java names into
 * table and column names. CamelCase becomes snake_case (hasUpdate -> has_update, photoURL ->
 * photo_url, PDFs -> pd_fs); with pluralize(true) an "s" is appended to the class name first
 * (Bookmark -> bookmarks, Diary -> diarys, ReminderDose -> reminder_doses).
 */
public class PhysicalNamingPolicy {
    private boolean pluralize;

    public PhysicalNamingPolicy pluralize(boolean pluralize) {
        this.pluralize = pluralize;
        return this;
    }

    String tableName(Class<?> type) {
        return physicalName(type.getSimpleName() + (pluralize ? "s" : ""));
    }

    static String physicalName(String javaName) {
        return javaName.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .toLowerCase(Locale.US);
    }
}
