/*
 * Holds three values read from a JSON object: a created timestamp and two ints.
 */
package com.dalroto.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MSISData
{

	private long created;
	
	private int pis;
	private int pyis;
	
	
	public long getCreated()
	{
		return created;
	}
	public void setCreated(long created)
	{
		this.created = created;
	}
	public int getPyis()
	{
		return pyis;
	}
	public void setPyis(int pyis)
	{
		this.pyis = pyis;
	}
	public int getPis()
	{
		return pis;
	}
	public void setPis(int pis)
	{
		this.pis = pis;
	}
	
	/**
	 * Each getter throws JSONException on a missing or wrong-typed key, and the catch only prints
	 * it. The fields read before the failure keep their values and the rest stay 0, so a partial
	 * object is returned. A null argument throws NullPointerException, which is not caught.
	 */
	public static MSISData parseJson(JSONObject msis)
	{
		
		MSISData msisData=new MSISData();
		try
		{
			msisData.created=msis.getLong("created");
			msisData.pis=msis.getInt("pis");
			msisData.pyis=msis.getInt("pyis");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return msisData;
	}
}
