/*
 * Holds a serializable username and token pair and matches it against the username and token
 * fields of a Brand.
 */
package com.dalroto;

import com.dalroto.model.Brand;

import java.io.Serializable;

public class BrandCredentials implements Serializable {
	
	private static final long serialVersionUID = -442214699074213084L;
	private String username;
	private String token;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	
	public BrandCredentials(String aUsername, String aToken) {
		setUsername(aUsername); setToken(aToken);
	}
	
	/**
	 * When all four values are non-null, both username and token must match; otherwise, if both
	 * tokens are non-null, the token alone decides; any other case is false. Example: null
	 * usernames with equal tokens gives true.
	 */
	public boolean check(Brand aBrand) {
		boolean rlt = username != null && aBrand.username != null && token != null && aBrand.token != null
				? username.equals(aBrand.username) && token.equals(aBrand.token)
				: token != null && aBrand.token != null
				? token.equals(aBrand.token)
				: false;
		return rlt;
	}

}
