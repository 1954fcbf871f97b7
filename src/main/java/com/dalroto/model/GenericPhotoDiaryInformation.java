/*
 * Holds the text settings of a photo diary parsed from a server JSON response: reminder count,
 * time header and footer, chart title, intro text, four labels and a notification flag. fromJson
 * builds an instance in one pass. The getters expose the values, and getRemindersPerDayInt and
 * getLabel add numeric and bounds-checked access.
 */
package com.dalroto.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericPhotoDiaryInformation implements Serializable {
    private String remindersPerDay;
    private String timeHeader;
    private String timeFooter;
    private String[] labels;
    private String chartTitle;
    private String photoIntroText;
    private boolean photoNotificationsEnabled = false;
    
    /**
     * Each string key is required: getString throws JSONException when one is missing, so no
     * partly filled object is returned.
     */
    public static GenericPhotoDiaryInformation fromJson(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONObject photoDiaryJsonObject = jsonObject.getJSONObject("photoDiaries");
        GenericPhotoDiaryInformation photoDiaryInformation = new GenericPhotoDiaryInformation();
        photoDiaryInformation.remindersPerDay = photoDiaryJsonObject.getString("times_per_day");
        photoDiaryInformation.timeHeader = photoDiaryJsonObject.getString("time_header");
        photoDiaryInformation.timeFooter = photoDiaryJsonObject.getString("time_footer");
        photoDiaryInformation.chartTitle = photoDiaryJsonObject.getString("chart_title");
        // An empty string means false. Otherwise getBoolean accepts a JSON boolean or the strings
        // "true" and "false", and throws for anything else.
        if (photoDiaryJsonObject.getString("photo_notifications_enabled").isEmpty()) {
            photoDiaryInformation.photoNotificationsEnabled = false;
        } else {
            photoDiaryInformation.photoNotificationsEnabled = photoDiaryJsonObject.getBoolean("photo_notifications_enabled");
        }
        photoDiaryInformation.photoIntroText = photoDiaryJsonObject.getString("photo_intro_text");
        // Keys label_1 to label_4 fill indices 0 to 3, which are the indices getLabel takes.
        photoDiaryInformation.labels = new String[4];
        for (int i = 0; i < 4; i++) {
            photoDiaryInformation.labels[i] = photoDiaryJsonObject.getString("label_" + (i + 1));
        }
        return photoDiaryInformation;
    }


    public String getRemindersPerDay() {
        return remindersPerDay;
    }
    
    /**
     * Returns -1 when the string is not a whole number, so "3" gives 3 while "three" or "2.5" give
     * -1.
     */
    public int getRemindersPerDayInt() {
        int returnInt = -1;
        try {
            returnInt = Integer.parseInt(remindersPerDay);
        } catch(NumberFormatException e) {
        }
        return returnInt;
    }
    
    public String getTimeHeader() {
        return timeHeader;
    }

    /**
     * Indices outside the array give null instead of throwing.
     */
    public String getLabel( int labelNumber ) {
        String label = null;
        
        if (labelNumber >= 0 && labelNumber < labels.length) {
            label = labels[ labelNumber ];
        }
        
        return label;
    }
    
    public String getTimeFooter() {
        return timeFooter;
    }


    public String getChartTitle() {
        return chartTitle;
    }


    public void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }


    public boolean isPhotoNotificationsEnabled() {
        return photoNotificationsEnabled;
    }


    public void setPhotoNotificationsEnabled(boolean photoNotificationsEnabled) {
        this.photoNotificationsEnabled = photoNotificationsEnabled;
    }

    public String getPhotoIntroText() {
        return photoIntroText;
    }

    public void setPhotoIntroText(String photoIntroText) {
        this.photoIntroText = photoIntroText;
    }
}
