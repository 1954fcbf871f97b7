package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of an option of a Field. For example, the options in spinners, ratingbars and checkboxes.
 * Which will be saved to local database.
 *
 */
@Entity
public class FieldOption extends BSModel<FieldOption> {

    @PrimaryKey(autoIncrement = true)
    public long id;
    public String option;
    /**
     * No relation annotation here; Field's options list links through this field name.
     */
    public Field fieldParent;

    @Override
    public String toString() {
        return this.option;
    }
}
