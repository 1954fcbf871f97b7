/*
 * Persists a brand's clinical form bundle: reminder data and form descriptions attached to one
 * FormData row whose token holds the brand id. getFromWebServiceSynchronously requests the brand's
 * clinical_data_url and passes the response to parseJson, which saves the parent first, then saves
 * each reminder and form description, skipping descriptions whose form_id is already listed.
 * findByBrandid looks the row up by token, and delete removes children before the parent.
 */
package com.dalroto.model;

import android.content.Context;

import com.alvanor.database.BSModel;
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.interfaces.OnGetUserStatusListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.C;
import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of a form, which will be saved to local database.
 */
@Entity
public class FormData extends BSModel<FormData> {

    @PrimaryKey(autoIncrement = true)
    public long id;

    @OneToMany(onField = "dataParent", toType = ReminderData.class)
    public EntityList<FormData, ReminderData> reminderDatas;

    @OneToMany(onField = "dataParent", toType = FormDescription.class)
    public EntityList<FormData, FormDescription> formDescriptions;

    /**
     * Holds the brand id: parseJson stores brand.brandId here and findByBrandid queries this
     * column.
     */
    public long token;
    public boolean viewed;
    public boolean markedAsTemporary;

    public boolean exposedToFormsActivity;
    public boolean exposedToUserStatusActivity;

    public FormData() {
        super();
        reminderDatas = new EntityList<FormData, ReminderData>(FormData.class, ReminderData.class, this);
        formDescriptions = new EntityList<FormData, FormDescription>(FormData.class, FormDescription.class, this);
        markedAsTemporary = false;
    }

    public EntityList<FormData, ReminderData> getReminderDatas() {
        return reminderDatas;
    }

    public EntityList<FormData, FormDescription> getFormDescriptions() {
        return formDescriptions;
    }

    @Override
    public void delete() {

        // Children go first; FormDescription.delete does nothing for drafts, so draft descriptions
        // outlive the parent row.
        Iterator<ReminderData> iteratorR = reminderDatas.iterator();
        while (iteratorR.hasNext()) {
            ReminderData data = iteratorR.next();
            data.delete();
        }

        Iterator<FormDescription> iteratorF = formDescriptions.iterator();
        while (iteratorF.hasNext()) {
            FormDescription description = iteratorF.next();
            description.delete();
        }

        super.delete();
    }

    /**
     * The listener is called with the parsed status; on a parse error it is called with null.
     */
    public static void getFromWebServiceSynchronously(WeakReference<Context> weakContext, final Brand brand, final OnGetUserStatusListener listener) {

        MHLURLRequest urlRequest = new MHLURLRequest(weakContext.get());
        urlRequest.setPath(brand.clinical_data_url);

        MHLHTTPRequestTask.MHLHTTPRequestTaskCallback callback = new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {
            @Override
            public void onCallback(String results) {
                // With a null listener the response is dropped without parsing, so nothing is
                // saved.
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject(results);
                        // parseJson runs inside the callback, so its database writes happen
                        // wherever the request task delivers the result.
                        listener.onGetStatusComplete(parseJson(json, brand.brandId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onGetStatusComplete(null);
                    }
                }
            }
        };

        MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask(weakContext, callback);

        requestTask.execute(urlRequest);

    }

    public static FormData findByBrandid(long brandid) {
        return FormData.find(FormData.class, C.eq("token", brandid));
    }

    /**
     * Parse a JSONObject and create a FormData instance.
     * The FormData is saved to database together with its children (ReminderDatas and FormDescriptions).
     */
    public static FormData parseJson(JSONObject json, long token) {

        // The flags are set and the row saved at once, so each child saved below can reference a
        // stored parent.
        FormData formData = new FormData();
        formData.viewed = true;
        formData.token = token;
        formData.exposedToFormsActivity = false;
        formData.exposedToUserStatusActivity = false;
        formData.markedAsTemporary = false;

        formData.save();

        try {
            // Both arrays share one try: a missing or malformed reminders array also skips
            // form_descriptions, and the partly filled FormData is still saved and returned.
            JSONArray jsonReminders = json.getJSONArray("reminders");
            if (jsonReminders.length() > 0) {
                for (int i = 0; i < jsonReminders.length(); i++) {
                    ReminderData reminderData = ReminderData.parseJson(jsonReminders.getJSONObject(i));
                    reminderData.dataParent = formData;
                    reminderData.save();
                    formData.getReminderDatas().add(reminderData);
                }
            }

            JSONArray jsonForms = json.getJSONArray("form_descriptions");

            for (int i = 0; i < jsonForms.length(); i++) {
                FormDescription description = FormDescription.parseJson(jsonForms.getJSONObject(i));
                // FormDescription.parseJson returns null on any JSON error in a form, so one bad
                // form is skipped while the rest are kept.
                if (description == null) {
                    continue;
                }
                description.dataParent = formData;
                // A duplicate form_id is neither linked nor added here, though
                // FormDescription.parseJson has already saved that row; two forms with form_id "a"
                // leave only the first in formDescriptions.
                if (!formData.containsForm(formData, description)) {
                    description.save();
                    formData.formDescriptions.add(description);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        formData.save();
        return formData;
    }

    /**
     * An incoming null form_id never matches either, so such descriptions are always added.
     */
    private boolean containsForm(FormData formData, FormDescription formDescription) {
        Iterator<FormDescription> iterator = formData.formDescriptions.iterator();
        while (iterator.hasNext()) {
            FormDescription temporaryFormDescription = iterator.next();
            // A stored description with a null form_id never matches.
            if (temporaryFormDescription.form_id != null && temporaryFormDescription.form_id.equals(formDescription.form_id)) {
                return true;
            }
        }

        return false;
    }

}
