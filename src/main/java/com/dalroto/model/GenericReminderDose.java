/*
 * One dose entry, with its amount, display order and photo, parsed from the dose-info JSON;
 * parsing also downloads the photo so that photoLocalPath points to a local file.
 */
package com.dalroto.model;

import android.content.Context;

import com.alvanor.database.BSModel;
import com.dalroto.DownloadFilesTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class GenericReminderDose extends BSModel<GenericReminderDose> {

    @PrimaryKey(autoIncrement = true)
    public long id;

    public GenericReminder genericReminder;

    /**
     * Sort key for GenericReminderDoseList; it is 0 when the JSON has no "order".
     */
    public int seq;

    public String photoURL;

    public String photoLocalPath;

    public String amount;

    /**
     * Requires "amount" and "photo_url"; when either is missing, the JSONException is swallowed
     * and null is returned. The instance is not saved here.
     */
    public static GenericReminderDose parseJsonObject(final Context context, JSONObject jsonObject) {
        try {
            GenericReminderDose genericReminderDose = new GenericReminderDose();

            genericReminderDose.amount = jsonObject.getString("amount");
            if (jsonObject.has("order")) {
                genericReminderDose.seq = jsonObject.getInt("order");
            }

            genericReminderDose.photoURL = jsonObject.getString("photo_url");

            // A blank or whitespace-only URL skips the download and leaves photoLocalPath null.
            if (genericReminderDose.photoURL != null && genericReminderDose.photoURL.trim().length() > 0) {

                DownloadFilesTask downloadFilesTask = new DownloadFilesTask(new WeakReference<Context>(context), null);
                // Blocks the calling thread until the download finishes; only the first returned
                // file is kept.
                List<File> files = downloadFilesTask.executeSynchronously(genericReminderDose.photoURL);

                if (files != null && files.size() > 0) {
                    genericReminderDose.photoLocalPath = files.get(0).getAbsolutePath();
                }
            }

            return genericReminderDose;
        } catch (JSONException e) {
        }

        return null;
    }
}
