/*
 * Describes an image saved to the lock box and stores it as a database row. The constructor takes
 * the title from the URL path. It also copies the copay and discount flags, the card and group
 * numbers, and the content id from the given Content. delete() removes the image file on disk only
 * when no other row still points at it. Two static helpers serve the add-to-lock-box flow: one
 * checks whether a copay or discount image already exists for a Content, and the other shows a
 * dialog saying so.
 */
package com.dalroto.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alvanor.database.BSModel;
import com.dalroto.R;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

@Entity
public class HealthImage extends BSModel<HealthImage> implements Serializable
{
	private static final transient long serialVersionUID = 1L;

	@PrimaryKey(autoIncrement=true)
	public long id;
	
	public Date created;
	public String url, title, subTitle, localPath;
	public long contentId, contentIdNumber;

	public String cardNumber, groupNumber;
	public boolean isCopay, isDiscount;
	
	public HealthImage()
	{
	}

	/**
	 * Shortcut for an image that is neither copay nor discount and has no group or card number.
	 */
	public HealthImage(String url, String localPath, String subTitle, Content content)
	{
		this(url, localPath, subTitle, content, false, false, null, null);
	}
	
	public HealthImage(String url, String localPath, String subTitle, Content content, boolean isCopay, boolean isDiscount, String groupNumber, String cardNumber)
	{
		this.url = url;
		this.localPath = localPath;
		
		String[] frags = this.url.split("/");
		
		if (frags[frags.length - 1].startsWith("?"))
		{
			if (frags.length > 1)
				//Use the segment before the query
				this.title = frags[frags.length - 2];
			else
				//No other segment available
				this.title = "None";
		}
		else
		{
			this.title=frags[frags.length-1];
		}
		
		this.subTitle=subTitle;
		this.created=new Date();
		
		this.isCopay = isCopay;
		this.isDiscount = isDiscount;
		this.contentId = content.contentId;
		
		this.groupNumber = groupNumber;
		this.cardNumber = cardNumber;
	}
	
	@Override
	public void delete()
	{
		// The file on disk is removed only when the query finds no other HealthImage row with
		// this local_path; the row itself is removed afterwards by super.delete().
		if(!(exists(HealthImage.class, C.and(C.eq("local_path",localPath), C.notEq("id", id))))){
			
			// A null or empty path has no file to remove, so only the row is deleted.
			if(this.localPath!=null && this.localPath.length()>0){
				File file = new File(this.localPath);
				if(file.exists()){
					file.delete();
				}
			}
		}
		super.delete();
	}
	
	/**
	 * Only rows with the copay or the discount flag count, so a plain image saved for the same
	 * content does not make this true.
	 */
	public static boolean hasAlreadyAddedToLockbox(Content content)
	{
		return HealthImage.exists(HealthImage.class, C.and(C.or(C.eq("is_copay", true), C.eq("is_discount", true)), C.eq("content_id", content.contentId)));
	}
	
	public static void showAlreadyAddedToLockboxMessage(final Activity context, Content content)
	{
		String message = null;
		
		// When the content has neither flag, message stays null and the dialog shows only its
		// title.
		if (content.isCopay)
			message = context.getString(R.string.already_added_copay_message);
		else if (content.isDiscount)
			message = context.getString(R.string.already_added_discount_message);
		
		// Not cancelable, so back or an outside tap cannot close it. The Dismiss button is the
		// only way out, and it also finishes the calling Activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(context.getString(R.string.already_added)).setMessage(message).setCancelable(false);

		builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				context.finish();
			}
		});

		final AlertDialog alert = builder.create();

		alert.show();
	}
}
