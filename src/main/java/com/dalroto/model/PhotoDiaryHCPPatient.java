/*
 * Stores a patient inside a photo diary. It owns the entries whose patient field points at it, and
 * it belongs to one diary through its photodiary field. Recent.deletePhotoDiary walks these
 * entries when a brand is removed.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.Serializable;

import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class PhotoDiaryHCPPatient extends BSModel<PhotoDiaryHCPPatient> implements Serializable{
	
	public String getFirst_name()
	{
		return this.first_name;
	}
	public void setFirst_name(String first_name)
	{
		this.first_name = first_name;
	}
	
	@PrimaryKey(autoIncrement=true)
	public long id;
	
	/**
	 * The reverse side of PhotoDiaryEntry.patient. An entry shows up here only when its patient
	 * field is set to this row.
	 */
	@OneToMany(onField = "patient", toType = PhotoDiaryEntry.class)
	public EntityList<PhotoDiaryHCPPatient, PhotoDiaryEntry> entries = new EntityList<PhotoDiaryHCPPatient, PhotoDiaryEntry>(PhotoDiaryHCPPatient.class, PhotoDiaryEntry.class, this);
	
	public String first_name;
	public String last_name;
	
	@ManyToOne
	public PhotoDiary photodiary;
	
	public PhotoDiaryHCPPatient(){
		super();
	}
}
