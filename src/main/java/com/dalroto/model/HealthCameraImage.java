/*
 * A stored photo reference whose deletion also removes the image file at localPath.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class HealthCameraImage extends BSModel<HealthCameraImage> implements Serializable {

    private static final transient long serialVersionUID = 1L;

    @PrimaryKey(autoIncrement = true)
    public long id;

    public Date created;

    public String localPath;

    // Required empty constructor for the ORM
    public HealthCameraImage() {
        // Every instance, including one built with a path, gets the current time as created.
        created = new Date();
    }
    
    /**
     * Constructor for HealthCameraImage
     * @param localPath
     */
    public HealthCameraImage(String localPath) {
        this();
        this.localPath = localPath;
    }

    @Override
    public void delete() {
        // The file is deleted before the row. A null path or absent file skips straight to the row
        // deletion, and a failed file delete is ignored.
        if (localPath != null) {
            File file = new File(localPath);
            if (file.exists()) {
                file.delete();
            }
        }

        super.delete();
    }

}
