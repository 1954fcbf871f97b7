package com.dalroto.model;

/**
 * A photo label offered by the photo portal: its self link, abbreviation and description.
 */
public class KerydinLabel {

    private String link;
    private String abbreviation;
    private String description;

    public KerydinLabel() {
    }

    public KerydinLabel(String link, String abbreviation, String description) {
        this.link = link;
        this.abbreviation = abbreviation;
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }
}
