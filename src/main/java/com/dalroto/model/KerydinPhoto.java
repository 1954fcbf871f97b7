/*
 * Holds one photo record: image link, creation text, two accelerometer readings, a label, a self
 * link and an int mark. The self link and mark are not set by the constructor and start as null
 * and 0.
 */
package com.dalroto.model;

public class KerydinPhoto {

	String imageLink;
	String created;
	int accelerometer_x;
	int accelerometer_y;
	String label;
	String selflink;
	int mark;

	/**
	 * The label sits between x and y in the argument list, so a caller that swaps the order still
	 * compiles but stores wrong values.
	 */
	public KerydinPhoto(String img, int x, String label, int y, String created) {
		this.imageLink = img;
		this.accelerometer_x = x;
		this.accelerometer_y = y;
		this.created = created;
		this.label = label;
	}

	public String getSelflink() {
		return selflink;
	}
	public void setSelflink(String selflink) {
		this.selflink = selflink;
	}
	public int getMark() {
		return mark;
	}
	public int getAccelerometer_x() {
		return accelerometer_x;
	}
	public void setAccelerometer_x(int accelerometer_x) {
		this.accelerometer_x = accelerometer_x;
	}
	public int getAccelerometer_y() {
		return accelerometer_y;
	}
	public void setAccelerometer_y(int accelerometer_y) {
		this.accelerometer_y = accelerometer_y;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getImageLink() {
		return imageLink;
	}
	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * Returns the two characters just before the last one. For "toe_12x" (length 7) that is
	 * substring(4, 6), giving "12". A label shorter than three characters throws
	 * StringIndexOutOfBoundsException, and a null label throws NullPointerException.
	 */
	public String getLabelString() {

		return label.substring(label.length()-3, label.length()-1);
	}
	public void setMark(int mark) {
		this.mark = mark;
	}

}
