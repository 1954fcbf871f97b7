package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Entity object of a Diary entry, which will be saved to database using Orman ORM.
 */
@Entity
public class DiaryEntry extends BSModel<DiaryEntry> implements Comparable<DiaryEntry> {

	@PrimaryKey(autoIncrement = true)
	public long id;
	@ManyToOne
	public Diary diary;
	public double value;
	public DiaryType diaryType;
	public Date created;
	public String notes;

	/**
	 * Entries order by creation time, oldest first; an entry whose created date is null throws
	 * when compared.
	 */
	@Override
	public int compareTo(DiaryEntry diaryEntry) {
		return created.compareTo(diaryEntry.created);
	}
}
