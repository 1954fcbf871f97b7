/*
 * Callbacks reporting whether URLImageViewHelper got a downloaded file for the URL.
 */
package com.dalroto;

public interface URLImageViewHelperListener {

	void onImageLoadComplete();

	void onImageLoadFailed();
	
}
