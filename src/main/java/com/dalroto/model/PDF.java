/*
 * Stores a saved PDF as a database row with its title, brand name, content id, content label and
 * local file path. delete() removes the file first and then the row.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class PDF extends BSModel<PDF> implements Serializable {

	private static final transient long serialVersionUID = 6745743202403559088L;

	@PrimaryKey(autoIncrement=true)
	public long id;

	public Date created=null;
	public String localPath=null;
	public String title="";
	public String brandName="";
	public long contentID;
	public String contentLabel="";

	public PDF() {
		this.created = new Date();
	}

	/**
	 * contentId is a boxed Long that is unboxed into a long, so passing null throws
	 * NullPointerException.
	 */
	public PDF(String title, String localPath, Long contentId,
			String brandname, String contentLabel) {
		this();
		this.title = title;
		this.localPath = localPath;
		this.contentID = contentId;
		this.brandName = brandname;
		this.contentLabel = contentLabel;

	}

	@Override
	public void delete() {
		// With a null path only the row is removed. The result of file.delete() is ignored, so a
		// file that cannot be removed still lets the row go.
		if (this.localPath != null) {
			File file = new File(this.localPath);
			if (file.exists()) {
				file.delete();
			}
		}

		super.delete();
	}
}
