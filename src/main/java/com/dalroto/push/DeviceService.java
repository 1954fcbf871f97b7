/*
 * Syncs the device's item lists with the server in both directions through a lazily created
 * singleton, although no method reads or writes instance state and two of the methods are static.
 * Uploads run either on a fresh thread through updateItemsOnServer or on the caller's thread
 * through the synchronous variant. The download exists only as a synchronous call, so its network
 * work runs on whichever thread calls it. State shared between calls lives in database rows
 * (Recent, Bookmark, Brand, LockBoxItemTracker) and in one preferences entry for the UUID. JSON
 * errors are caught and printed rather than passed to callers.
 */
package com.dalroto.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.model.Bookmark;
import com.dalroto.model.Brand;
import com.dalroto.model.HealthCameraImage;
import com.dalroto.model.HealthImage;
import com.dalroto.model.HealthNote;
import com.dalroto.model.HealthWebsite;
import com.dalroto.model.LockBoxItemTracker;
import com.dalroto.model.PDF;
import com.dalroto.model.Recent;
import com.dalroto.model.Reminder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.sql.C;

import java.util.List;
import java.util.UUID;

/**
 * Keeps the server informed of this device's items (recents, bookmarks, reminders, lock box
 * items) and takes the server's recents, bookmarks and brand updates back into the database.
 * Every request carries the device UUID in the MHL-UUID header (see MHLURLRequest).
 *
 * POST d/items, field items = {"recents":[brandId...],"bookmarks":[brandId...],
 * "reminders":[reminderId...],"lockbox":[{"id":localId,"type":"HealthNote"}...]}
 * answers {"lockbox":[{"id":localId,"server_id":serverId}...]}.
 * GET d/items answers {"recents":[brandId...],"bookmarks":[brandId...],"updated":[brandId...]}.
 * POST d/lockbox/delete, field server_id.
 */
public class DeviceService {

    /**
     * The same path serves the upload in updateItemsOnServerSynchronously, which adds post data,
     * and the download in getUpdatesFromServerSynchronously, which adds none.
     */
    private static final String ITEMS_PATH = "d/items";
    private static final String LOCK_BOX_DELETE_PATH = "d/lockbox/delete";
    /**
     * Changing this file name or the key below makes the next getDeviceUUID call generate a fresh
     * UUID, so the server sees a new device.
     */
    private static final String PREFERENCES_NAME = "DEVICE_SERVICE_PREFERENCES";
    private static final String DEVICE_UUID_KEY = "DEVICE_UUID";

    /**
     * Set on first getInstance; the synchronized method keeps two threads from creating two
     * instances.
     */
    private static DeviceService deviceService;

    private DeviceService() {
    }

    public static synchronized DeviceService getInstance() {
        if (deviceService == null) {
            deviceService = new DeviceService();
        }
        return deviceService;
    }

    /**
     * One random UUID per installation, made on first use and kept in preferences.
     */
    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(DEVICE_UUID_KEY, null);
        // Null on first use or after the app's data is cleared. apply() updates the in-memory
        // preferences at once and writes to disk in the background, so a later call in the same
        // process returns the same UUID.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public void updateItemsOnServer(final Context context) {
        // Each call starts its own thread with no queuing, so two calls can run at the same time
        // and post overlapping lists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateItemsOnServerSynchronously(context);
            }
        }).start();
    }

    /**
     * Sends the item lists and saves the server ids the answer gives for lock box items.
     */
    public void updateItemsOnServerSynchronously(Context context) {
        try {
            JSONArray recents = new JSONArray();
            // Recents whose brand is null are skipped, so the array can be shorter than the table.
            for (Recent recent : Recent.findAll(Recent.class)) {
                if (recent.brand != null) {
                    recents.put(recent.brand.brandId);
                }
            }
            JSONArray bookmarks = new JSONArray();
            // The sort spec orders bookmarks by their sequence column, so the array follows that
            // order.
            for (Bookmark bookmark : Bookmark.findAll(Bookmark.class, new String[]{"+Bookmark.sequence"})) {
                if (bookmark.brand != null) {
                    bookmarks.put(bookmark.brand.brandId);
                }
            }
            JSONArray reminders = new JSONArray();
            for (Reminder reminder : Reminder.findAll(Reminder.class)) {
                reminders.put(reminder.reminderId);
            }
            // Each lock box entry carries its class's simple name as well as its local id, because
            // ids from the five tables could coincide.
            JSONArray lockBox = new JSONArray();
            for (HealthNote item : HealthNote.findAll(HealthNote.class)) {
                lockBox.put(lockBoxItem(item.id, HealthNote.class));
            }
            for (HealthImage item : HealthImage.findAll(HealthImage.class)) {
                lockBox.put(lockBoxItem(item.id, HealthImage.class));
            }
            for (HealthCameraImage item : HealthCameraImage.findAll(HealthCameraImage.class)) {
                lockBox.put(lockBoxItem(item.id, HealthCameraImage.class));
            }
            for (HealthWebsite item : HealthWebsite.findAll(HealthWebsite.class)) {
                lockBox.put(lockBoxItem(item.id, HealthWebsite.class));
            }
            for (PDF item : PDF.findAll(PDF.class)) {
                lockBox.put(lockBoxItem(item.id, PDF.class));
            }

            JSONObject items = new JSONObject();
            items.put("recents", recents);
            items.put("bookmarks", bookmarks);
            items.put("reminders", reminders);
            items.put("lockbox", lockBox);

            MHLURLRequest request = new MHLURLRequest(context);
            request.setPath(ITEMS_PATH);
            request.addPostData("items", items.toString());
            String response = new MHLHTTPRequestTask().executeRequest(request, context);

            // optJSONArray gives null when the key is missing or is not an array; in that case no
            // tracker is touched.
            JSONArray trackers = new JSONObject(response).optJSONArray("lockbox");
            if (trackers != null) {
                for (int i = 0; i < trackers.length(); i++) {
                    JSONObject tracked = trackers.getJSONObject(i);
                    long itemId = tracked.getLong("id");
                    // This is an upsert keyed on the local item id. For example, an answer entry
                    // {"id":7,"server_id":42} with no tracker for 7 creates LockBoxItemTracker(7,
                    // 42). If a tracker for 7 already exists, its serverId is overwritten with 42.
                    LockBoxItemTracker tracker = LockBoxItemTracker.find(LockBoxItemTracker.class, C.eq("lock_box_item_id", itemId));
                    if (tracker == null) {
                        tracker = new LockBoxItemTracker(itemId, tracked.getLong("server_id"));
                    } else {
                        tracker.serverId = tracked.getLong("server_id");
                    }
                    tracker.save();
                }
            }
        } catch (JSONException e) {
            // A parse error part way through the loop keeps the trackers saved before it.
            e.printStackTrace();
        }
    }

    /**
     * Flags the brands the server reports as updated, and adds a Recent or Bookmark row for each
     * locally stored brand the server lists that has none yet.
     */
    public void getUpdatesFromServerSynchronously(Context context) {
        // No post data is added here, unlike the upload.
        MHLURLRequest request = new MHLURLRequest(context);
        request.setPath(ITEMS_PATH);
        String response = new MHLHTTPRequestTask().executeRequest(request, context);
        try {
            JSONObject items = new JSONObject(response);

            JSONArray updated = items.optJSONArray("updated");
            if (updated != null) {
                for (int i = 0; i < updated.length(); i++) {
                    // One brand id can match several Brand rows, and every one of them is flagged.
                    for (Brand brand : Brand.findAllByBrandId(updated.getLong(i))) {
                        brand.hasUpdate = true;
                        brand.save();
                    }
                }
            }

            JSONArray recents = items.optJSONArray("recents");
            if (recents != null) {
                for (int i = 0; i < recents.length(); i++) {
                    Brand brand = Brand.findByBrandId(recents.getLong(i));
                    // Ids with no local brand are ignored, and brands that already have a Recent
                    // are left alone, so repeating the sync adds no duplicates.
                    if (brand != null && brand.getRecent() == null) {
                        Recent.log(brand);
                    }
                }
            }

            JSONArray bookmarks = items.optJSONArray("bookmarks");
            if (bookmarks != null) {
                for (int i = 0; i < bookmarks.length(); i++) {
                    Brand brand = Brand.findByBrandId(bookmarks.getLong(i));
                    // Same rule as for recents: only local brands without a Bookmark get one.
                    if (brand != null && brand.getBookmark() == null) {
                        Bookmark.log(brand);
                    }
                }
            }
        } catch (JSONException e) {
            // Flags and rows saved before a parse error stay saved.
            e.printStackTrace();
        }
    }

    /**
     * Asks the server, in the background, to delete its copy of a lock box item, then removes the
     * item's tracker row.
     */
    public static void deleteLockBoxItemFromServer(final Context context, final long itemId, final long serverId) {
        // The tracker is deleted after the request returns, whatever the response, because the
        // response is never read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MHLURLRequest request = new MHLURLRequest(context);
                request.setPath(LOCK_BOX_DELETE_PATH);
                request.addPostData("server_id", String.valueOf(serverId));
                new MHLHTTPRequestTask().executeRequest(request, context);

                // Both ids must match, so a tracker that updateItemsOnServerSynchronously has
                // since given a newer server id survives.
                LockBoxItemTracker.delete(LockBoxItemTracker.class,
                        C.and(C.eq("lock_box_item_id", itemId), C.eq("server_id", serverId)));
            }
        }).start();
    }

    /**
     * For example, lockBoxItem(3, PDF.class) gives {"id":3,"type":"PDF"}.
     */
    private static JSONObject lockBoxItem(long id, Class<?> type) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", id);
        item.put("type", type.getSimpleName());
        return item;
    }
}
