/*
 * An in-memory record, not a mapped entity, of one completed questionnaire, built by parseJson
 * from one element of a response array and linked back to its CompletedFormsData container.
 */
package com.dalroto.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.annotation.ManyToOne;

public class CompletedForm {

    /**
     * Holds the JSON "id_instance" value, while form_id holds the JSON "id" string.
     */
    public long id;
    public long completion_time;
    public int version;
    public String form_id;
    public String form_name;
    @ManyToOne
    private CompletedFormsData dataParent;

    public CompletedFormsData getDataParent() {
        return dataParent;
    }

    public void setDataParent(CompletedFormsData dataParent) {
        this.dataParent = dataParent;
    }

    public String getForm_name() {
        return form_name;
    }

    public void setForm_name(String form_name) {
        this.form_name = form_name;
    }

    public String getForm_id() {
        return form_id;
    }

    public void setForm_id(String form_id) {
        this.form_id = form_id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCompletion_time() {
        return completion_time;
    }

    public void setCompletion_time(long completion_time) {
        this.completion_time = completion_time;
    }

    /**
     * Reads name, created, id and id_instance in that order. A missing or mistyped key prints a
     * JSONException and returns the partly filled object. Example: without "created", form_name is
     * set, completion_time stays 0, form_id stays null and id stays 0.
     */
    public static CompletedForm parseJson(JSONObject answer) {
        CompletedForm form = new CompletedForm();

        try {
            form.form_name = answer.getString("name");
            form.completion_time = answer.getLong("created");
            form.form_id = answer.getString("id");
            form.id = answer.getLong("id_instance");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return form;

    }

}
