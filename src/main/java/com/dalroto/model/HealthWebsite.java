/*
 * Stores a health website, with its card and group numbers, as a database row. Both constructors
 * stamp created with the current time. The static check tells whether any row is already linked to
 * a given Content's id.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.Serializable;
import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

@Entity
public class HealthWebsite extends BSModel<HealthNote> implements Serializable
{
	private static final transient long serialVersionUID = 1L;

	@PrimaryKey(autoIncrement=true)
	public long id;
	
	public Date created;
	public long content_id;
	public String title, url, cardNumber, groupNumber;
	
	public HealthWebsite()
	{
		this.created=new Date();
	}
	
	/**
	 * Sets title, url, group and card number. content_id stays 0 until the caller sets it.
	 */
	public HealthWebsite(String title, String url, String group_number, String card_number)
	{
		this();
		this.title = title;
		this.url = url;
		this.groupNumber = group_number;
		this.cardNumber = card_number;
	}
	
	public static boolean hasAlreadyAddedToLockbox(Content content)
	{
		// Matches on the content_id column only, so a row whose content_id was never set matches a
		// Content whose contentId is 0.
		return HealthWebsite.exists(HealthWebsite.class, C.eq("content_id", content.contentId));
	}
}
