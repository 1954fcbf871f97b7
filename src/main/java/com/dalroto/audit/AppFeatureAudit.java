/*
 * Posts feature-usage events to the server's feature audit path, each tagged with the brand id, a
 * feature name and an action. Public methods fix the name and action pairs for dosing reminders,
 * the diary, the dose image log and PDF email. Each then funnels into one private log that builds
 * and starts the request.
 */
package com.dalroto.audit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.model.Brand;

import java.lang.ref.WeakReference;

public class AppFeatureAudit {
    private static final String appFeatureAuditServerPath = "i/appfeatureaudit/";

    /**
     * Shorthand for events that carry no notes; passes null through to the five-argument form.
     */
    private static void log(@NonNull Context context, @NonNull Brand brand, @NonNull String name, @NonNull String action) {
        log(context, brand, name, action, null);
    }

    private static void log(@NonNull Context context, @NonNull Brand brand, @NonNull String name, @NonNull String action, @Nullable String notes) {
        MHLURLRequest request = new MHLURLRequest(context);
        request.setPath(appFeatureAuditServerPath);

        request.addPostData("item_id", String.valueOf(brand.brandId));
        request.addPostData("name", name);
        request.addPostData("action", action);
        // For every event except the PDF email send, notes arrives here as null and is passed on
        // as such.
        request.addPostData("notes", notes);

        MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask(new WeakReference<>(context));
        requestTask.execute(request);
    }

    public static void logDosingReminderEnable(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "dosing_reminder", "enable");
    }

    public static void logDosingReminderDisable(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "dosing_reminder", "disable");
    }

    public static void logDosingReminderAccess(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "dosing_reminder", "access");
    }

    public static void logDiaryEnable(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "diary", "enable");
    }

    public static void logDiaryDisable(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "diary", "disable");
    }

    public static void logDiaryAccess(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "diary", "access");
    }

    /**
     * The dose image log is reported under the feature name dosing_tracker, not a name matching
     * the method.
     */
    public static void logDoseImageLogEnable(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "dosing_tracker", "enable");
    }

    public static void logDoseImageLogDisable(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "dosing_tracker", "disable");
    }

    public static void logDoseImageLogAccess(@NonNull Context context, @NonNull Brand brand) {
        log(context, brand, "dosing_tracker", "access");
    }

    /**
     * The only event that carries notes; the caller's text goes into the notes field with action
     * send.
     */
    public static void logPDFEmail(@NonNull Context context, @NonNull Brand brand, @NonNull String notes) {
        log(context, brand, "pdf_email", "send", notes);
    }
}
