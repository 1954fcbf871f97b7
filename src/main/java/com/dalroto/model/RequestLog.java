/*
 * Persists requests that need to be sent again, each row holding path, header text, post text and
 * creation time, and later replays them. log builds a row through the private constructor and
 * saves it at once. executeStoredRequests loads every row, clears the table, then sends each one
 * through a new request task.
 */
package com.dalroto.model;

import android.content.Context;

import com.alvanor.database.BSModel;
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;

import java.util.Date;
import java.util.List;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;

/**
 * Stores URLs to requests that couldn't be completed so we can execute them later
 */
@Entity
public class RequestLog extends BSModel<RequestLog> {

	public RequestLog() {}

	@PrimaryKey(autoIncrement = true)
	public long id;
	
	public String path;
	public Date createDate;
	public String headerData;
	public String postData;
	
	/**
	 * Create request log and save it
	 */
	public static void log(String path, String headerData, String postData){
		new RequestLog(path, headerData, postData).save();
	}
	
	private RequestLog(String path, String headerData, String postData){
		this.path=path;
		this.createDate=new Date();
		this.headerData=headerData;
		this.postData=postData;
	}

	public static void executeStoredRequests(Context context){
		List<RequestLog> requests = RequestLog.findAll(RequestLog.class);
		// Rows are deleted before any request is sent, so the loop below works only from the list
		// already loaded in memory.
		if(requests.size()>0) RequestLog.deleteAll(RequestLog.class);
		
		for(RequestLog requestLog : requests){
			MHLURLRequest request = new MHLURLRequest(context);
			request.setPath(requestLog.path);
			request.addPostData(requestLog.postData);
			request.addHeaders(requestLog.headerData);
			new MHLHTTPRequestTask().executeRequest(request, context);
		}
	}
}
