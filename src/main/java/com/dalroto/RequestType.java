/*
 * Kinds of request passed along with brand lookups and activity launches.
 */
package com.dalroto;

public enum RequestType {
	Scan, AppCodeEntry, Recent, Bookmark, Redirect, Search, Reminder, ShareEmail, ShareText, ShareTwitter, Other, PHOTO_DIARY
}
