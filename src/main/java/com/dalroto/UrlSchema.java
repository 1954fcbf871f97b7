/*
 * Turns a deep-link Uri with host i and path v/keyword into a ViewBrandActivity launch for that
 * brand keyword, tagged as a scan request. It returns whether an activity was launched.
 */
package com.dalroto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalroto.activities.ViewBrandActivity;

import java.util.List;

public class UrlSchema {

	public static boolean checkMHLSchemaAndLaunchActivityIfApplicable(Context context, final Uri deepLinkUri) {
		boolean startedAppFromDeepLinkUrl = false;

		if ( deepLinkUri != null )
		{
			String host = null;
			String pathFirst = null;
			String pathSecond = null;

			List<String> deepLinkUriPathSegments = deepLinkUri.getPathSegments();

			// Fewer than two path segments leave host null, so the match below fails and false is
			// returned. Example: host i with path /v/abc launches with keyword abc.
			if ( deepLinkUriPathSegments != null && deepLinkUriPathSegments.size() > 1 )
			{
				host = deepLinkUri.getHost();
				pathFirst = deepLinkUriPathSegments.get(0);
				pathSecond = deepLinkUriPathSegments.get(1);
			}

			if ( host != null && host.equals("i") && pathFirst != null && pathFirst.equals("v") )
			{
				if ( pathSecond != null )
				{
					Intent intent = new Intent(context, ViewBrandActivity.class);
					intent.putExtra("brand_keyword", pathSecond);
					intent.putExtra("EXTRA_REQUEST_TYPE", RequestType.Scan);
					context.startActivity( intent );

					startedAppFromDeepLinkUrl = true;
				}
			}
		}
		
		return startedAppFromDeepLinkUrl;
	}
}
