/*
 * Persists one form's description with its fields and availability conditions, built from a JSON
 * form object. parseJson reads the scalar keys, saves the description so children can point at it,
 * adds each parsed Field and AvailabilityCondition, and on any JSON error deletes what it saved
 * and returns null. delete cascades to fields and conditions but does nothing for a draft, so a
 * draft row and its children stay stored.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of a form, which will be saved to local database.
 */
@Entity
public class FormDescription extends BSModel<FormDescription> {

    @PrimaryKey(autoIncrement = true)
    public long id;

    @ManyToOne
    public FormData dataParent;

    @OneToMany(onField = "descriptionParent", toType = Field.class)
    public EntityList<FormDescription, Field> fields;

    @OneToMany(onField = "descriptionParent", toType = AvailabilityCondition.class)
    public EntityList<FormDescription, AvailabilityCondition> availabilityConditions;

    public String formName;
    public int contentId;
    public String form_id;
    public String formUrl;
    public String reminder_text;
    public boolean infinite;
    public String label;
    public int sortOrder;
    /**
     * When true, delete leaves this row and its children untouched; parseJson never sets it.
     */
    public boolean isDraft = false;

    public FormDescription() {
        super();

        fields = new EntityList<FormDescription, Field>(FormDescription.class, Field.class, this);
        availabilityConditions = new EntityList<FormDescription, AvailabilityCondition>(FormDescription.class, AvailabilityCondition.class, this);
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getForm_id() {
        return form_id;
    }

    public String getFormUrl() {
        return formUrl;
    }

    public void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }


    public List<Field> getFields() {
        return fields;
    }

    public String getReminder_text() {
        return reminder_text;
    }


    public List<AvailabilityCondition> getAvailabilityConditions() {
        return availabilityConditions;
    }


    @Override
    public void delete() {

        if (!this.isDraft) {

            Iterator<Field> iteratorF = fields.iterator();

            while (iteratorF.hasNext()) {
                Field field = iteratorF.next();
                field.delete();
            }

            Iterator<AvailabilityCondition> iteratorC = availabilityConditions.iterator();

            while (iteratorC.hasNext()) {
                AvailabilityCondition condition = iteratorC.next();
                condition.delete();
            }

            super.delete();
        }
    }

    public boolean isInfinite() {
        return infinite;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public static FormDescription parseJson(JSONObject jsonForm) {

        FormDescription description = new FormDescription();
        try {

            // These reads throw on a missing key, which lands in the catch below; content_id must
            // be numeric for getInt.
            description.setFormName(jsonForm.getString("form_name"));
            description.setContentId(jsonForm.getInt("content_id"));
            description.setFormUrl(jsonForm.getString("form_url"));
            description.reminder_text = jsonForm.getString("reminder_text");
            description.form_id = jsonForm.getString("form_id");

            // A JSON null for fields reads back as the text "null" here, which skips field
            // parsing; any other non-array value throws from getJSONArray.
            if (!jsonForm.getString("fields").equals("null")) {

                JSONArray jsonFields = jsonForm.getJSONArray("fields");

                // Saved before the fields so each Field's descriptionParent refers to a stored
                // row; when fields is null the first save is the one after the conditions are
                // cleared.
                description.save();

                if (jsonFields.length() != 0) {
                    for (int i = 0; i < jsonFields.length(); i++) {
                        Field field = Field.parseJson(jsonFields.getJSONObject(i));
                        field.descriptionParent = description;
                        field.save();
                        description.getFields().add(field);
                        description.save();
                    }
                }
            }


            description.getAvailabilityConditions().clear();
            description.save();

            // A missing availability_conditions array throws into the catch, so each form needs
            // one, even if empty.
            JSONArray jsonConditions = jsonForm.getJSONArray("availability_conditions");

            if (jsonConditions.length() != 0) {
                for (int i = 0; i < jsonConditions.length(); i++) {
                    AvailabilityCondition condition = AvailabilityCondition.parseJson(jsonConditions.getJSONObject(i));
                    condition.descriptionParent = description;
                    description.save();
                    condition.save();
                    description.getAvailabilityConditions().add(condition);
                }
            }

            // infinite is read last, so a missing infinite key still discards all the fields and
            // conditions saved above.
            description.setInfinite(jsonForm.getBoolean("infinite"));

        } catch (JSONException e) {
            e.printStackTrace();
            // isDraft is still false here, so delete removes the saved fields, conditions and this
            // row before null is returned.
            description.delete();
            return null;
        }

        description.save();

        return description;

    }

}
