/*
 * Gathers one user's completed questionnaires from a response, tagged with the token and username
 * the caller passes in. parseJson builds a CompletedForm for each array element and points each
 * one back at this container.
 */
package com.dalroto.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompletedFormsData {

    public String token;
    public String username;
    /**
     * parseJson never sets this; it changes only through setTime_stamp.
     */
    public long time_stamp;
    /**
     * Package-private; starts empty and parseJson appends to it in array order.
     */
    List<CompletedForm> completedForms = new ArrayList<>();

    public long getTime_stamp() {
        return time_stamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCompletedForms(List<CompletedForm> completedForms) {
        this.completedForms = completedForms;
    }

    public List<CompletedForm> getCompletedForms() {
        return completedForms;
    }

    public void setTime_stamp(long time_stamp) {
        this.time_stamp = time_stamp;
    }

    /**
     * Token and username are set before parsing, so they remain even when "answeredQuestionnaires"
     * is missing. In that case the exception is printed and the forms list stays empty.
     */
    public static CompletedFormsData parseJson(JSONObject answer, String tokenN, String usernameN) {
        CompletedFormsData data = new CompletedFormsData();

        try{
            data.token = tokenN;
            data.username = usernameN;
            JSONArray usage =  answer.getJSONArray("answeredQuestionnaires");
            if (usage.length() != 0) {
                for (int i = 0; i < usage.length(); i++) {
                    CompletedForm form = CompletedForm.parseJson(usage.getJSONObject(i));
                    form.setDataParent(data);
                    data.getCompletedForms().add(form);
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        return data;
    }

}
