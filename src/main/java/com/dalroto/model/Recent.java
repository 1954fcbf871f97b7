/*
 * Stores when the user last opened a brand, as one database row per brand. log() creates or
 * refreshes that row. delete(Context) tears down everything tied to the brand: its preferences,
 * its photo diary files and rows, the brand itself, and then the row. The plain delete() throws so
 * this cleanup cannot be skipped. The two AsyncTasks run a server refresh or a delete off the main
 * thread and report back through DeleteRecentCallback. The class also works as a Comparator that
 * keeps non-deletable brands first and orders the rest by most recent access.
 */
package com.dalroto.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alvanor.database.BSModel;
import com.dalroto.audit.AppAudit;
import com.dalroto.interfaces.HasBrand;
import com.dalroto.push.DeviceService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Date;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;
import org.orman.sql.Query;

@Entity
public class Recent extends BSModel<Recent> implements HasBrand, Comparator<Recent>
{
	@PrimaryKey(autoIncrement=true)
	public long id;
	
	public Brand brand;
	public Date dateAccessed;
	
	public Recent()
	{
		
	}
	
	/**
	 * Looks up the row by the brand's id. With no match a new row is created, so each brand keeps
	 * at most one row here, and every call refreshes its timestamp.
	 */
	public static void log(Brand brand)
	{
		Recent recent=Recent.find(Recent.class, C.eq("brand", brand.id));
		if(recent==null)
		{
			recent=new Recent();
			recent.brand=brand;
		}
		recent.dateAccessed=new Date();
		recent.save();
	}
	
	@Override
	public void delete()
	{
		throw new RuntimeException("Use delete(Context context) to delete a brand.");
	}
	
	/**
	 * The order matters. Preferences and the photo diary are cleared while brand is still set and
	 * before brand.delete. The Recent row is deleted last. A null brand removes only the row. A
	 * null brand.keyword throws NullPointerException in the brand.delete call.
	 */
	public void delete(Context context)
	{
		if(brand==null)
		{
			super.delete();
			return;
		}
		AppAudit.logRemove(context, brand);
		// Each brand keeps two preference files, one named by brand.name and one by brandId, and
		// both are emptied here.
		SharedPreferences.Editor editor=context.getSharedPreferences(brand.name, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.apply();

		SharedPreferences.Editor editor2=context.getSharedPreferences(String.valueOf(brand.brandId), Context.MODE_PRIVATE).edit();
		editor2.clear();
		editor2.apply();

		if(PhotoDiary.findByBrandId(brand.brandId, context) != null) {
			deletePhotoDiary(PhotoDiary.findByBrandId(brand.brandId, context));
		}
		if(brand.is_clinical_flag){
			// After the clear above, these placeholder values are the only entries written back
			// into the brand.name preference file.
			editor.putString("CLINICAL_PASSWORD_KEY","nothing");
			editor.putString("CLINICAL_USERNAME_KEY","nothing");
			editor.apply();
		}

		brand.delete(context, brand.keyword.contains("HCP"));
		super.delete();
	}

	/**
	 * Loads the default app and pulls server updates in the background. The callback's onDelete is
	 * then called on the main thread if the context is still alive.
	 */
	public static void recentRequest(WeakReference<Context> context,DeleteRecentCallback callback){
		new RecentRequestTask(context,callback).execute();
	}

	/**
	 * Deletes r in the background through delete(Context) and then pushes the item list to the
	 * server.
	 */
	public static void deleteRecent(WeakReference<Context> context, Recent r, DeleteRecentCallback callback){
		new DeleteRecentTask(context,callback).execute(r);
	}

	private static class RecentRequestTask extends AsyncTask<Void,Void,Void>{

		WeakReference<Context> context;
		DeleteRecentCallback callback;

		public RecentRequestTask(WeakReference<Context> context,DeleteRecentCallback callback){
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; nothing is done once the context has been collected.
			Context ctx = context.get();
			if (ctx == null)
				return null;
			Brand.loadDefaultMHLAppSynchronously(ctx);
			DeviceService.getInstance().getUpdatesFromServerSynchronously(ctx);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (callback != null && context.get() != null) {
				callback.onDelete();
			}
		}
	}

	/**
	 * Returns 0 when the context was collected before the work started and 1 after a delete.
	 * onPostExecute ignores this value. Only params[0] is deleted.
	 */
	private static class DeleteRecentTask extends AsyncTask<Recent,Void,Integer>{

		WeakReference<Context> context;
		DeleteRecentCallback callback;

		public DeleteRecentTask(WeakReference<Context> context,DeleteRecentCallback callback){
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(Recent... params) {
			Context ctx = context.get();
			if (ctx == null) {
				return 0;
			}
			params[0].delete(ctx);
			DeviceService.getInstance().updateItemsOnServer(ctx);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer aVoid) {
			super.onPostExecute(aVoid);
			if (callback != null && context.get() != null) {
				callback.onDelete();
			}
		}
	}

	public interface DeleteRecentCallback {
		void onDelete();
	}

	@Override
	public Brand getBrand() {
		return brand;
	}

	/**
	 * Counts the recents whose brand has has_update = 1. The count comes back as a String, so any
	 * value other than "0" means true.
	 */
	public static boolean hasUpdates(){
		Query query=new Query("SELECT count(*) FROM recents, brands WHERE recents.brand = brands.id AND brands.has_update = 1");
		String count=(String) Model.fetchSingleValue(query);
		return !count.equals("0");
	}

	/**
	 * With a deletable lhs and a non-deletable rhs, 1 is returned, so rhs sorts first. When both
	 * have the same deletability the order comes from the dates reversed: an lhs accessed later
	 * than rhs makes rhs.compareTo(lhs) negative, so newer rows come first.
	 */
	@Override
	public int compare(Recent lhs, Recent rhs) {
		//Non-deletable brands stay at the top of the list
		if(!(rhs.brand.isDeletable)&&lhs.brand.isDeletable)
		{
			return 1;
		}
		else if(!(lhs.brand.isDeletable)&&rhs.brand.isDeletable)
		{
			return -1;
		}
		return (rhs.dateAccessed.compareTo(lhs.dateAccessed));
	}

	/**
	 * Removes each entry's image file before its row, first for the diary's own entries and then
	 * for each patient's entries. Each patient row is deleted after its entries, and the diary
	 * last, so no child row is left pointing at a removed parent. The result of File.delete is
	 * ignored.
	 */
	private void deletePhotoDiary(PhotoDiary diary){
		for(PhotoDiaryEntry entry: diary.entries){
			if(entry.toe_image_file_path!=null) new File(entry.toe_image_file_path).delete();
			entry.delete();
		}
		for(PhotoDiaryHCPPatient patient: diary.patiententries){
			for(PhotoDiaryEntry entry: patient.entries){
				if(entry.toe_image_file_path!=null) new File(entry.toe_image_file_path).delete();
				entry.delete();
			}
			patient.delete();
		}
		diary.delete();
	}
}
