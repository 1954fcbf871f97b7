/*
 * Persisted dose option of a Reminder; parseJsonObject builds one from a JSON entry and downloads
 * its photo to a local file path.
 */
package com.dalroto.model;

import android.content.Context;

import com.alvanor.database.BSModel;
import com.dalroto.DownloadFilesTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;

@Entity
public class ReminderDose extends BSModel<ReminderDose>
{				
	@PrimaryKey(autoIncrement = true)
	public long id;
	
	public String photoURL;
	public String photoLocalPath;
	public String amount;
	public int seq;	
	
	@ManyToOne
	public Reminder reminder;	
	
	public static ReminderDose parseJsonObject (Context context, JSONObject object, Reminder reminder)
	{
		try
		{
			ReminderDose dose = new ReminderDose();
			dose.reminder = reminder;
			
					
			dose.amount = object.getString("amount");
			
			// Without an "order" key seq stays 0, which getOrderedDoses sorts first.
			if (object.has("order"))
				dose.seq = object.getInt("order");
			
			dose.photoURL = object.getString("photo_url");
			
			// The download blocks the calling thread; when it yields no file, photoLocalPath stays
			// null.
			if (dose.photoURL != null && dose.photoURL.trim().length() > 0)
			{
				DownloadFilesTask task = new DownloadFilesTask(new WeakReference<Context>(context), null);
				List<File> files = task.executeSynchronously(dose.photoURL);
				if (files != null && files.size() > 0)
				{
					File photo = files.get(0);
					dose.photoLocalPath = photo.getAbsolutePath();
				}
			}
			
			// The dose is not saved here; parseJson saves it.
			return dose;
		} catch (JSONException e)
		{
			// A missing amount or photo_url ends in null, which parseJson skips.
			return null;
		}
	}
}
