/*
 * Persists one form field and its FieldOption choices and builds both from a JSON field object.
 * parseJson fills the strings, saves the field so options can point at it, then saves each option
 * and adds it to the list unless its text is already there, saving again at the end. delete
 * removes each option row before the field's own row.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of specific information in a form, which will be saved to local database.
 *
 */
@Entity
public class Field extends BSModel<Field> {

    @PrimaryKey(autoIncrement = true)
    public long id;
    public String type;
    public String input_type;
    public String label_before;
    public String label_after;
    @ManyToOne
    public FormDescription descriptionParent;
    @OneToMany(onField = "fieldParent", toType = FieldOption.class)
    public EntityList<Field, FieldOption> options;

    public Field() {
        super();
        options = new EntityList<Field, FieldOption>(Field.class, FieldOption.class, this);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInput_type() {
        return input_type;
    }

    public void setInput_type(String input_type) {
        this.input_type = input_type;
    }

    public String getLabel_before() {
        return label_before;
    }

    public void setLabel_before(String label_before) {
        this.label_before = label_before;
    }

    public String getLabel_after() {
        return label_after;
    }

    public void setLabel_after(String label_after) {
        this.label_after = label_after;
    }

    @Override
    public void delete() {

        // Options are deleted before super.delete so no option row is left pointing at a removed
        // field.
        Iterator<FieldOption> iterator = options.iterator();
        while (iterator.hasNext()) {
            FieldOption option = iterator.next();
            option.delete();
        }

        super.delete();
    }

    public static Field parseJson(JSONObject jsonField) {
        Field field = new Field();
        try {
            // A missing type logs a stack trace and leaves type null; the other keys below are
            // skipped silently when missing.
            field.setType(jsonField.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            field.setInput_type(jsonField.getString("input_type"));
        } catch (JSONException e) {
        }
        try {
            field.setLabel_before(jsonField.getString("label_before"));
        } catch (Exception e) {
        }
        try {
            field.setLabel_after(jsonField.getString("label_after"));
        } catch (Exception e) {
        }
        // Saved before options are parsed so each FieldOption's fieldParent refers to a stored
        // row.
        field.save();

        try {
            // A missing or malformed options array is ignored, and the field keeps any options
            // added before the error.
            JSONArray jsonOptions = jsonField.getJSONArray("options");
            if (jsonOptions.length() != 0) {
                for (int i = 0; i < jsonOptions.length(); i++) {

                    FieldOption fieldOption = new FieldOption();
                    fieldOption.fieldParent = field;
                    fieldOption.option = jsonOptions.getString(i);
                    // Each option row is saved before the duplicate check, so ["Yes","Yes"] gives
                    // two rows but only the first joins options.
                    fieldOption.save();


                    if (!field.containsOption(field, fieldOption)) {
                        field.options.add(fieldOption);
                    }
                }
            }

        } catch (Exception e) {
        }
        field.save();
        return field;
    }

    /**
     * Compares option text with equals against each listed option, using the field argument rather
     * than this.
     */
    private boolean containsOption(Field field, FieldOption fieldOption) {
        Iterator<FieldOption> iterator = field.options.iterator();
        while (iterator.hasNext()) {
            FieldOption option = iterator.next();
            if (option.option.equals(fieldOption.option)) {
                return true;
            }
        }
        return false;
    }
}
