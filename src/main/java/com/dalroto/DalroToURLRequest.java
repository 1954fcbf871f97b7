/*
 * Request subclass whose static getSiteURL builds a throwaway instance only to read the site_url
 * string resource through _getSiteURL.
 */
package com.dalroto;

import android.content.Context;

public class DalroToURLRequest extends MHLURLRequest {
	public DalroToURLRequest(Context context) {
		super(context);
	}

	public static String getSiteURL(Context context) {
		return new DalroToURLRequest(context)._getSiteURL(context);
	}
	
	protected String _getSiteURL(Context context) {
		return context.getString(R.string.site_url);
	}	
}
