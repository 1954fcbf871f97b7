/*
 * Persists a dose image log row holding an enabled flag and a brand id. getDoseImages queries
 * DoseImage rows whose log column equals this row's id, instead of keeping an in-memory list.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.Serializable;
import java.util.List;

import org.orman.mapper.C;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of a captured DoseImageLog, which will be saved to local database.
 */
@Entity
public class DoseImageLog extends BSModel<DoseImageLog> implements Serializable {

    private static final transient long serialVersionUID = 1L;

    @PrimaryKey(autoIncrement = true)
    public long id;

    public boolean enabled;
    public long brand_id;

    public List<DoseImage> getDoseImages(){
        List<DoseImage> doseImages = DoseImage.findAll(DoseImage.class, C.eq("log", id));
        return doseImages;
    }



}
