/*
 * Holds one request's path, headers and form-style post fields, and turns them into the URL and
 * encoded strings that MHLHTTPRequestTask sends. The constructor preloads language, API-version,
 * device-UUID and request-type headers; callers then set the path and add data. Headers and post
 * values are kept in Hashtables, so the order of pairs in getDataString output is not fixed.
 */
package com.dalroto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;

import com.dalroto.push.DeviceService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Params for url requests, with a built in POST abilities
 */
public class MHLURLRequest {

	private Hashtable<String, String> postData;
	private Hashtable<String, String> headers;
	private String path;

	public MHLURLRequest(Context context) {
		this(context, RequestType.Other);
	}

	public MHLURLRequest(Context context, RequestType requestType) {
		postData = new Hashtable<String, String>();
		headers = new Hashtable<String, String>();

		// Header: Language
		addHeader("Accept-Language", Locale.getDefault().getLanguage());
		
		// Header: API Version
		try {
			// Reads BS_API_VERSION from the app manifest meta-data; Bundle.getInt gives 0 when the
			// key is absent, and a failed lookup just leaves the header out.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			if(aBundle != null){
				addHeader("MHL-API-Version", String.format("%d", aBundle.getInt("BS_API_VERSION")));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}		
		
		// Header: UUID
		String uuid = DeviceService.getDeviceUUID(context);
		if(uuid != null){
			addHeader("MHL-UUID", uuid);
		}
		
		// Header: Request Type
		if(requestType != null){
			addHeader("MHL-Request-Type", requestType.toString());
		}
		
	}	

	/**
	 * setPath must have been called first. A path matching Patterns.WEB_URL is returned as it is;
	 * anything else is appended directly to the site_url resource with no separator added.
	 */
	public String getURL(Context context) {
		// If supplied path is a full web URL, it is a link to another site
		// Return just the path in this case
		if(Patterns.WEB_URL.matcher(path).matches())
			return path;
		
		// Otherwise, append the request path to the "site_url" string resource
		return getSiteURL(context) + path;
	}
	
	public static String getSiteURL(Context context) {
		return context.getString(R.string.site_url);
	}

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		// Drops a single leading slash: "/api/login" becomes "api/login", while "//x" becomes
		// "/x".
		this.path = path.startsWith("/") ? path.substring(1, path.length()) : path;
	}
	
	public void clearHeaders() {
		headers.clear();
	}
	
	public void addHeader(String name, String value) {
		if (name != null && value != null)
			headers.put(name, value);
	}
	
	public void addHeaders(String allHeaders) {
		if (allHeaders == null)
			return;

		// Split on the param pairs
		String[] paramPairs = allHeaders.split("&");
		for (String pair : paramPairs) {
			// A pair must split into exactly two parts: "a=1&b=2" adds two headers, while "a=" or
			// "a=1=2" are skipped. Header values are stored as written, not URI-decoded.
			String[] parts = pair.split("=");
			if (parts.length == 2)
				addHeader(parts[0], parts[1]);
		}

	}	

	public Hashtable<String, String> getHeaders() {
		return headers;
	}

	public Hashtable<String, String> getPostData() {
		return postData;
	}
	
	public void clearPostData() {
		postData.clear();
	}

	public void addPostData(String name, String value) {
		if (name != null && value != null)
			postData.put(name, value);
	}
	
	public void addPostData(String allParams) {
		if (allParams == null)
			return;

		// Split on the param pairs
		String[] paramPairs = allParams.split("&");
		for (String pair : paramPairs) {
			// Values are URI-decoded here and re-encoded by getDataString, so a string from
			// getPostDataString can be fed back in.
			String[] parts = pair.split("=");
			if (parts.length == 2)
				addPostData(parts[0], Uri.decode(parts[1]));
		}
	}
	
	public String getPostDataString() {
		return getDataString(postData);
	}
	
	public String getHeaderString() {
		return getDataString(headers);
	}	
	
	public String getDataString(Hashtable<String, String> params) {
		if(params == null)
			return null;
		
		Enumeration<String> keys = params.keys();

		StringBuilder asString = new StringBuilder();

		while (keys.hasMoreElements()) {
			if (asString.length() != 0)
				asString.append("&");

			String key = keys.nextElement();
			
			// Only values are encoded and keys go in unchanged: {name=a b} yields "name=a%20b",
			// and an empty table yields the empty string.
			asString.append(String.format("%s=%s", key, Uri.encode(params.get(key))));
		}

		return asString.toString();		
	}
	
	public void setBrandCredentials(BrandCredentials credentials) {
		if(credentials == null)
			return;
		
		addPostData("username", credentials.getUsername());
		addPostData("token", credentials.getToken());
	}	
}
