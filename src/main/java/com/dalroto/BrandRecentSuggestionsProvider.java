/*
 * Serves search suggestions by running a synchronous web-service brand search on each query and
 * returning the hits as a suggestion cursor, while the parent class records recent queries in
 * query mode. The static contentid is appended to every search term.
 */
package com.dalroto;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dalroto.model.Brand;

import java.util.ArrayList;

public class BrandRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.dalroto.recentsprovider";
	public final static int MODE = DATABASE_MODE_QUERIES;
	/**
	 * Static and mutable, so a value set by other code is seen by every query of every instance;
	 * it is sent as the text after the colon, e.g. "shoes:0".
	 */
	public static long contentid = 0;
	
	public BrandRecentSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The first selection argument holds the typed text; without one, no cursor is returned.
		if (selectionArgs.length > 0) {
			ArrayList<Brand> results = Brand.searchUsingWebServiceSynchronously(getContext(), selectionArgs[0] + ":" + contentid);
			MatrixCursor cursor = new MatrixCursor(new String[] {
					BaseColumns._ID,
					SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
			});
	
			for (Brand b : results) {
				// brandId fills both the row id and the intent data id column, so a picked
				// suggestion carries the brand id.
				cursor.addRow(new Object[] { b.brandId, b.name, b.title, b.brandId });
			}
			return cursor;
		}
		return null; 
	}
}
