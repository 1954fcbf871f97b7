/*
 * Holds one patient record built from link strings and names, and can be serialized to pass
 * between components. The local id and the local flag are set through setters after construction.
 * Until then they stay 0 and false. toString prints only the self link and the two names.
 */
package com.dalroto.model;

import java.io.Serializable;

public class KerydinPatient implements Serializable{

	private String selfLink;
	private String first_name;
	private String last_name;
	private String photosLink;
	private String prescriberLink;
	private String role;

	private long local_id;
	private boolean isLocal;

	
	/**
	 * Parameter order differs from field order: self, prescriber, photos, then first name, last
	 * name and role.
	 */
	public KerydinPatient (String self, String prescriber, String photos, String first_name, String last_name, String role){
		this.selfLink = self;
		this.prescriberLink = prescriber;
		this.photosLink = photos;
		this.first_name = first_name;
		this.last_name = last_name;
		this.role = role;
	}

	public long getLocal_id() {
		return local_id;
	}
	
	public void setLocal_id(long local_id) {
		this.local_id = local_id;
	}
	
	/**
	 * false unless setIsLocal(true) has been called.
	 */
	public boolean isLocal() {
		return isLocal;
	}

	public void setIsLocal(boolean isL) {
		this.isLocal = isL;
	}

	public String getPrescriberLink() {
		return prescriberLink;
	}
	
	public void setPrescriberLink(String prescriberLink) {
		this.prescriberLink = prescriberLink;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	
	public String getPhotosLink() {
		return photosLink;
	}
	
	public void setPhotosLink(String photosLink) {
		this.photosLink = photosLink;
	}
	
	public String getRole() {
		return role;
	}
	
	public void setRole(String role) {
		this.role = role;
	}

	public String getSelfLink() {
		return selfLink;
	}

	@Override
	public String toString() {
		// The photos link, prescriber link, role and local fields are left out of this text.
		return "self: "+selfLink+"\nfirst_name: "+first_name+"\nlast_name: "+last_name;
	}


	public void setSelfLink(String selfLink) {
		this.selfLink = selfLink;
	}

}
