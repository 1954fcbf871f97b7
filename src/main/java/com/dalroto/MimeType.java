package com.dalroto;

public class MimeType {

	// Content types
	public static final String HTML = "text/html";
	public static final String PDF = "application/pdf";
	public static final String MP3 = "audio/mp3";
	public static final String MP4 = "video/mp4";

	/**
	 * Determine the mime type for supplied url
	 */
	public static String getFromURL(String url){
		
		if(url.endsWith("mp4")){ // Video
			return MP4;
		} else if (url.endsWith("mp3")) {
			return MP3;
		} else if (url.endsWith("pdf")) {
			return PDF;
		} else { // Anything else, treat as web content
			return HTML;
		}
	}
}
