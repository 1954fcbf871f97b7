/*
 * Stores one photo diary per content or brand. Through two one-to-many lists it owns its entries
 * and its patients, and both of those link back through their photodiary field. It also keeps the
 * enabled flag, whether the diary is in the lock box, and the reminder hour, minute and pause
 * state. The two static finders look a diary up by content_id or brand_id, and Recent compares the
 * result with null before deleting a brand's diary.
 */
package com.dalroto.model;

import android.content.Context;

import com.alvanor.database.BSModel;

import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

@Entity
public class PhotoDiary extends BSModel<PhotoDiary>
{

	@PrimaryKey(autoIncrement = true)
	public long id;

	/**
	 * Entries whose photodiary field points at this diary. Entries filed under a patient are
	 * reached through patiententries instead.
	 */
	@OneToMany(onField = "photodiary", toType = PhotoDiaryEntry.class)
	public EntityList<PhotoDiary, PhotoDiaryEntry> entries = new EntityList<>(PhotoDiary.class, PhotoDiaryEntry.class, this);

	@OneToMany(onField = "photodiary", toType = PhotoDiaryHCPPatient.class)
	public EntityList<PhotoDiary, PhotoDiaryHCPPatient> patiententries = new EntityList<>(PhotoDiary.class, PhotoDiaryHCPPatient.class, this);

	public boolean enabled;

	public long content_id, brand_id;

	public boolean isInLockBox;
	public int reminderHour, reminderMinute;
	public boolean reminderPaused;

	public PhotoDiary()
	{
		super();
	}

	public PhotoDiary(boolean enabled, long content_id)
	{
		super();
		this.enabled = enabled;
		this.content_id = content_id;
	}

	public static PhotoDiary findByContentId(long content_id, Context context)
	{
		return PhotoDiary.find(PhotoDiary.class, C.eq("content_id", content_id));
	}

	public static PhotoDiary findByBrandId(long brand_id, Context context)
	{
		return PhotoDiary.find(PhotoDiary.class, C.eq("brand_id", brand_id));
	}
}
