/*
 * Holds the data for one list cell: a title, a drawable resource id, whether the cell shows an
 * accessory, and whether it is highlighted. Only the highlight can change after construction.
 */
package com.dalroto.model;

import android.support.annotation.DrawableRes;

public class ImageAccessoryData
{
	private String title;

	/**
	 * A drawable resource id, not pixel data.
	 */
	@DrawableRes
	private int image;

	private boolean containsAccessory;

	private boolean highlighted;

	public ImageAccessoryData(String title, @DrawableRes int image, boolean containsAccessory, boolean highlighted)
	{
		this.title = title;
		this.image = image;
		this.containsAccessory = containsAccessory;
		this.highlighted = highlighted;
	}

	public String getTitle()
	{
		return title;
	}

	public int getImage()
	{
		return image;
	}

	public boolean isContainsAccessory()
	{
		return containsAccessory;
	}

	public boolean isHighlighted()
	{
		return highlighted;
	}

	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}
}
