/*
 * Stores one brand content item as a database row and turns it into the Android action that opens
 * it. parseJson looks up a row by the server id in contentId, copies every JSON field over it and
 * saves it. On a first load it can mark the item and its brand tree as updated through
 * enableHasUpdate. getIntent picks the target screen from contentType and the content string. The
 * schedule and remove methods build matching alarm broadcasts that fire at the brand's
 * timedActionsBegan plus timeShownAfter.
 */
package com.dalroto.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.alvanor.database.BSModel;
import com.dalroto.AlarmReceiver;
import com.dalroto.DownloadFilesTask;
import com.dalroto.MimeType;
import com.dalroto.Network;
import com.dalroto.activities.DoseImageLogActivity;
import com.dalroto.activities.FormsActivity;
import com.dalroto.activities.GenericReminderActivity;
import com.dalroto.activities.HealthNoteActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryHCPActivity;
import com.dalroto.activities.PhotoDiaryToesActivity;
import com.dalroto.activities.ReminderActivity;
import com.dalroto.activities.RxReminderActivity;
import com.dalroto.activities.SearchBrandsActivity;
import com.dalroto.activities.TextActivity;
import com.dalroto.activities.UserStatusActivity;
import com.dalroto.activities.VideoPlayerActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewDiaryGenericActivity;
import com.dalroto.activities.ViewLocationsActivity;
import com.dalroto.activities.ViewToeDiaryActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.activities.WalgreensActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.ManyToOne;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;

/**
 * Represents a piece of content for a brand.  Can be a website url, media, article text, etc
 *
 */
@Entity
public class Content extends BSModel<Content> {

    public static final transient String RATING_PATH = "c/r/";
    public static final transient String UNDERSTAND_TOPIC_PATH = "c/f/";
    public static final transient String TRACK_PATH = "t/c/";
    public static final transient String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static final transient String EXTRA_IS_SEARCH = "EXTRA_IS_SEARCH";

    @PrimaryKey(autoIncrement = true)
    public long id;

    @ManyToOne
    public Brand brand;

    /**
     * Server-side id used for lookups, equality, hashing, the feedback and rating paths and the
     * alarm URI; the local id is only the row key and the alarm request code.
     */
    public long contentId; // content.id, to avoid clashing with primary key

    public String label;
    public String description;
    public String content;
    public String language;
    public String contentType;
    public long itemId;
    public int sortNumber;
    public String icon;
    public String notes;
    public boolean isFeedbackEnabled;
    public boolean areRatingsEnabled;
    public boolean isActionEnabled;
    public boolean isLockBoxEnabled;
    public String actionLabel;
    public String actionURL;
    public String additionalURL;
    public boolean isDefault;
    public int version;
    public boolean isArchived;
    public boolean isMoreInformation;
    public Date created;
    public Date modified;
    public boolean canSaveToImages;
    public boolean showFirstLoadHighlight;
    public boolean isCopay;
    public boolean isDiscount;
    public boolean isForm;
    public boolean canShareBlindEmail;
    public boolean canShareEmail;
    public boolean canShareText;
    public boolean canShareTwitter;
    public String pdfEmailAddresses;
    public boolean passCredentials;
    public String searchPlaceHolderText; // placeholder text for the search
    public int pdfPage;
    public String availableForBornOn;

    public boolean timeReleasePinned;
    public int timeShownAfter; //seconds after timedActionsBegan that this content is shown
    public boolean isShown;

    /**
     * These five flags are local state: parseJson never writes them, so they keep their values
     * when an existing row is re-synced.
     */
    public boolean hasUpdate;
    public boolean didRate;
    public boolean didUnderstand;
    public boolean isMarkedForFollowup;
    public boolean isCompleted;


    @Override
    public String toString() {
        return this.label;
    }

    // pulls into the db from parsed JSON data
    public static Content parseJson(Brand brand, JSONObject jsonObject) {
        try {
            // look up content id, if not found save, if found update
            Content item = find(Content.class, C.eq("content_id", jsonObject.getLong("id")));
            boolean isNew = false;

            if (item == null) {
                item = new Content();
                isNew = true;
            }

            item.brand = brand;
            item.contentId = jsonObject.getLong("id");
            item.label = jsonObject.getString("label");
            item.description = jsonObject.getString("description");
            item.content = jsonObject.getString("content");
            item.language = jsonObject.getString("language_code");
            item.contentType = jsonObject.getString("content_type");
            item.itemId = jsonObject.getLong("item_id");
            item.sortNumber = jsonObject.getInt("sort_number");
            item.icon = jsonObject.getString("icon");

            // Optional keys: when absent or of the wrong type the exception is swallowed and the
            // field keeps its prior value (false or null on a new item).
            try{
                item.timeReleasePinned = jsonObject.getBoolean("time_released_pinned");
            }catch(Exception e){

            }

            try{
                item.availableForBornOn = jsonObject.getString("available_for_born_on");
            }catch(Exception e){

            }
            item.notes = jsonObject.getString("notes");
            // Flags arrive as strings and go through Boolean.parseBoolean, so only "true" in any
            // case sets them; "1", "yes" or an empty string all give false.
            item.isFeedbackEnabled = Boolean.parseBoolean(jsonObject.getString("feedback"));
            item.areRatingsEnabled = Boolean.parseBoolean(jsonObject.getString("ratings"));
            item.isActionEnabled = Boolean.parseBoolean(jsonObject.getString("action"));
            item.isLockBoxEnabled = Boolean.parseBoolean(jsonObject.getString("lock_box"));
            item.actionLabel = jsonObject.getString("action_label");
            item.actionURL = jsonObject.getString("action_url");
            item.additionalURL = jsonObject.getString("additional_url");
            item.isDefault = Boolean.parseBoolean(jsonObject.getString("is_default"));
            item.version = jsonObject.getInt("version");
            item.isArchived = Boolean.parseBoolean(jsonObject.getString("archived"));
            item.isMoreInformation = Boolean.parseBoolean(jsonObject.getString("more_information"));

            // Single-letter pattern fields accept unpadded values, so both "2020-1-5 9:3:7" and
            // "2020-01-05 09:03:07" parse; Locale.US keeps parsing independent of the device
            // language.
            SimpleDateFormat sdf = new SimpleDateFormat("y-M-d H:m:s", Locale.US);
            item.created = sdf.parse(jsonObject.getString("created"));
            item.modified = sdf.parse(jsonObject.getString("modified"));

            item.canSaveToImages = Boolean.parseBoolean(jsonObject.getString("save_to_images"));
            item.showFirstLoadHighlight = Boolean.parseBoolean(jsonObject.getString("first_load_highlight"));
            item.isCopay = Boolean.parseBoolean(jsonObject.getString("is_copay"));
            item.isDiscount = Boolean.parseBoolean(jsonObject.getString("is_discount"));
            item.isForm = Boolean.parseBoolean(jsonObject.getString("is_form"));
            item.pdfEmailAddresses = jsonObject.getString("pdf_email_addresses");
            item.canShareBlindEmail = Boolean.parseBoolean(jsonObject.getString("share_blind_email"));
            item.canShareTwitter = Boolean.parseBoolean(jsonObject.getString("share_twitter"));
            item.canShareEmail = Boolean.parseBoolean(jsonObject.getString("share_email"));
            item.canShareText = Boolean.parseBoolean(jsonObject.getString("share_text"));
            item.passCredentials = Boolean.parseBoolean(jsonObject.getString("pass_credentials"));
            item.searchPlaceHolderText = jsonObject.getString("search_placeholder_text");
            // isNull is true both for a missing key and for a JSON null, so pdfPage and
            // timeShownAfter stay unchanged in either case instead of throwing.
            if (!jsonObject.isNull("pdf_page")) {
                item.pdfPage = jsonObject.getInt("pdf_page");
            }

            // null value if string "null" for pdfEmailAddresses
            if (item.pdfEmailAddresses.equals("null")) {
                item.pdfEmailAddresses = null;
            }

            if(!jsonObject.isNull("time_shown_after")){
                item.timeShownAfter = jsonObject.getInt("time_shown_after");
            }

            // new active content for brand
            if (isNew && item.showFirstLoadHighlight) {
                item.enableHasUpdate();
            } else {
                item.save();
            }

            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void enableHasUpdate() {
        this.hasUpdate = true;
        this.save();

        this.brand.enableHasUpdateForParentTree();
    }

    /**
     * Does nothing unless the flag is set. The brand is reloaded by id from the database, so its
     * clearHasUpdate works on the stored row rather than on the copy held in this.brand.
     */
    public void clearHasUpdate() {
        if (this.hasUpdate) {
            this.hasUpdate = false;
            this.save();
            Brand brand = Brand.findById(Brand.class, this.brand.id);
            brand.clearHasUpdate();
        }
    }

    /**
     * Fires at timedActionsBegan plus timeShownAfter seconds; for example a start of 10:00:00 and
     * 3600 seconds gives 11:00:00. brand.timedActionsBegan must be set before this is called.
     */
    public void scheduleLocalNotificationForTimeReleasedContent(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(brand.timedActionsBegan);
        cal.add(Calendar.SECOND, timeShownAfter);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The data URI and the request code (the local id) together identify the PendingIntent;
        // removeLocalNotificationForTimeReleasedContent must build the same pair to cancel it.
        intent.setData(Uri.parse(_intentData()));
        // Carries the local row id, not the server contentId.
        intent.putExtra(EXTRA_CONTENT_ID, this.id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)this.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * PendingIntent matching ignores extras, so leaving out EXTRA_CONTENT_ID still matches the
     * alarm set by scheduleLocalNotificationForTimeReleasedContent, because the data URI, target
     * class and request code are identical.
     */
    public void removeLocalNotificationForTimeReleasedContent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(Uri.parse(_intentData()));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)this.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public String getFeedbackPath() {
        // For contentId 42 and version 3 this gives "c/f/42/3"; getRatingPath gives "c/r/42/3".
        return String.format(Locale.US, "%s%d/%d", UNDERSTAND_TOPIC_PATH, this.contentId, this.version);
    }

    public String getRatingPath() {
        return String.format(Locale.US, "%s%d/%d", RATING_PATH, this.contentId, this.version);
    }

    /**
     * Only changes fields in memory; the caller must save to persist them. The same holds for
     * clearActions.
     */
    public void clearDisclosureProperties() {
        isMarkedForFollowup = false;
        isCompleted = false;
    }

    public void clearActions() {
        didRate = false;
        didUnderstand = false;
    }

    /**
     * Branch order matters: the first group tests contentType, the middle group tests the content
     * prefix, and the last group tests contentType again. For example a "text" item whose content
     * starts with "http" opens the website screen, not TextActivity. Screens receive different
     * ids: some get the local id, some contentId, some brand.id and some brand.brandId.
     */
    public Intent getIntent(Context context) {
        Intent intent;
        // Checked before any branch but only used to choose between streaming and a cached file
        // for media.
        boolean available = Network.isAvailable(context);

        if (this.contentType.equals("gps")) {
            intent = new Intent(context, ViewLocationsActivity.class);
            intent.putExtra(ViewLocationsActivity.BRAND_ID, this.brand.id);
        } else if (this.contentType.equals("rxreminder")) {
            intent = new Intent(context, RxReminderActivity.class);
            intent.putExtra("EXTRA_BRAND_ID", this.brand.id);
        } else if (this.contentType.equals("reminder")) {
            intent = new Intent(context, ReminderActivity.class);
            intent.putExtra(ReminderActivity.EXTRA_BRAND_ID, this.brand.id);
        } else if(this.contentType.equals("user_reminder")) {
            intent = new Intent(context, GenericReminderActivity.class);
            intent.putExtra(Content.EXTRA_CONTENT_ID, this.contentId);
            intent.putExtra(GenericReminderActivity.EXTRA_BRAND_ID, this.brand.id);
        }  else if(this.contentType.equals("calendar_entry_reminder")) {
            // Opens the system calendar editor for a new event, with no event data from this item.
            intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
        } else if (this.contentType.equals("walgreens_prescription")){
            intent = new Intent(context, WalgreensActivity.class);
        } else if (this.contentType.equals("health_note")) {
            intent = new Intent(context, HealthNoteActivity.class);
            intent.putExtra(HealthNoteActivity.EXTRA_FROM_CONTENT_BUTTON, true);
            intent.putExtra(HealthNoteActivity.EXTRA_CONTENT_ID, this.id);
        } else if (this.contentType.equals("diary")) {
            intent = new Intent(context, ViewToeDiaryActivity.class);
            // The target is ViewToeDiaryActivity, but the extra key comes from
            // ViewDiaryGenericActivity.
            intent.putExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, this.id);
        } else if (this.contentType.equals("photo_diary")) {
            intent = new Intent(context, ViewDiaryGenericActivity.class);
            intent.putExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, this.id);
        } else if (this.contentType.equals("dose_image_log")) {
            intent = new Intent(context, DoseImageLogActivity.class);
            intent.putExtra(DoseImageLogActivity.EXTRA_BRAND_ID, this.brand.id);
            intent.putExtra(HealthNoteActivity.EXTRA_CONTENT_ID, this.id);
        } else if (this.content.startsWith("mhl://")) {
            String brandId = Brand.getIdFromMhlProtocolURL(this.content);

            intent = new Intent(context, ViewBrandActivity.class);
            // A purely numeric value such as "123" is passed as the long brand id 123; anything
            // else, such as "abc", is passed as a keyword for the brand screen to resolve.
            if (brandId.matches("\\d+")) {
                intent.putExtra("brand_id", Long.parseLong(brandId));
            } else {
                intent.putExtra(ViewBrandActivity.BRAND_KEYWORD, brandId);
            }
            intent.putExtra("parent_id", this.brand.id);
            intent.putExtra("extra_launched_from_recents_bookmarks", true);
        } else if (this.content.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(this.content));
        } else if (this.content.startsWith("http") || this.contentType.equals("html")) {
            String mimeType = MimeType.getFromURL(this.content);

            // Only "video/mp4" and "audio/mp3" go to the player; every other MIME type, including
            // other media, opens in the web view.
            if (!mimeType.equals("video/mp4") && !mimeType.equals("audio/mp3")) {
                intent = new Intent(context, ViewWebsiteActivity.class);
                intent.putExtra(ViewWebsiteActivity.EXTRA_CONTENT_ID, this.id);

                if (this.content.startsWith("http")) {
                    intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, this.brand.brandId);
                    intent.putExtra(ViewWebsiteActivity.EXTRA_URL, this.content);
                    intent.putExtra(ViewWebsiteActivity.EXTRA_ZOOM_CONTROLS, true);
                } else {
                    intent.putExtra(ViewWebsiteActivity.EXTRA_HTML, this.content);
                }
            } else {
                intent = new Intent(context, VideoPlayerActivity.class);

                Uri uri;

                if (available) {
                    uri = Uri.parse(this.content);
                } else {
                    // Offline, the player gets the local file that DownloadFilesTask maps this URL
                    // to.
                    File file = DownloadFilesTask.getFileFromURL(context, this.content);
                    uri = Uri.fromFile(file);
                }

                intent.setDataAndType(uri, mimeType);
            }
        }  else if (this.contentType.equals("user_status")) {
            intent = new Intent(context, UserStatusActivity.class);
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, this.brand.brandId);
        } else if (this.contentType.equals("url")) {
            intent = new Intent(context, FormsActivity.class);
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, this.brand.brandId);
        } else if (this.contentType.equals("patient_toe_tracker")) {
            intent = new Intent(context, PhotoDiaryToesActivity.class);
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, this.brand.brandId);
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, this.contentId);
            intent.putExtra(PhotoDiaryActivity.EXTRA_FROM_LOCK_BOX, false);
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, this.brand.brandId);
        } else if (this.contentType.equals("doctor_toe_tracker")) {
            intent = new Intent(context, PhotoDiaryHCPActivity.class);
            intent.putExtra(UserStatusActivity.EXTRA_BRAND_ID, this.brand.brandId);
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, this.contentId);
        } else if (this.contentType.equals("text")) {
            intent = new Intent(context, TextActivity.class);
            intent.putExtra(TextActivity.EXTRA_TEXT, this.content);
        } else if (this.contentType.equals("search")) {
            intent = new Intent(context, SearchBrandsActivity.class);
            intent.putExtra(EXTRA_CONTENT_ID, this.contentId);
            intent.putExtra(EXTRA_IS_SEARCH, true);
        } else {
            // Fallback for any unmatched type, with no extras, so the web screen gets neither a
            // URL nor an id.
            intent = new Intent(context, ViewWebsiteActivity.class);
        }

        return intent;
    }

    private String _intentData() {
        return String.format("timereleasedcontent://%s", this.contentId);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Content) {
            return this.contentId == ((Content) o).contentId;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 the same way Long.hashCode does, keeping hashCode
        // consistent with equals.
        return (int) (this.contentId ^ (this.contentId >>> 32));
    }

    /**
     * Runs clearHasUpdate and its database writes on an AsyncTask background thread; the caller is
     * not told when it finishes.
     */
    public void clearHasUpdateAsynchronously() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                clearHasUpdate();
                return null;
            }
        }.execute();
    }
}
