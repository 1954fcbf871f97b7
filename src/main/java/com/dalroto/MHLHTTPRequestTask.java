/*
 * Sends one MHLURLRequest over HttpURLConnection on an AsyncTask background thread and passes the
 * response body to an optional callback on the UI thread. doInBackground checks for an argument, a
 * live context and a network. When offline it may record the request with RequestLog; when online
 * it first calls RequestLog.executeStoredRequests and then executeRequest. Missing input, no
 * network and I/O errors all give the empty string rather than null.
 */
package com.dalroto;

import android.content.Context;
import android.os.AsyncTask;

import com.dalroto.model.RequestLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class MHLHTTPRequestTask extends AsyncTask<MHLURLRequest, Void, String> {
	/**
	 * Held weakly so a running task does not keep an Activity alive; doInBackground and
	 * onPostExecute call get() on it, so it must be set before execute.
	 */
	WeakReference<Context> _context;
	MHLHTTPRequestTaskCallback callback;
	boolean _runRequestLaterIfNoConnection;	

	public MHLHTTPRequestTask() {
	}

	public MHLHTTPRequestTask(WeakReference<Context> context) {
		this(context, false);
	}

	public MHLHTTPRequestTask(WeakReference<Context> context, MHLHTTPRequestTaskCallback callback) {
		_context = context;
		this.callback = callback;
		_runRequestLaterIfNoConnection = false;
	}	
	
	public MHLHTTPRequestTask(WeakReference<Context> context, boolean runRequestLaterIfNoConnection) {
		_context = context;
		_runRequestLaterIfNoConnection = runRequestLaterIfNoConnection;
	}
	
	
	@Override
	protected String doInBackground(MHLURLRequest... arguments) {
		// Only arguments[0] is ever sent; any further requests are ignored.
		if(arguments.length <= 0 || _context.get() == null)
			return "";
		
		// Return empty if no network connection
		if(!Network.isAvailable(_context.get())){
			// If run later set, log the request
			if(_runRequestLaterIfNoConnection)
				RequestLog.log(arguments[0].getPath(), arguments[0].getHeaderString(), arguments[0].getPostDataString());
			
			return "";
		}
		
		// Online again: first send the requests kept while offline
		RequestLog.executeStoredRequests(_context.get());

		// Execute the request
		return executeRequest(arguments[0], _context.get());
	}

	public String executeRequest(MHLURLRequest request, Context context){
		String output = "";		
		HttpURLConnection conn = null;

		try {
			// Set up the connection
			URL url = new URL(request.getURL(context));			
			conn = (HttpURLConnection) url.openConnection();
			
			// Set headers
			Hashtable<String, String> headers = request.getHeaders();
			Enumeration<String> keys = headers.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				conn.addRequestProperty(key, headers.get(key));
			}
			
			// Set post data
			if(request.getPostDataString() != null && request.getPostDataString().length() > 0){
				// Non-empty post data makes the request a POST with that string as its body;
				// otherwise the connection keeps its default GET.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				// writeBytes keeps one byte per char, which is enough for the percent-encoded
				// values that getDataString produces.
				out.writeBytes(request.getPostDataString());
				out.flush();
				out.close();
			}

			// Get input from the connection
			InputStream input = conn.getInputStream();
			// getInputStream throws on error status codes, so such replies end in the catch and
			// the method returns the empty string.
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			StringBuilder sb = new StringBuilder();
			
			// Append all input
			String line;
			// readLine drops line breaks, so a body with the lines "a" and "b" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			} 
			output = sb.toString();
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		
		return output;
	}

	@Override
	protected void onPostExecute(String result) {
		// The callback is skipped once the context has been collected.
		if(callback != null && _context.get() != null)
			callback.onCallback(result);
		super.onPostExecute(result);
	}
	
	public interface MHLHTTPRequestTaskCallback {
		public void onCallback(String result);
	}
}
