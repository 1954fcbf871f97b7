/*
 * Persists a diary type row through Orman: display strings, a picker maximum, a sort number and a
 * many-to-one link to its Diary. Its labels list is resolved through DiaryTypeLabel.type pointing
 * back here and is built at field init with this instance as owner.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object for a Diary type, which will be saved to database using Orman ORM.
 */
@Entity
public class DiaryType extends BSModel<DiaryType> {

	@PrimaryKey(autoIncrement = true)
	public long id;
	public String title;
	public String name;
	public String summary;
	public int maxPickerValue;
	@ManyToOne
	public Diary diary;
	public String chartTitle;
	public long diaryTypeId;
	@OneToMany(onField = "type", toType = DiaryTypeLabel.class)
	public EntityList<DiaryType, DiaryTypeLabel> labels = new EntityList<>(DiaryType.class, DiaryTypeLabel.class, this);
	public int sortNumber;
	public transient int lineColor;

	public DiaryType() {
	}

}
