package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

/**
 * Entity object of a captured DoseImage, which will be saved to local database.
 */
@Entity
public class DoseImage extends BSModel<DoseImage> implements Serializable {

    private static final transient long serialVersionUID = 1L;

    @PrimaryKey(autoIncrement = true)
    public long id;

    public String data_id;

    @ManyToOne
    public DoseImageLog log;
    public int dose_strength;
    public boolean visible = true;
    public Date created;
    public String localPath;

    @Override
    public void delete() {
        // The file is removed only when no other DoseImage row refers to the same local path and
        // the path is non-empty; otherwise the row is deleted and the file stays.
        if (!DoseImage.exists(DoseImage.class, C.and(C.eq("local_path", localPath), C.notEq("id", id))) && (localPath != null && localPath.length() > 0)) {
            File file = new File(localPath);

            if (file.exists()) {
                file.delete();
            }
        }

        super.delete();
    }

}
