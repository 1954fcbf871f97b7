package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of a Diary type label, which will be saved to database using Orman ORM.
 */
@Entity
public class DiaryTypeLabel extends BSModel<DiaryTypeLabel> {

	@PrimaryKey(autoIncrement = true)
	public long id;
	/**
	 * Owning side of the labels relation declared on DiaryType.
	 */
	@ManyToOne
	public DiaryType type;
	public String name;
	public int sortNumber;

}
