package com.dalroto.model;

import android.content.Context;
import android.os.AsyncTask;

import com.alvanor.database.BSModel;
import com.dalroto.interfaces.HasBrand;
import com.dalroto.push.DeviceService;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;
import org.orman.sql.Query;

/**
 * Represents a Brand that is bookmarked by the user.
 */
@Entity
public class Bookmark extends BSModel<Bookmark> implements HasBrand {
    @PrimaryKey(autoIncrement = true)
    public long id;

    public Brand brand;

    public Date dateAccessed;
    public int sequence;

    public interface RemoveBookmarkCallback {
        void onRemove();
    }

    /**
     * The brand id is matched against the bookmark's brand column.
     */
    public static boolean exists(Brand brand) {
        return exists(Bookmark.class, C.eq("brand", Long.valueOf(brand.id)));
    }

    /**
     * At most one bookmark is kept per brand; this refreshes its access date or creates it.
     */
    public static void log(Brand brand) {
        Bookmark bookmark = Bookmark.find(Bookmark.class, C.eq("brand", brand.id));

        // create a new bookmark if none exists for this brand
        if (bookmark == null) {
            bookmark = new Bookmark();
        }

        bookmark.brand = brand;
        bookmark.dateAccessed = new Date();
        bookmark.save();
    }

    public static void remove(Context context, Brand brand) {
        Bookmark bookmark = Bookmark.find(Bookmark.class, C.eq("brand", brand.id));

        if (bookmark == null) {
            return;
        }

        bookmark.delete(context);
    }

    /**
     * Runs off the UI thread. Each bookmark's list position becomes its sequence, e.g. the first
     * bookmark gets 0.
     */
    public static void saveBookmarkSequences(List<Bookmark> bookmarks) {
        new SaveBookmarkSequencesTask(bookmarks).execute();
    }

    public static void removeBookmark(WeakReference<Context> contextweak, Bookmark bookmark, RemoveBookmarkCallback callback) {
        new RemoveBookmarkTask(contextweak, callback).execute(bookmark);
    }

    /**
     * Removing a bookmark may also remove its brand, which needs a Context, so the no-argument
     * delete is blocked.
     */
    @Override
    public void delete() {
        throw new RuntimeException("Use delete(Context context) to delete a brand.");
    }

    public void delete(Context context) {
        super.delete();

        // The brand goes too only when no Recent holds it.
        // Passes whether the brand keyword contains "HCP" to the brand delete.
        if (brand.getRecent() == null)
            brand.delete(context, brand.keyword.contains("HCP"));
    }

    /*
    BOILER PLATE CODE
     */
    @Override
    public Brand getBrand() {
        return brand;
    }

    /**
     * True when any bookmarked brand has has_update set. The count comes back as text, so it is
     * compared with "0".
     */
    public static boolean hasUpdates() {
        Query query = new Query("SELECT count(*) FROM bookmarks, brands " +
                "WHERE bookmarks.brand = brands.id AND brands.has_update = 1");
        String recordCount = (String) Model.fetchSingleValue(query);

        return !recordCount.equals("0");
    }

    /*
    TASKS
     */
    private static class SaveBookmarkSequencesTask extends AsyncTask<Void, Void, Void> {
        List<Bookmark> bookmarks;

        private SaveBookmarkSequencesTask(List<Bookmark> bookmarks) {
            this.bookmarks = bookmarks;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < bookmarks.size(); i++) {
                Bookmark bookmark = bookmarks.get(i);

                String query = String.format("UPDATE bookmarks SET sequence = %d WHERE id = %d",
                        i, bookmark.id);

                Model.execute(new Query(query));
            }

            return null;
        }
    }

    private static class RemoveBookmarkTask extends AsyncTask<Bookmark, Void, Integer> {

        WeakReference<Context> context;
        RemoveBookmarkCallback callback;

        public RemoveBookmarkTask(WeakReference<Context> context, RemoveBookmarkCallback callback) {

            this.context = context;
            this.callback = callback;
        }

        /**
         * Only the first bookmark passed is removed. The context may already be collected, in
         * which case null is passed along.
         */
        @Override
        protected Integer doInBackground(Bookmark... bookmarks) {

            Bookmark bookmark = bookmarks[0];
            bookmark.delete(context.get());

            // trigger device service update notification on server
            DeviceService deviceService = DeviceService.getInstance();
            deviceService.updateItemsOnServer(context.get());

            return 1;
        }

        /**
         * Called on the UI thread when the execution completes.
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            // The callback runs only if the context is still alive.
            if (callback != null) {

                if (this.context.get() != null) {

                    callback.onRemove();
                }
            }
        }
    }
}
