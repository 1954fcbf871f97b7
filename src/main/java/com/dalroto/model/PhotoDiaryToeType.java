/*
 * Pairs a type string with an int count.
 */
package com.dalroto.model;

public class PhotoDiaryToeType {
	private String toe_type;
	private int count;
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getToe_type() {
		return toe_type;
	}
	public void setToe_type(String toe_type) {
		this.toe_type = toe_type;
	}
	
	
}
