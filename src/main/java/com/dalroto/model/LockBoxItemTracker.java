/*
 * Maps a local lock box item id to the id the server gave it, and stores the pair as a database
 * row.
 */
package com.dalroto.model;

import com.alvanor.database.BSModel;

import java.io.Serializable;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class LockBoxItemTracker extends BSModel<HealthNote> implements Serializable
{

	@PrimaryKey(autoIncrement=true)
	public long id;
	
	public long serverId, lockBoxItemId;
	
	public LockBoxItemTracker()
	{
		
	}
	
	/**
	 * The local id comes first and the server id second.
	 */
	public LockBoxItemTracker(long lockBoxItemId, long serverId)
	{
		this();
		this.lockBoxItemId=lockBoxItemId;
		this.serverId=serverId;
	}
}
