package com.dalroto.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.alvanor.database.BSModel;
import com.dalroto.AuthenticationType;
import com.dalroto.BrandCredentials;
import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.OfflineModeTask;
import com.dalroto.RequestType;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.exceptions.BrandRequiresAuthenticationException;
import com.dalroto.interfaces.OnGetBrandCompleteListener;
import com.dalroto.interfaces.OnSearchBrandCompleteListener;
import com.dalroto.push.DeviceService;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.orman.mapper.EntityList;
import org.orman.mapper.Model;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.OneToMany;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.C;
import org.orman.sql.Query;

/**
 * A persisted brand row with its contents as a one-to-many list; equality, and so every
 * visited-list check in the tree walks, is by server brandId rather than by local id.
 */
@Entity
public class Brand extends BSModel<Brand> implements Serializable {

    /**
     * Values the server sends in authentication_type; parseJson compares against them to pick
     * which authentication exception to throw for a restricted brand.
     */
    public static final String AUTHENTICATION_TYPE_SINGLE = "single";
    public static final String AUTHENTICATION_TYPE_DOUBLE = "double";

    /**
     * Local row id; it is the value children store as parentId and the key used for the per-brand
     * preferences in the timed-release and pre-content code.
     */
    @PrimaryKey(autoIncrement = true)
    public long id;
    public long brandId;
    /**
     * Local id of the parent row, not its server id; parseJson sets it from the caller and
     * re-parents existing children with the parent's local id.
     */
    public long parentId;
    public String name;
    public String country;
    public String title;
    public String type;
    public String keyword;
    public String token;
    public String username;
    public String searchTerms;
    public boolean isRestricted;
    /**
     * Defaults to true; loadDefaultMHLAppSynchronously clears it for the showcase brand.
     */
    public boolean isDeletable = true;
    public boolean shouldSaveLogin;
    /**
     * Set by parseJson only when credentials were applied and the brand allows saving the login;
     * LogoutTask clears it.
     */
    public boolean isLoggedIn;
    public boolean isListed;
    public boolean canUseOfflineSync;
    public boolean isTimedRelease;
    /**
     * Set by parseJson to fourteen days after the fetch when credentials are stored for a
     * restricted brand.
     */
    public Date tokenExpiration;
    /**
     * Start of the timed-release clock; null means timed release has not been started for this
     * brand, and every content's release time is counted in seconds from here.
     */
    public Date timedActionsBegan;
    public boolean preContentPersist;
    public String preContentURL;
    public String preContentType;
    public Date created;
    public Date modified;
    public String authenticationType;
    /**
     * Set on this brand and up its parent chain when new timed content appears; cleared again by
     * clearHasUpdate once no content remains flagged.
     */
    public boolean hasUpdate;
    public boolean canShareEmail;
    public boolean canShareBlindEmail;
    public boolean canShareText;
    public boolean canShareTwitter;
    public boolean diaryNotificationsEnabled;
    public String diaryIntroText;
    public boolean shouldShowLoadAlertEveryLoad;

    public String loadAlertText;
    public String notes;
    public boolean hasShownLoadAlert;
    public boolean isOfflineSyncEnabled;
    public boolean areRemindersTiedToTimedRelease;
    public String timedReleaseImageURL;
    public String shareTrackUrl;
    public String clinical_data_url;
    public boolean is_clinical_flag=false;


    /**
     * Contents loaded through the content rows' brand field; parseJson clears it when the language
     * changes and fills it from the response.
     */
    @OneToMany(onField = "brand",toType = Content.class)
    public EntityList<Brand, Content> contents = new EntityList<Brand, Content>(Brand.class, Content.class, this);

    /**
     * Cache that getChildren falls back from to a database query when it is null or empty.
     */
    private transient List<Brand> _children = new ArrayList<Brand>();

    /**
     * Path prefixes appended to the site URL: search takes a term, view takes an id or keyword
     * plus a language, share takes a brandId.
     */
    public transient static final String SEARCH_PATH = "i/s/";
    public transient static final String VIEW_PATH = "i/v/";
    public transient static final String SHARE_PATH = "i/e/";
    /**
     * Transient, so it is only meaningful on the instance parseJson just filled; a value
     * containing "restricted" triggers the authentication check.
     */
    public transient String status;
    public String languageCode;
    public String supportedLanguages;

    /**
     * Without timed release every content is available; with it, content is available only once
     * the clock has started and its timeShownAfter seconds have elapsed, so a brand whose clock is
     * unset yields an empty list.
     */
    public List<Content> availableContents() {
        List<Content> availableContents = new ArrayList<>();
        for (Content content : contents) {
            if (isTimedRelease) {
                if (timedActionsBegan != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timedActionsBegan);
                    cal.add(Calendar.SECOND, content.timeShownAfter);
                    // compareTo below 1 means the release time is now or earlier; for example a
                    // clock started 3600 seconds ago makes content with timeShownAfter 3600
                    // available.
                    if (cal.getTime().compareTo(new Date()) < 1) {
                        availableContents.add(content);
                    }
                }
            } else {
                availableContents.add(content);
            }
        }
        return availableContents;
    }

    /**
     * The counterpart of availableContents: only for timed-release brands with a started clock, it
     * collects content whose release time still lies after now; a non-timed brand yields an empty
     * list.
     */
    public List<Content> unavailableContents() {
        List<Content> unavailableContents = new ArrayList<>();
        for (Content content : contents) {
            if (isTimedRelease) {
                if (timedActionsBegan != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(timedActionsBegan);
                    cal.add(Calendar.SECOND, content.timeShownAfter);
                    if (cal.getTime().compareTo(new Date()) == 1) {
                        unavailableContents.add(content);
                    }
                }
            }
        }
        return unavailableContents;
    }

    /**
     * When the transient cache is null or empty, the children are the rows whose parent_id equals
     * this brand's local id.
     */
    public List<Brand> getChildren() {
        if (_children == null || _children.size() == 0) {
            return findAll(Brand.class, C.eq("parent_id", id));
        }
        return _children;
    }

    /**
     * Looks the parent up by local id, so a parentId of zero or of a deleted row gives whatever
     * findById returns for a missing row.
     */
    public Brand getParent() {
        return findById(Brand.class, parentId);
    }
    /**
     * Parents come from two sources: the row named by parentId, and the owner of every content
     * whose link points at this brand's brandId, so a brand linked from several places can have
     * several parents.
     */
    public List<Brand> getParents() {
        List<Brand> parents = new ArrayList<>();
        Brand p = find(Brand.class, C.eq("id", parentId));
        if (p != null) {
            parents.add(p);
        }
        List<Content> cs = Content.findAll(Content.class, C.like("content",
                String.format("mhl://i/v/%d%%", brandId)));
        for (Content c : cs) {
            // The exact comparison of the extracted id with brandId drops those wider prefix
            // matches, keeping only links whose id segment is exactly this brand's.
            if (c.brand != null && getIdFromMhlProtocolURL(c.content).equals(String.valueOf(brandId))) {
                parents.add(c.brand);
            }
        }
        return parents;
    }
    public Bookmark getBookmark() {
        return Bookmark.find(Bookmark.class, C.eq("brand", id));
    }

    public Recent getRecent() {
        return find(Recent.class, C.eq("brand", id));
    }
    public Reminder getReminder() {
        return find(Reminder.class, C.eq("brand", id));
    }
    public DoseImageLog getDoseImageLog() {
        return DoseImageLog.find(DoseImageLog.class, C.eq("brand_id", id));
    }

    public Diary getDiary() {
        return find(Diary.class, C.eq("brand", id));
    }
    public ClinicalDiary getClinicalDiary() {
        return find(ClinicalDiary.class, C.eq("brand", id));
    }
    /**
     * Scans every ClinicalDiary row, not only this brand's, and returns the one with the largest
     * id among those marked isUsedForDiary, or null when none is.
     */
    public ClinicalDiary getNewestClinicalDiary() {
        List<ClinicalDiary> clin = ClinicalDiary.findAll(ClinicalDiary.class);
        ClinicalDiary newest=null;
        long highest=-1;
        for (ClinicalDiary cc: clin){
            if (cc.id > highest && cc.isUsedForDiary==true){
                highest= cc.id;
                newest = cc;
            }
        }
        return newest;
    }


    public GenericReminder getGenericReminder() {
        return find(GenericReminder.class, C.eq("brand", id));
    }

    /**
     * Builds the public share link from SHARE_PATH and the server brandId.
     */
    public String getMHLLink() {
        return String.format("http://dalroto.com/%s%s", SHARE_PATH, brandId);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A null or English language code uses the plain banner name; any other code adds a suffix, so
     * brandId 5 with "fr" gives the site URL followed by assets/5/bbanner_fr.png.
     */
    public String getBannerImageURL(Context context) {
        if (languageCode != null && !languageCode.equals("en")) {
            return String.format(Locale.US, "%sassets/%d/bbanner_%s.png", MHLURLRequest.getSiteURL(context), brandId, languageCode);
        } else {
            return String.format(Locale.US, "%sassets/%d/bbanner.png", MHLURLRequest.getSiteURL(context), brandId);
        }
    }

    /**
     * Blocks the calling thread for the request and parse; parseJsonFromSearch turns any malformed
     * body into an empty list.
     */
    public static ArrayList<Brand> searchUsingWebServiceSynchronously(Context context, String searchTerm) {
        String searchPath = Brand.SEARCH_PATH + searchTerm;
        MHLURLRequest request = new MHLURLRequest(context, RequestType.Search);
        request.setPath(searchPath);
        String responseBody = new MHLHTTPRequestTask().executeRequest(request, context);
        return parseJsonFromSearch(responseBody);
    }

    /**
     * Despite the name, this hands the request to the task's execute and returns at once; the
     * parsed results reach the listener from the callback, which is skipped when the listener is
     * null or the Context has been collected.
     */
    public static void searchUsingWebServiceSynchronously(final WeakReference<Context> context, String searchTerm, final OnSearchBrandCompleteListener listener) {
        String searchPath = Brand.SEARCH_PATH + searchTerm;
        MHLURLRequest request = new MHLURLRequest(context.get(), RequestType.Search);
        request.setPath(searchPath);

        MHLHTTPRequestTask task = new MHLHTTPRequestTask(context, new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {
            @Override
            public void onCallback(String response) {
                if (listener != null && context.get() != null) {
                    listener.onSearchBrandComplete(parseJsonFromSearch(response));
                }
            }
        });
        task.execute(request);
    }

    /**
     * Convenience overload that fetches without explicit credentials, so saved login details are
     * looked up instead.
     */
    public static Brand getFromWebServiceSynchronously(Context context, String idOrKeyword, long parentId, String defaultLanguageCode, RequestType requestType) throws BrandRequiresAuthenticationException {
        return getFromWebServiceSynchronously(context, idOrKeyword, parentId, null, defaultLanguageCode, requestType);
    }

    /**
     * Blocks for the network request and then for parseJson, which may itself fetch child brands
     * one after another, so it must run off the main thread.
     */
    public static Brand getFromWebServiceSynchronously(Context context, String idOrKeyword, long parentId, BrandCredentials brandCredentials, String language, RequestType requestType) throws BrandRequiresAuthenticationException{

        BrandCredentials credentials = brandCredentials;
        if (credentials == null) {
            // Keywords are matched against lower(keyword)
            Brand savedBrand = findByBrandIdOrKeyword(idOrKeyword.toLowerCase(Locale.US));
            // Only a saved row that is marked logged in lends its username and token to the
            // request.
            if (savedBrand != null && savedBrand.isLoggedIn) {
                credentials = new BrandCredentials(savedBrand.username, savedBrand.token);
            }
        }

        // A null language becomes empty, so the path ends in a slash with nothing after it.
        if (language == null) {
            language = "";
        }

        MHLURLRequest request = new MHLURLRequest(context, requestType);
        // For idOrKeyword "abc" and language "en" the path is "i/v/abc/en"; with no language it is
        // "i/v/abc/".
        String path = String.format("%s/%s", VIEW_PATH + idOrKeyword, language);
        Log.d("path", path);


        request.setPath(path);
        if (credentials != null) {
            request.setBrandCredentials(credentials);
        }
        String responseBody = new MHLHTTPRequestTask().executeRequest(request, context);
        return parseJson(context, responseBody, parentId, credentials, requestType);
    }

    /**
     * Merges the brand JSON into the row with the same server id or into a new one, saves it,
     * merges contents and children, then tidies removed content, timed release and the diary
     * before returning the row reloaded from the database. JSON or date errors return null; a
     * restricted brand with single or double authentication throws instead of saving.
     */
    public static Brand parseJson(Context context, String response, long parentId, BrandCredentials brandCredentials, RequestType requestType) throws BrandRequiresAuthenticationException {

        BrandCredentials credentials = brandCredentials;
        Brand brand = null;
        try {
            JSONObject jsonBrand = new JSONObject(response);

            long id = jsonBrand.getLong("id");
            Brand existingBrand = findByBrandId(id);
            if (existingBrand == null) {
                brand = new Brand();
            } else {
                brand = existingBrand;
            }
            brand.parentId = parentId;
            brand.status = jsonBrand.getString("status");
            String languageCode = jsonBrand.getString("language_code");
            // A different language means the stored contents belong to another translation, so
            // they are dropped before the new ones are added.
            if (!languageCode.equals(brand.languageCode)) {
                brand.contents.clear();
            }
            brand.languageCode = languageCode;
            brand.supportedLanguages = jsonBrand.getString("supported_languages");
            brand.authenticationType = jsonBrand.getString("authentication_type");

            // A restricted status with any authentication type other than the two constants falls
            // through and the brand is parsed as usual.
            boolean needToThrowAuthenticationException = brand.status.toLowerCase(Locale.US).contains("restricted");
            if (needToThrowAuthenticationException) {
                if (brand.authenticationType.equals(AUTHENTICATION_TYPE_SINGLE)) {
                    throw new BrandRequiresAuthenticationException(AuthenticationType.SINGLE);
                } else if (brand.authenticationType.equals(AUTHENTICATION_TYPE_DOUBLE)) {
                    throw new BrandRequiresAuthenticationException(AuthenticationType.DOUBLE);
                }
            }

            // Name, title, load alert text and timed-release image are read from keys suffixed
            // with the brand's language code, so "fr" reads name_fr and title_fr.
            if (jsonBrand.getJSONObject("item") != null) {
                JSONObject item = jsonBrand.getJSONObject("item");
                brand.brandId = id;
                brand.name = item.getString(String.format("name_%s", brand.languageCode));
                brand.country = item.getString("country");
                brand.title = item.getString(String.format("title_%s", brand.languageCode));
                brand.type = item.getString("type");
                // Here restricted counts only as the text "1", while the other flags below go
                // through parseBoolean and count only as "true".
                brand.isRestricted = item.getString("restricted").equals("1");
                brand.isListed = Boolean.parseBoolean(item.getString("listed"));
                brand.canUseOfflineSync = Boolean.parseBoolean(item.getString("offline_access"));
                brand.canShareEmail = Boolean.parseBoolean(item.getString("share_email"));
                brand.canShareBlindEmail = Boolean.parseBoolean(item.getString("share_blind_email"));
                brand.canShareText = Boolean.parseBoolean(item.getString("share_text"));
                brand.canShareTwitter = Boolean.parseBoolean(item.getString("share_twitter"));
                brand.isTimedRelease = Boolean.parseBoolean(item.getString("timed_release"));
                brand.keyword = item.getString("keywords");
                // The clinical fields are optional in the response; when either key is missing the
                // exception is logged and parsing carries on with whatever values the brand
                // already had.
                try {
                    brand.is_clinical_flag = Boolean.parseBoolean(item.getString("is_clinical_flag"));
                    brand.clinical_data_url =item.getString("clinical_text_input");
                }
                catch (Exception e){
                    Log.e("isthere", "no");
                }

                brand.searchTerms = item.getString("search_terms");
                brand.shouldSaveLogin = item.getBoolean("save_login");

                // Single-letter pattern fields accept values with or without leading zeros; an
                // unparseable date raises ParseException and the whole parse returns null.
                SimpleDateFormat dateFormat = new SimpleDateFormat("y-M-d H:m:s", Locale.US);
                brand.created = dateFormat.parse(item.getString("created"));
                brand.modified = dateFormat.parse(item.getString("modified"));
                brand.diaryIntroText = item.getString("diary_intro_text");
                brand.shouldShowLoadAlertEveryLoad = Boolean.parseBoolean(item.getString("show_load_alert_every_load"));
                brand.areRemindersTiedToTimedRelease = Boolean.parseBoolean(item.getString("reminders_tied_to_timed_release"));
                brand.diaryNotificationsEnabled = Boolean.parseBoolean(item.getString("diary_notifications_enabled"));

                // This preferences file is named by server brandId, unlike the timed-release code,
                // which opens preferences named by the local id.
                SharedPreferences preferences = context.getSharedPreferences(Long.toString(brand.brandId), Context.MODE_PRIVATE);


                String htmlDescription = item.getString("isi_en");
                preferences.edit().putString("html_description", htmlDescription).apply();

                brand.loadAlertText = item.getString(String.format("load_alert_text_%s", brand.languageCode));
                // org.json returns a JSON null from getString as the text "null", so these checks
                // turn that text back into a Java null.
                if (brand.loadAlertText.equals("null")) {
                    brand.loadAlertText = null;
                }

                // Presence is checked and the value is read with the current language suffix.
                if (!item.isNull(String.format("notes_%s", brand.languageCode))) {
                    brand.notes = item.getString(String.format("notes_%s", brand.languageCode));
                }

                brand.preContentURL = item.getString("pre_content_url");
                if (brand.preContentURL.equals("null")) {
                    brand.preContentURL = null;
                }

                brand.preContentType = item.getString("pre_content_type");
                if (brand.preContentType.equals("null")) {
                    brand.preContentType = null;
                }
                brand.preContentPersist = item.getBoolean("pre_content_persist");

                brand.timedReleaseImageURL = item.getString(String.format("timed_release_image_url_%s", brand.languageCode));
                if (brand.timedReleaseImageURL.equals("null")) {
                    brand.timedReleaseImageURL = null;
                }



                // Credentials, when supplied, are stored for restricted brands, or when the brand
                // allows saving the login.
                if (credentials != null && (brand.isRestricted || brand.shouldSaveLogin)) {
                    brand.username = credentials.getUsername();
                    brand.token = credentials.getToken();

                    if (brand.shouldSaveLogin) {
                        brand.isLoggedIn = true;
                    }
                    // Only restricted brands get an expiry, counted from the time of this parse
                    // rather than from any server value.
                    if (brand.isRestricted) {
                        Calendar cal = Calendar.getInstance();
                        // Fourteen days is 14 × 24 × 60 × 60 = 1,209,600 seconds added to the
                        // current time.
                        cal.add(Calendar.SECOND, 14 * 24 * 60 * 60); // 14 days
                        brand.tokenExpiration = cal.getTime();
                    }

                }
            }
            // Saving before the contents loop gives a new brand its local id, which contents are
            // parsed against and which children receive as their parentId.
            brand.save();

            JSONArray jsonContents = jsonBrand.getJSONArray("contents");
            for (int i = 0; i < jsonContents.length(); i++) {
                JSONObject jsonContent = (JSONObject) jsonContents.get(i);
                Content content = Content.parseJson(brand, jsonContent);
                // The contains check keeps a content that is already in the list from being added
                // a second time on a refetch.
                if (!brand.contents.contains(content)) {
                    brand.contents.add(content);
                }
                if (content != null && content.content != null && content.content.contains("mhl://")) {
                    String childBrandId = Brand.getIdFromMhlProtocolURL(content.content);
                    Brand childBrand = findByBrandIdOrKeyword(childBrandId);
                    if (childBrand == null) {
                        RequestType reqType = RequestType.Other;
                        try {
                            // A missing child is fetched with this brand's local id as its parent,
                            // the same credentials and the same language; this recurses through
                            // parseJson, and a child needing authentication is skipped after its
                            // stack trace is printed.
                            Brand.getFromWebServiceSynchronously(context, childBrandId, brand.id, credentials, brand.languageCode, reqType);
                        } catch (BrandRequiresAuthenticationException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An already stored child is only re-parented to this brand; its own data
                        // is not refetched here.
                        childBrand.parentId = brand.id;
                        childBrand.save();
                    }
                }
            }

            // These run after all contents are merged because each reads the final contents list:
            // stale content is removed first so the release check and the diary check see only
            // what the server still sends.
            brand.deleteLocalContentNotFoundInContentArray(jsonContents);
            brand.checkForTimeReleasedContent(context);
            brand.checkIfDiaryHasBeenDeleted(context);

            // Returns a fresh copy from the database, not the instance that was just edited.
            return findByBrandId(id);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w("JSON:", response);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resets timed release for a brand and all its descendants on a background thread, then
     * notifies the listener on the main thread if the Context is still alive.
     */
    private static class DisableTimeReleasedContentTask extends AsyncTask<Void, Void, Void> {
        OnEnableTimeReleasedContentListener listener;
        WeakReference<Context> context;
        Brand brand;

        public DisableTimeReleasedContentTask(OnEnableTimeReleasedContentListener listener, WeakReference<Context> context, Brand brand) {
            this.listener = listener;
            this.context = context;
            this.brand = brand;
        }

        @Override
        protected Void doInBackground(Void... params) {
            brand.disableTimeReleasedContent(context.get());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null && context.get() != null) {
                listener.onEnable();
            }
        }
    }

    public interface LogoutListener {
        void onLogout();
    }

    /**
     * Clears the clinical login stored for a brand and marks it logged out, in the background.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Void> {
        WeakReference<Context> context;
        LogoutListener listener;
        Brand brand;

        public LogoutTask(WeakReference<Context> context, LogoutListener listener, Brand brand) {
            this.context = context;
            this.listener = listener;
            this.brand = brand;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context ctx = context.get();
            if (ctx != null) {
                // These preferences are named by brand name, not by either id.
                SharedPreferences prefs = ctx.getSharedPreferences(brand.name, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putString("CLINICAL_PASSWORD_KEY", "nothing");
                e.putString("CLINICAL_USERNAME_KEY", "nothing");
                e.apply();
            }
            // The logged-out state is saved even when the Context has gone and the preferences
            // were left untouched.
            brand.isLoggedIn=false;
            brand.save();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null && context.get() != null) {
                listener.onLogout();
            }
        }
    }

    /**
     * Removes the brand's recent entry and bookmark in the background, then pushes the changed
     * lists to the server and tells the listener.
     */
    public static class RespondNoToFirstDialogTask extends AsyncTask<Void, Void, Void> {
        Brand brand;
        OnRespondNoListener listener;
        WeakReference<Context> context;

        public RespondNoToFirstDialogTask(WeakReference<Context> context, Brand brand, OnRespondNoListener listener) {
            this.brand = brand;
            this.listener = listener;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each getter runs its own query, so the row is looked up once for the check and again
            // for the delete.
            if (brand.getRecent() != null) {
                brand.getRecent().delete(context.get());
            }
            if (brand.getBookmark() != null) {
                brand.getBookmark().delete(context.get());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Sync bookmarks and recents with the server.
            DeviceService.getInstance().updateItemsOnServer(context.get());
            if (listener != null && context.get() != null) {
                listener.onRespondNo();
            }
        }
    }

    /**
     * Starts the task and returns at once; the listener runs later on the main thread.
     */
    public static void didRespondNotToFirstDialog(WeakReference<Context> context, Brand brand, OnRespondNoListener listener) {
        new RespondNoToFirstDialogTask(context, brand, listener).execute();
    }

    /**
     * Runs the blocking fetch in the background and turns its outcome into one of two listener
     * calls on the main thread.
     */
    public static class BrandWebServiceTask extends AsyncTask<Void, Void, Brand> {
        String idOrKeyword;
        long parentId;
        BrandCredentials credentials;
        String language;
        RequestType requestType;
        OnGetBrandCompleteListener listener;
        WeakReference<Context> context;
        BrandRequiresAuthenticationException caughtException;

        public BrandWebServiceTask(WeakReference<Context> context, String idOrKeyword, long parentId, BrandCredentials credentials, String language, RequestType requestType, OnGetBrandCompleteListener listener) {
            this.context = context;
            this.idOrKeyword = idOrKeyword;
            this.parentId = parentId;
            this.credentials = credentials;
            this.language = language;
            this.requestType = requestType;
            this.listener = listener;
        }

        @Override
        protected Brand doInBackground(Void... voids) {
            try {
                return getFromWebServiceSynchronously(context.get(), idOrKeyword, parentId, credentials, language, requestType);
            } catch (BrandRequiresAuthenticationException e) {
                e.printStackTrace();
                // The exception is kept in a field because doInBackground cannot throw it across
                // threads; onPostExecute reads it to choose the callback.
                caughtException = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Brand brand) {
            // When authentication is required the listener is told which kind; otherwise it
            // receives the brand, which is null after a parse failure.
            if (caughtException != null) {
                listener.onGetBrandRequiresAuthentication(caughtException.getAuthenticationType());
            } else {
                listener.onGetBrandComplete(brand);
            }
        }
    }

    /**
     * Reloads the brand's content list from the database in the background, then tells the
     * listener.
     */
    private static class RefreshBrandContentTask extends AsyncTask<Void, Void, Void> {
        WeakReference<Context> context;
        OnEnableTimeReleasedContentListener listener;
        Brand brand;

        public RefreshBrandContentTask(Brand brand, WeakReference<Context> context, OnEnableTimeReleasedContentListener listener) {
            this.brand = brand;
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (brand.contents != null) {
                brand.contents.refreshList();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (listener != null && context.get() != null) {
                listener.onEnable();
            }
        }
    }

    /**
     * Public entry point that starts RefreshBrandContentTask and returns immediately.
     */
    public static void refreshBrandContents(WeakReference<Context> context, Brand brand, OnEnableTimeReleasedContentListener listener) {
        new RefreshBrandContentTask(brand, context, listener).execute();
    }

    /**
     * Public entry point that starts LogoutTask and returns immediately.
     */
    public static void logout(WeakReference<Context> context, LogoutListener listener, Brand brand) {
        new LogoutTask(context, listener, brand).execute();
    }

    /**
     * Starts the timed-release clock for a brand and its descendants in the background, then tells
     * the listener.
     */
    private static class EnableTimeReleasedContentTask extends AsyncTask<Void, Void, Void> {
        OnEnableTimeReleasedContentListener listener;
        WeakReference<Context> context;
        Brand brand;

        public EnableTimeReleasedContentTask(WeakReference<Context> context, OnEnableTimeReleasedContentListener listener, Brand brand) {
            this.context = context;
            this.listener = listener;
            this.brand = brand;
        }

        @Override
        protected Void doInBackground(Void... params) {
            brand.enableTimeReleasedContent(context.get());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null && context.get() != null) {
                listener.onEnable();
            }
        }
    }

    /**
     * Public entry point that starts EnableTimeReleasedContentTask and returns immediately.
     */
    public static void enableTimeReleasedContent(WeakReference<Context> context, OnEnableTimeReleasedContentListener listener, Brand brand) {
        new EnableTimeReleasedContentTask(context, listener, brand).execute();
    }
    /**
     * Public entry point that starts DisableTimeReleasedContentTask, which resets descendants too.
     */
    public static void disableTimeReleasedContent(WeakReference<Context> context, OnEnableTimeReleasedContentListener listener, Brand brand) {
        new DisableTimeReleasedContentTask(listener, context, brand).execute();
    }

    /**
     * Marks this brand and every ancestor as updated, together with each linking content in a
     * parent that points at the brand below it.
     */
    public void enableHasUpdateForParentTree() {
        _enableHasUpdateForParentTreeRecursionSafe(new ArrayList<Long>());
    }

    /**
     * The visited list of local ids keeps brands that link to each other from recursing forever.
     */
    private void _enableHasUpdateForParentTreeRecursionSafe(ArrayList<Long> visited) {
        // The id is recorded before parents are visited, so a parent that links back to this brand
        // stops at the visited check.
        visited.add(this.id);
        this.hasUpdate = true;

        List<Brand> parents = this.getParents();
        if (parents != null) {
            for (Brand parent : parents) {
                for (Content c : parent.contents) {
                    if (c.content != null && c.content.contains("mhl://")) {
                        String pId = Brand.getIdFromMhlProtocolURL(c.content);
                        try {
                            // Link ids that are keywords rather than numbers cannot match a
                            // brandId, so their NumberFormatException is ignored and the content
                            // is left alone.
                            if (Long.parseLong(pId) == this.brandId && !c.hasUpdate) {
                                c.hasUpdate = true;
                                c.save();
                            }
                        } catch (NumberFormatException e) {}
                    }
                }
                // A shared visited list means each brand in the tree is walked at most once, even
                // if several paths reach it.
                if (!visited.contains(parent.id))
                    parent._enableHasUpdateForParentTreeRecursionSafe(visited);
            }
        }
        // The brand is saved only after all its ancestors have been processed.
        this.save();
    }
    /**
     * Clears the update flag only when no content of this brand is still flagged, then clears the
     * matching links in each parent and tries the parent in turn, so the flag climbs down only as
     * far as every level is fully read.
     */
    public void clearHasUpdate() {
        if (!this.hasUpdate) {
            // A brand that is already clear stops the climb, which also ends the walk when it
            // returns to a brand cleared earlier.
            return;
        }
        boolean shouldClearForTree = true;
        for (Content c : this.contents) {
            if (c.hasUpdate) {
                shouldClearForTree = false;
                break;
            }
        }

        if (shouldClearForTree) {
            this.hasUpdate = false;
            this.save();

            List<Brand> parents = this.getParents();
            if (parents != null) {
                for (Brand parent : parents) {
                    for (Content c : parent.contents) {
                        if (c.content != null && c.content.contains("mhl://")) {
                            String pId = Brand.getIdFromMhlProtocolURL(c.content);
                            try {
                                // Only links whose id parses to this brand's brandId are cleared;
                                // keyword links are skipped by the empty catch.
                                if (Long.parseLong(pId) == this.brandId && c.hasUpdate) {
                                    c.hasUpdate = false;
                                    c.save();
                                }
                            } catch (NumberFormatException e) {}
                        }
                    }
                    parent.clearHasUpdate();
                }
            }
        }
    }
    /**
     * Starts the clock once: a brand whose clock is already running keeps its original start, so
     * release times are not pushed back by calling this again.
     */
    private void enableTimeReleasedContent(Context context) {
        if (isTimedRelease && timedActionsBegan == null) {
            timedActionsBegan = new Date();
            save();
            // The content list is reloaded before the release check so it works from the current
            // database state.
            contents.refreshList();
            checkForTimeReleasedContent(context);
        }

        // Children are visited whether or not this brand itself is timed, so a non-timed parent
        // still starts its timed descendants.
        List<Brand> children = this.getChildren();
        for (Brand child : children) {
            child.enableTimeReleasedContent(context);
        }
    }

    private void disableTimeReleasedContent(Context context) {
        disableTimeReleasedContent(context, true);
    }
    /**
     * The flag decides whether children are reset as well; disableContentForAllBrands passes false
     * because it visits every brand itself.
     */
    private void disableTimeReleasedContent(Context context, boolean withSubmodels) {
        _disableTimeReleasedContentRecursionSafe(context, withSubmodels, null);
    }
    /**
     * Cancels the dose tracker alarm for every brand visited, and for timed-release brands also
     * stops the clock and hides every content with its update flag and pending notification. The
     * children list is shared through the recursion as the visited set.
     */
    public void _disableTimeReleasedContentRecursionSafe(Context context, boolean withSubmodels, ArrayList<Brand> children) {
        if (children == null) {
            children = new ArrayList<>();
        }
        // The alarm is read from preferences named by the local id.
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE);
        DoseTrackerReminder reminder = DoseTrackerReminder.getAlarm(prefs);
        if (reminder != null) {
            reminder.cancelAlarm(context);
        }
        if (isTimedRelease) {
            timedActionsBegan = null;
            save();
            for (Content content : contents) {
                content.isShown = false;
                content.save();
                content.clearHasUpdate();
                content.removeLocalNotificationForTimeReleasedContent(context);
            }
        }
        if (withSubmodels) {
            List<Brand> brandSubmodels = getChildren();
            for (Brand submodel : brandSubmodels) {
                // A child equal to this brand by brandId, or one already visited, is skipped so
                // cyclic parent links end.
                if (!submodel.equals(this) && !children.contains(submodel)) {
                    children.add(submodel);
                    submodel._disableTimeReleasedContentRecursionSafe(context, true, children);
                }
            }
        }
    }

    /**
     * Selects only timed-release brands whose clock has started, the same condition
     * checkForTimeReleasedContent tests, and lets each release content that has come due.
     */
    public static void checkForTimeReleasedContentForAllBrands(Context context) {
        List<Brand> brands = findAll(Brand.class, C.and(C.eq("is_timed_release", "1"), C.custom("timed_actions_began IS NOT NULL")));
        for (Brand brand : brands) {
            brand.checkForTimeReleasedContent(context);
        }
    }

    /**
     * Turns off every enabled reminder and generic reminder with its alarms, deletes all dose
     * image logs, and resets timed release on every brand.
     */
    public static void disableContentForAllBrands(Context context) {
        List<Reminder> reminders = findAll(Reminder.class);
        for (Reminder r : reminders) {
            if (r.enabled) {
                r.enabled = false;
                Reminder.scheduleAndSave(new WeakReference<>(context), r);
            }
        }
        List<GenericReminder> generalReminders = findAll(GenericReminder.class);
        for (GenericReminder s : generalReminders) {
            if (s.enabled) {
                s.enabled = false;
                s.removeAlarms(context);
                s.save();
            }
        }
        DoseImageLog.deleteAll(DoseImageLog.class);
        List<Brand> brands = findAll(Brand.class);
        for (Brand brand : brands) {
            // Each brand is reset without its children because the loop already reaches every
            // brand row.
            brand.disableTimeReleasedContent(context, false);
        }
    }

    /**
     * Counts timed-release brands whose clock has started; the single value comes back as text, so
     * anything but "0" means at least one.
     */
    public static boolean doAnyBrandsHaveTimeReleasedContentEnabled(Context context) {
        String result = (String) Model.fetchSingleValue(new Query("SELECT count(*) FROM brands WHERE brands.is_timed_release = 1 AND brands.timed_actions_began IS NOT NULL"));
        return !result.equals("0");
    }
    /**
     * Deletes the brand's local diary when the refreshed contents no longer include any content of
     * type "diary".
     */
    private void checkIfDiaryHasBeenDeleted(Context context) {
        Diary diary = getDiary();
        if (diary != null) {
            boolean diaryStillExists = false;
            for (Content c : contents) {
                if (c.contentType != null) {
                    if (c.contentType.equals("diary")) {
                        diaryStillExists = true;
                    }
                }
            }
            if (!diaryStillExists) {
                diary.delete(context);
            }
        }
    }

    /**
     * For a started timed-release brand, marks each newly due content as shown and updated,
     * reschedules notices for content not yet due, and flags the parent tree when anything new
     * appeared. With a clock started at T, content with timeShownAfter 600 is released on the
     * first check at or after T plus 600 seconds.
     */
    public void checkForTimeReleasedContent(Context context) {
        if (isTimedRelease && timedActionsBegan != null) {
            boolean hasUpdate = false;
            List<Content> availableContent = availableContents();

            for (Content content : availableContent) {
                // Content already shown is skipped, so repeated checks do not flag the same
                // content again.
                if (!content.isShown) {
                    content.isShown = true;
                    content.hasUpdate = true;
                    content.save();
                    hasUpdate = true;
                }
            }

            List<Content> unavailableContent = unavailableContents();
            for (Content content : unavailableContent) {
                content.removeLocalNotificationForTimeReleasedContent(context);
                // Removing before scheduling keeps repeated checks from leaving more than one
                // pending notification per content.
                content.scheduleLocalNotificationForTimeReleasedContent(context);
            }

            if (hasUpdate) {
                this.enableHasUpdateForParentTree();
            }
        }
    }

    /**
     * Looks only at direct children, not at this brand's own flag or deeper descendants.
     */
    public boolean hasTimeReleasedContent() {
        List<Brand> brandSubmodels = getChildren();
        for (Brand submodel : brandSubmodels) {
            if (submodel.isTimedRelease) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEnabledTimeReleasedContent() {
        return _hasEnabledTimeReleasedContentRecursionSafe(null);
    }

    /**
     * Depth-first search through descendants that returns true on the first one with timed release
     * and a started clock; the shared list stops revisits along cyclic links.
     */
    private boolean _hasEnabledTimeReleasedContentRecursionSafe(ArrayList<Brand> children) {
        if (children == null) {
            children = new ArrayList<>();
        }
        List<Brand> brandSubmodels = getChildren();
        for (Brand submodel : brandSubmodels) {
            if (submodel.isTimedRelease && submodel.timedActionsBegan != null) {
                return true;
            }
            if (!submodel.equals(this) && !children.contains(submodel)) {
                children.add(submodel);
                if (submodel._hasEnabledTimeReleasedContentRecursionSafe(children)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when either the dose reminder or the generic reminder row exists and is enabled.
     */
    public boolean areRemindersEnabled() {
        Reminder reminder = getReminder();
        GenericReminder generalReminder = getGenericReminder();
        return (reminder != null && reminder.enabled) || (generalReminder != null && generalReminder.enabled);
    }

    /**
     * True when any content of this brand, not its children, has type "reminder".
     */
    public boolean hasReminders() {
        for (Content c : contents) {
            if (c.contentType != null) {
                if (c.contentType.equals("reminder")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the root ancestor's direct children for timed release.
     */
    public boolean alphaParentHasTimeReleasedContent() {
        return alphaParent().hasTimeReleasedContent();
    }

    public boolean alphaParentHasReminders() {
        return alphaParent().hasReminders();
    }

    /**
     * Follows parentId links up to the root and returns it; a brand with no parent is its own
     * root.
     */
    public Brand alphaParent() {
        return _alphaParentRecursionSafe(null);
    }

    private Brand _alphaParentRecursionSafe(ArrayList<Brand> children) {
        if (children == null) {
            children = new ArrayList<>();
        }
        Brand parent = getParent();
        // Stops at a missing parent, at a parent equal to this brand, or at one already seen,
        // returning the current brand instead of looping.
        if (parent != null && !parent.equals(this) && !children.contains(parent)) {
            children.add(parent);
            return parent._alphaParentRecursionSafe(children);
        } else {
            return this;
        }
    }

    public Brand alphaParentLogo() {
        return _alphaParentRecursionSafeLogo(null);
    }

    /**
     * Returns the first brand, starting with this one, whose keyword is not empty; when this brand
     * has none it steps to the parent and from there climbs with the plain root search rather than
     * repeating the keyword test.
     */
    private Brand _alphaParentRecursionSafeLogo(ArrayList<Brand> children) {
        if (children == null) {
            children = new ArrayList<>();
        }

        if(!this.keyword.equals("")) {
            return this;
        }
        Brand parent = getParent();
        if (parent != null && !parent.equals(this) && !children.contains(parent)) {
            children.add(parent);
            return parent._alphaParentRecursionSafe(children);
        } else {
            return this;
        }
    }


    /**
     * Ensures the "showcase" brand is stored and logged as recent: an existing row is just logged,
     * while a missing one is fetched with no parent and no language, made undeletable, saved and
     * logged.
     */
    public static void loadDefaultMHLAppSynchronously(Context context) {
        Brand demoBrand = find(Brand.class, C.eq("keyword", "showcase"));
        if (demoBrand == null) {
            try {
                demoBrand = getFromWebServiceSynchronously(context, "showcase", 0, null, RequestType.Recent);
                if (demoBrand != null) {
                    demoBrand.isDeletable = false;
                    demoBrand.save();
                    Recent.log(demoBrand);
                }
            } catch (BrandRequiresAuthenticationException ignored) {}
        } else {
            Recent.log(demoBrand);
        }
    }

    /**
     * Builds unsaved Brand instances from a search response using only the English name and title;
     * restricted is read with parseBoolean here, unlike parseJson.
     */
    public static ArrayList<Brand> parseJsonFromSearch(String jsonString) {
        try {
            JSONArray json = new JSONArray(jsonString);
            ArrayList<Brand> searchResults = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonBrand = (JSONObject) json.get(i);
                Brand brand = new Brand();
                brand.authenticationType = jsonBrand.getString("authentication_type");
                brand.brandId = jsonBrand.getLong("id");
                brand.name = jsonBrand.getString("name_en");
                brand.title = jsonBrand.getString("title_en");
                brand.type = jsonBrand.getString("type");
                brand.isRestricted = Boolean.parseBoolean(jsonBrand.getString("restricted"));
                brand.isListed = Boolean.parseBoolean(jsonBrand.getString("listed"));
                brand.canUseOfflineSync = Boolean.parseBoolean(jsonBrand.getString("offline_access"));
                brand.canShareEmail = Boolean.parseBoolean(jsonBrand.getString("share_email"));
                brand.canShareText = Boolean.parseBoolean(jsonBrand.getString("share_text"));
                brand.canShareTwitter = Boolean.parseBoolean(jsonBrand.getString("share_twitter"));
                brand.keyword = jsonBrand.getString("keywords");
                brand.searchTerms = jsonBrand.getString("search_terms");

                SimpleDateFormat dateFormat = new SimpleDateFormat("y-M-d H:m:s", Locale.US);
                brand.created = dateFormat.parse(jsonBrand.getString("created"));
                brand.modified = dateFormat.parse(jsonBrand.getString("modified"));
                searchResults.add(brand);
            }
            return searchResults;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Any bad element or date discards all results parsed so far and yields an empty list.
        return new ArrayList<>();
    }

    public interface OnRespondNoListener {
        void onRespondNo();
    }

    public interface OnEnableTimeReleasedContentListener {
        void onEnable();
    }

    public static final Pattern brandIdPattern = Pattern.compile("^mhl://i/v/([^?/]+)");
    public static String getIdFromMhlProtocolURL(String url) {
        // A URL that does not match yields "0".
        String id = "0";
        Matcher matcher = brandIdPattern.matcher(url);
        if (matcher.find()) {
            id = matcher.group(1);
        }
        return id;
    }

    /**
     * Returns one row with the given server id, as chosen by find when several match.
     */
    public static Brand findByBrandId(long brandId) {
        return find(Brand.class, C.eq("brand_id", brandId));
    }

    /**
     * Returns every row with the given server id.
     */
    public static List<Brand> findAllByBrandId(long brandId) {
        return findAll(Brand.class, C.eq("brand_id", brandId));
    }

    /**
     * The term matches either the brand_id column or the lowercased keyword column, so both an id
     * and a keyword in any case find the brand.
     */
    public static Brand findByBrandIdOrKeyword(String term) {
        return find(Brand.class, C.or(C.eq("brand_id", term), C.eq("lower(keyword)", term.toLowerCase(Locale.US))));
    }

    /**
     * Blocks while the offline files for this brand are removed.
     */
    public void removeCachedFiles(Context context) {
        (new OfflineModeTask(new WeakReference<>(context), null)).removeFilesForBrandSynchronously(this);
    }

    /**
     * Blocks the plain delete so callers must use the Context version, which also removes related
     * rows and files.
     */
    @Override
    public void delete() {
        throw new RuntimeException("Use delete(Context context) to delete a brand.");
    }

    /**
     * Deletes each local content whose contentId is not among the ids in the response; content
     * with a contentId of zero or less never matches and is always removed.
     */
    private void deleteLocalContentNotFoundInContentArray(JSONArray jsonContents) {
        try {
            ArrayList<Content> localContentToDelete = new ArrayList<>();
            for (Content cont : contents) {
                boolean existsInBrand = false;
                for (int i = 0; i < jsonContents.length(); i++) {
                    JSONObject jsonContent = (JSONObject) jsonContents.get(i);
                    // The response id is read as text and parsed to a long before comparison.
                    if (cont.contentId > 0 && cont.contentId == Long.parseLong(jsonContent.getString("id"))) {
                        existsInBrand = true;
                        break;
                    }
                }
                if (!existsInBrand) {
                    localContentToDelete.add(cont);
                }
            }
            for (Content c : localContentToDelete) {
                c.delete();
            }
        } catch (JSONException e) {
            // A JSON error stops the method before anything collected so far is deleted.
            e.printStackTrace();
        }

    }

    /**
     * Removes this brand with its descendants, contents, reminder, dose image log, diaries and the
     * audit entries for disabled features, then its own row. With doDeleteHCPBrandsOnly set, a
     * child is deleted only if its name contains "HCP" and not "patient" (case-sensitive); other
     * children and their subtrees are kept.
     */
    public void delete(Context context, boolean doDeleteHCPBrandsOnly) {
        // Cached files are removed here, for this brand and each direct child, only when children
        // exist.
        if (getChildren() != null && getChildren().size() > 0) {
            removeCachedFiles(context);
            for (Brand b : getChildren()) {
                b.removeCachedFiles(context);
            }

            if (doDeleteHCPBrandsOnly) {
                for (Brand b : getChildren()) {
                    if (!b.name.contains("HCP") || b.name.contains("patient")) {
                        continue;
                    }
                    b.delete(context, true);
                }
            } else {
                for (Brand b : getChildren()) {
                    b.delete(context, false);
                }
            }
        }
        // Contents are deleted one by one before the brand row itself.
        if (contents != null && contents.size() > 0) {
            for (Content c : contents) {
                c.delete();
            }
        }
        Reminder r = getReminder();
        if (r != null) {
            AppFeatureAudit.logDosingReminderDisable(context, this);
            r.delete(context);
        }
        DoseImageLog d = getDoseImageLog();
        if (d != null) {
            AppFeatureAudit.logDoseImageLogDisable(context, this);
            d.delete();
        }
        Diary diary = getDiary();
        if (diary != null) {
            AppFeatureAudit.logDiaryDisable(context, this);
            diary.delete(context);
        }
        ClinicalDiary cld = getClinicalDiary();
        if (cld!=null){cld.delete();}
        // The inherited delete is called directly, skipping this class's override that throws.
        super.delete();
    }

    /**
     * Two brands are equal when their server brandIds match, whatever their local ids; the visited
     * lists in the tree walks and any contains on brand lists depend on this.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Brand && ((Brand)o).brandId == this.brandId;
    }

    /**
     * Reads a flag kept per local id, so id 7 uses the key "7_has_viewed_pre_content"; it is false
     * until setHasViewedPreContent stores true.
     */
    public boolean hasViewedPreContent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.dalroto", Context.MODE_PRIVATE);
        // The flag is kept per local id in the shared "com.dalroto" preferences.
        return preferences.getBoolean(String.format("%s_has_viewed_pre_content", this.id), false);
    }

    /**
     * Writes the flag under the same per-local-id key that hasViewedPreContent reads.
     */
    public void setHasViewedPreContent(Context context, boolean hasViewedPreContent) {
        SharedPreferences preferences = context.getSharedPreferences("com.dalroto", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(String.format("%s_has_viewed_pre_content", this.id), hasViewedPreContent);
        editor.apply();
    }
    /**
     * Collects the contentIds of this brand's contents followed by those of each child, gathered
     * recursively through getChildren.
     */
    public ArrayList<Long> getContentIdsForBrand() {
        List<Brand> brandChildren = this.getChildren();
        if (brandChildren == null) {
            return new ArrayList<>();
        }
        ArrayList<Long> contentIds = new ArrayList<>();

        for (Content c : this.contents) {
            contentIds.add(c.contentId);
        }
        for (Brand child : brandChildren) {
            contentIds.addAll(child.getContentIdsForBrand());
        }

        return contentIds;
    }

}
