/*
 * Models one row of a notification settings list, a text or a switch item, and passes user actions
 * on to registered listeners. itemClicked, itemChecked and setTextValue each call the listeners in
 * the order they were added and stop at the first one that returns true, so a listener can consume
 * an event before later ones see it. A switch change is broadcast only when the state differs,
 * while a text value is broadcast on every set.
 */
package com.dalroto.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Models a single item in the notification settings list
 */

public class DiaryNotificationSettingItem {

    /**
     * Each callback returns true to mark the event handled, which ends delivery to the listeners
     * added after it.
     */
    public interface DiarySettingItemListener {
        boolean onTapped();
        boolean onTextValueChanged(String value);
        boolean onSwitchToggled(boolean checked);
    }

    public enum SettingsItemType {
        TEXT, SWITCH
    }

    private int id;
    private String label;
    private SettingsItemType type;
    private boolean checked;
    private String textValue;
    /**
     * Defaults to true; itemClicked does not read it, so callers that honour it check isClickable
     * themselves.
     */
    private boolean clickable = true;
    private List<DiarySettingItemListener> diarySettingItemListeners;

    public DiaryNotificationSettingItem(int id, String label, SettingsItemType type) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.diarySettingItemListeners =  new ArrayList<>();
    }

    public void itemClicked(){
        Iterator<DiarySettingItemListener> iterator = diarySettingItemListeners.iterator();

        while (iterator.hasNext()){
            //stop calling listeners if one of them returns true
            if(iterator.next().onTapped()){
                break;
            }
        }
    }

    public void itemChecked(boolean isChecked){
        // Repeated calls with the same state are ignored, e.g. itemChecked(true) twice notifies
        // listeners once, and checked is updated before they run so isChecked already shows the
        // new state.
        if(isChecked == checked) return;
        checked = isChecked;
        Iterator<DiarySettingItemListener> iterator = diarySettingItemListeners.iterator();

        while (iterator.hasNext()){
            //stop calling listeners if one of them returns true
            if(iterator.next().onSwitchToggled(checked)){
                break;
            }
        }
    }


    public void addItemListener(DiarySettingItemListener diarySettingItemListener){
        this.diarySettingItemListeners.add(diarySettingItemListener);
    }

    public void removeItemListener(DiarySettingItemListener diarySettingItemListener){
        this.diarySettingItemListeners.remove(diarySettingItemListener);
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getTextValue() {
        return textValue;
    }

    public boolean isChecked() {
        return checked;
    }

    public SettingsItemType getType() {
        return type;
    }

    /**
     * Unlike itemChecked, this notifies listeners even when the new text equals the old one.
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue;
        Iterator<DiarySettingItemListener> iterator = diarySettingItemListeners.iterator();
        while (iterator.hasNext()){
            //stop calling listeners if one of them returns true
            if(iterator.next().onTextValueChanged(textValue)){
                break;
            }
        }
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }
}
