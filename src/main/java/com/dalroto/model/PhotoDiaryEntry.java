/*
 * Stores one photo diary entry with a timestamp, accelerometer x and y, a file path, a type, an
 * upload flag, a self link and a mark. An entry belongs to a diary and may also belong to a
 * patient. One constructor builds an entry from a captured photo. The other builds one from a
 * caption and photo URL and attaches it to the diary found for a content id. compareTo orders
 * entries by datestamp.
 */
package com.dalroto.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alvanor.database.BSModel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

@Entity
public class PhotoDiaryEntry extends BSModel<PhotoDiaryEntry> implements Serializable, Comparable<PhotoDiaryEntry> {
	@PrimaryKey(autoIncrement=true)
	public long id;

	public Date datestamp;
	public int x;
	public int y;
	public String toe_image_file_path;
	public String toe_type;
	public boolean uploaded;
	public String selflink;
	public int mark;
	
	private String photoURL;
	private String caption;
	
	@ManyToOne
	public PhotoDiaryHCPPatient patient;
	
	@ManyToOne
	public PhotoDiary photodiary;
	
	/**
	 * Used for a captured photo. It sets no diary or patient, so the caller must set those before
	 * saving for the entry to appear in either list.
	 */
	public PhotoDiaryEntry(Date datestamp, String toe_image_file_path, String toe_type, int accelerometer_x, int accelerometer_y)
	{
		this.datestamp = datestamp;
		this.toe_image_file_path = toe_image_file_path;
		this.toe_type = toe_type;
		this.x = accelerometer_x;
		this.y = accelerometer_y;
	}
	
	public PhotoDiaryEntry(String caption, String photoURL, long content_id, Context context){
		this.datestamp = Calendar.getInstance().getTime();
		this.caption = caption;
		this.photoURL = photoURL;
		// Attaches the entry to whatever findByContentId returns for this content id.
		this.photodiary = PhotoDiary.findByContentId(content_id, context);
	}
	
	public String getCaption()
	{
		return this.caption;
	}
	
	public void setCaption(String caption)
	{
		this.caption = caption;
	}
	
	public String getPhotoURL()
	{
		return this.photoURL;
	}
	
	public void setPhotoURL(String photoURL)
	{
		this.photoURL = photoURL;
	}
	
	/**
	 * Leaves datestamp null, and compareTo then throws NullPointerException.
	 */
	public PhotoDiaryEntry(){}
	
	public static PhotoDiaryEntry findById(long id)
	{
		return PhotoDiaryEntry.find(PhotoDiaryEntry.class, C.eq("id", id));
	}

	@Override
	public int compareTo(@NonNull PhotoDiaryEntry another)
	{
		// Ascending, so sorting a list puts the oldest entry first.
		return this.datestamp.compareTo(another.datestamp);
	}
}
