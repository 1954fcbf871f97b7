/*
 * Stores one question and answer text with a value and notes, belonging to a ClinicalDiaryEntry
 * through diaryEntry.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ClinicalDiaryEntryAnswer extends BSModel<ClinicalDiaryEntryAnswer> implements Comparable<ClinicalDiaryEntry> {

    @PrimaryKey(autoIncrement = true)
    public long id;

    public long contentId;

    public String notes;
    public String questionText;
    public String answerText;
    public double value;
    public Date created;
    @ManyToOne
    public ClinicalDiaryEntry diaryEntry;

    public long form_number;
    public String form_name;

    public boolean isDraft = false;

    /**
     * Compares this answer's created date with an entry's created date; a null on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(ClinicalDiaryEntry clinicalDiaryEntry) {
        return created.compareTo(clinicalDiaryEntry.created);
    }
}
