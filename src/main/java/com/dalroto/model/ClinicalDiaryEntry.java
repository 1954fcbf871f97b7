/*
 * Stores one entry of a ClinicalDiary, linked through diary, with notes, a value, form number and
 * name, and its own answers. Entries sort by creation date. Deleting an entry first deletes each
 * of its answers and then the entry row.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.EntityList;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ClinicalDiaryEntry extends BSModel<ClinicalDiaryEntry> implements Comparable<ClinicalDiaryEntry> {

    @PrimaryKey(autoIncrement = true)
    public long id;

    public long contentId;

    public String notes;
    /**
     * Mapped through the diaryEntry field of ClinicalDiaryEntryAnswer.
     */
    @OneToMany(onField = "diaryEntry", toType = ClinicalDiaryEntryAnswer.class)
    public EntityList<ClinicalDiaryEntry, ClinicalDiaryEntryAnswer> entryAnswers = new EntityList<ClinicalDiaryEntry, ClinicalDiaryEntryAnswer>(ClinicalDiaryEntry.class, ClinicalDiaryEntryAnswer.class, this);
    public Date created;
    @ManyToOne
    public ClinicalDiary diary;
    public double value;
    public java.util.Date entrySpecifiedDate;
    public long form_number;
    public String form_name;

    public boolean isDraft = false;

    /**
     * Orders by created; a null created on either side throws NullPointerException.
     */
    @Override
    public int compareTo(ClinicalDiaryEntry clinicalDiaryEntry) {
        return created.compareTo(clinicalDiaryEntry.created);
    }

    @Override
    public void delete() {
        for (ClinicalDiaryEntryAnswer answer : entryAnswers) {
            answer.delete();
        }

        super.delete();
    }
}
