package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * A web address that, when a page opens it, shows an alert (alertTitle, alertBody) once per brand
 * or loads baseurl instead. The list comes from the server and replaces the stored one.
 */
@Entity
public class WhiteListEntry extends BSModel<WhiteListEntry> {
    @PrimaryKey(autoIncrement = true)
    public long id;

    public String url;
    public String baseurl;
    public String alertBody;
    public String alertTitle;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseurl() {
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public void setAlertBody(String alertBody) {
        this.alertBody = alertBody;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }
}
