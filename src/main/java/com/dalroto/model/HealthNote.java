/*
 * Stores a free-text health note as a database row. Both constructors stamp created with the
 * current time.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.Serializable;
import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class HealthNote extends BSModel<HealthNote> implements Serializable
{
	private static final transient long serialVersionUID = 1L;

	@PrimaryKey(autoIncrement=true)
	public long id;
	
	public Date created;
	public String text;
	
	public HealthNote()
	{
		this.created=new Date();
	}
	
	public HealthNote(String text)
	{
		this();
		this.text=text;
	}
}
