/*
 * Pairs a title and description with a Google Maps LatLng position. The constructor stores its
 * three values through the setters.
 */
package com.dalroto.model;

import com.google.android.gms.maps.model.LatLng;

public class Location
{

	private String _title;
	private String _description;
	private LatLng _latLng;
	
	public String getTitle()
	{
		return _title;
	}
	
	public void setTitle(String title)
	{
		_title = title;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public void setDescription(String description)
	{
		_description = description;
	}
	
	public LatLng getLatLng()
	{
		return _latLng;
	}
	
	public void setLatLng(LatLng latLng)
	{
		_latLng = latLng;
	}
	
	public Location(String title,String description, LatLng latLng)
	{
		this.setTitle(title);
		this.setDescription(description);
		this.setLatLng(latLng);
	}
	
}
