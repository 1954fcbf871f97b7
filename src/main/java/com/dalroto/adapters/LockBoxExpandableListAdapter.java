/*
 * Builds the two-level data for an Android expandable list: each group is one kind of stored
 * health record, and each child wraps one stored record. The constructor queries the local store
 * for each kind in a fixed order and adds a group only when its query returns rows, so a group's
 * position depends on which kinds have data. Each child is a LockboxItem subclass that supplies
 * its own row view, the Intent that opens it, and its delete step. Most delete steps also clear a
 * tracker row and notify the server through deleteLockBoxItemTracker. The adapter overrides only
 * index into the groups list.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalroto.BSBitmapFactory;
import com.dalroto.R;
import com.dalroto.activities.DoseImageLogActivity;
import com.dalroto.activities.HealthNoteActivity;
import com.dalroto.activities.PDFReaderActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryToesActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewDiaryGenericActivity;
import com.dalroto.activities.ViewHealthImageActivity;
import com.dalroto.activities.ViewToeDiaryActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.Diary;
import com.dalroto.model.DoseImageLog;
import com.dalroto.model.HealthCameraImage;
import com.dalroto.model.HealthImage;
import com.dalroto.model.HealthNote;
import com.dalroto.model.HealthWebsite;
import com.dalroto.model.LockBoxItemTracker;
import com.dalroto.model.PDF;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.Recent;
import com.dalroto.push.DeviceService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.orman.sql.C;

public class LockBoxExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used by the inner item classes to inflate layouts, read string resources and build Intents;
     * DiaryLockboxItem keeps its own copy instead. It is assigned in the constructor before any
     * loader runs, so items built by the loaders can rely on it.
     */
    private Context context;

    /**
     * A named bucket of items. The name becomes the header text, and the list is kept by
     * reference, so addItem or any outside change to the passed list changes what the adapter
     * reports.
     */
    public class Group{
        private String name;
        private ArrayList<LockboxItem> items;

        public Group(String s, ArrayList<LockboxItem> i){
            name = s;
            items = i;
        }

        /**
         * Inflates a new header on every call with no parent, so the list's convertView is never
         * reused for headers.
         */
        public View getGroupView(){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_group_item, null);

            TextView groupTextView = (TextView)convertView.findViewById(R.id.group_text_view);
            groupTextView.setText(this.name);

            return convertView;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<LockboxItem> getItems() {
            return items;
        }

        public void setItems(ArrayList<LockboxItem> items) {
            this.items = items;
        }

        public void addItem(LockboxItem item){
            this.items.add(item);
        }
    }

    /**
     * Contract each child row meets: a view for its row, an Intent that opens the record, and a
     * delete step that takes the caller's Context for any server call.
     */
    public abstract class LockboxItem{
        public abstract View getListItemView();
        public abstract Intent getIntent();
        public abstract void delete(Context ctx);
    }

    /**
     * A field initializer runs after super() and before the rest of the constructor body, so this
     * list is already loaded when _loadHealthImages reads it; no other method reads it.
     */
    List<Recent> recents = Recent.findAll(Recent.class);

    /**
     * Filled only by the loaders and addGroup; group positions are indexes into this list.
     */
    private List<Group> groups = new ArrayList<Group>();

    public LockBoxExpandableListAdapter(Context context){

        super();

        this.context = context;

        // The call order fixes group order: Note, Image, Camera, Webpage, PDF, Diary, Dose
        // Tracker, Photo Diary. Empty kinds are skipped, so with no notes the Image group sits at
        // position 0.
        this._loadHealthNotes();
        this._loadHealthImages();
        this._loadHealthCameraImages();
        this._loadHealthWebsites();
        this._loadPDFs();
        this._loadDiaries();
        this._loadDoseImageLogs();
        this._loadPhotoDiaries();
    }

    //region - Utility Functions
    protected void deleteLockBoxItemTracker(Context ctx, long lboxItemIdentifier) {

        // Looks up the tracker row by the record's own id. With no tracker nothing happens,
        // neither on the server nor locally.
        LockBoxItemTracker tracker = LockBoxItemTracker.find(LockBoxItemTracker.class, C.eq("lock_box_item_id", lboxItemIdentifier));
        if (null != tracker) {
            // The server call reads tracker.serverId, so it runs before the local tracker row is
            // deleted.
            DeviceService.deleteLockBoxItemFromServer(ctx, lboxItemIdentifier, tracker.serverId);

            tracker.delete();
        }
    }
    //endregion

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException for a bad group or child position, since both lookups
        // go straight to the lists.
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the child's position inside its group, so ids repeat across groups and
        // follow the list order.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The view is built fresh by the item on each call; convertView and parent are not used.
        LockboxItem item = (LockboxItem)getChild(groupPosition, childPosition);
        return item.getListItemView();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return ((Group)getGroup(groupPosition)).getGroupView();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Sums the child counts over all groups, e.g. groups holding 3 and 2 items give 5.
     */
    public int getTotalChildCount(){
        int count = 0;
        for(int i = 0; i < this.getGroupCount(); i++){
            count += this.getChildrenCount(i);
        }

        return count;
    }

    /**
     * Appends at the end, so a group added after construction follows every loaded group.
     */
    public void addGroup(String name, ArrayList<LockboxItem> items){
        Group g = new Group(name, items);
        groups.add(g);
    }

    private void _loadHealthNotes() {
        //load notes
        String notesOrderBy[] = { "-HealthNote.created" };
        // Rows come back sorted by the order string passed here; the list is presized to the row
        // count.
        List<HealthNote> notes = HealthNote.findAll(HealthNote.class, notesOrderBy);
        ArrayList<LockboxItem> noteItems = new ArrayList<LockboxItem>(notes.size());
        for (final HealthNote healthNote : notes) {
            noteItems.add(new HealthNoteLockboxItem(healthNote));
        }

        // An empty result adds no group, so the adapter never shows an empty header.
        if(noteItems.size() > 0)
            this.addGroup("Note", noteItems);
    }

    private void _loadHealthImages() {
        String imagesOrderBy[] = { "-HealthImage.created" };
        List<HealthImage> images = HealthImage.findAll(HealthImage.class, imagesOrderBy);

        // Gathers the content ids of the brands of all recent entries; duplicates are kept, which
        // only affects lookup cost.
        ArrayList<Long> contentIDs = new ArrayList<Long>();
        for(final Recent recent : recents){
            contentIDs.addAll(recent.brand.getContentIdsForBrand());
        }

        // A copay image whose contentId is missing from the gathered ids is flagged. With ids 7
        // and 9 from recents, a copay image with contentId 42 gets true, one with contentId 7 gets
        // false, and any image that is not a copay gets false.
        ArrayList<LockboxItem> imageItems = new ArrayList<LockboxItem>(images.size());
        for (final HealthImage healthImage : images) {
            //if we have a copay that is not in the recents,
            //flag it so the image view shows an alert
            if(healthImage.isCopay && !contentIDs.contains(healthImage.contentId)){
                imageItems.add(new HealthImageLockboxItem(healthImage, true));

            } else {
                imageItems.add(new HealthImageLockboxItem(healthImage, false));
            }
        }

        if(imageItems.size() > 0)
            this.addGroup("Image", imageItems);
    }

    private void _loadHealthCameraImages() {
        String imagesOrderBy[] = { "-HealthCameraImage.created" };
        // Same pattern as the other loaders: sorted query, one wrapper per row, and a group only
        // when something was found.
        List<HealthCameraImage> cameraImages = HealthCameraImage.findAll(HealthCameraImage.class, imagesOrderBy);
        ArrayList<LockboxItem> items = new ArrayList<LockboxItem>(cameraImages.size());
        for (final HealthCameraImage cameraImage : cameraImages) {
            items.add(new HealthCameraImageLockboxItem(cameraImage));
        }

        if(items.size() > 0){
            this.addGroup("Camera", items);
        }
    }

    private void _loadPhotoDiaries() {
        // No sort order is passed here, so rows keep whatever order the store returns, and the
        // list starts with default capacity.
        List<PhotoDiary> pDiary = PhotoDiary.findAll(PhotoDiary.class);
        ArrayList<LockboxItem> items = new ArrayList<LockboxItem>();
        for (final PhotoDiary photoDiary : pDiary) {
            items.add(new PhotoDiaryLockBoxItem(photoDiary));
        }

        if(items.size() > 0){
            this.addGroup("Photo Diary", items);
        }
    }

    private void _loadHealthWebsites() {
        String websitesOrderBy[] = { "-HealthWebsite.created" };
        // Each website row shows its title and URL, and opening it passes the URL on.
        List<HealthWebsite> websites = HealthWebsite.findAll(HealthWebsite.class, websitesOrderBy);
        ArrayList<LockboxItem> websiteItems = new ArrayList<LockboxItem>(websites.size());
        for (final HealthWebsite website : websites) {
            websiteItems.add(new HealthWebsiteLockboxItem(website));
        }

        if(websiteItems.size() > 0)
            this.addGroup("Webpage", websiteItems);
    }

    private void _loadPDFs(){
        String pdfsOrderBy[] = { "-PDF.created" };
        // Each PDF is logged with its title and content id at error level as it is wrapped.
        List<PDF> pdfs = PDF.findAll(PDF.class, pdfsOrderBy);
        ArrayList<LockboxItem> pdfItems = new ArrayList<LockboxItem>(pdfs.size());
        for (final PDF pdf : pdfs) {
            Log.e("LockboxListAdapter", "Loading pdf: " + pdf.title + " " + pdf.contentID);
            pdfItems.add(new PDFLockboxItem(pdf));
        }

        if(pdfItems.size() > 0)
            this.addGroup("PDF", pdfItems);
    }

    private void _loadDiaries() {
        String diariesOrderBy[] = { "-Diary.created" };
        List<Diary> diaries = Diary.findAll(Diary.class, diariesOrderBy);
        ArrayList<LockboxItem> diaryItems = new ArrayList<LockboxItem>(diaries.size());
        for (final Diary diary : diaries) {
            // The diary wrapper receives the adapter's context explicitly and keeps it in its own
            // field.
            diaryItems.add(new DiaryLockboxItem(diary, this.context));
        }

        if(diaryItems.size() > 0)
            this.addGroup("Diary", diaryItems);
    }

    private void _loadDoseImageLogs() {
        // Unsorted query, like the photo diary loader.
        List<DoseImageLog> doseImageLogs = DoseImageLog.findAll(DoseImageLog.class);
        ArrayList<LockboxItem> doseLogs = new ArrayList<LockboxItem>(doseImageLogs.size());
        for (final DoseImageLog log : doseImageLogs) {
            doseLogs.add(new DoseImageLogLockBoxItem(log));
        }

        if(doseLogs.size() > 0)
            this.addGroup("Dose Tracker", doseLogs);
    }

    /**
     * Wraps one HealthNote; its row shows the creation time and the note text.
     */
    private class HealthNoteLockboxItem extends LockboxItem{

        private HealthNote _note;

        public HealthNoteLockboxItem(HealthNote note){
            _note = note;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_health_note, null);

            TextView tvDate = (TextView)convertView.findViewById(R.id.child_date_view);
            // Month abbreviation, day, year and 12-hour time with an AM/PM marker; Locale.US keeps
            // month names and the marker the same whatever the device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
            // Only the note row checks created for null; when it is null the date view keeps its
            // layout default.
            if (_note.created != null) {
                tvDate.setText(simpleDateFormat.format(_note.created));
            }

            //Текст заметки
            TextView tvHealthNoteText = (TextView)convertView.findViewById(R.id.child_text_view);
            // Null or zero-length text falls back to the no_title string resource.
            if (_note.text != null && _note.text.length() > 0) {
                tvHealthNoteText.setText(_note.text);
            } else {
                tvHealthNoteText.setText(context.getResources().getText(R.string.no_title));
            }

            return convertView;
        }

        public Intent getIntent(){
            Intent intent = new Intent(context, HealthNoteActivity.class);
            intent.putExtra(HealthNoteActivity.EXTRA_HEALTH_NOTE_ID, _note.id);
            return intent;
        }

        @Override
        public void delete(Context ctx) {

            // The note is removed locally first and then its tracker and server copy are cleared
            // under the same id.
            _note.delete();
            deleteLockBoxItemTracker(ctx, _note.id);
        }
    }

    private class HealthImageLockboxItem extends LockboxItem{

        private HealthImage _image;
        /**
         * Chosen by _loadHealthImages and passed to the viewer so it can show an alert for copay
         * images not tied to a recent brand.
         */
        private boolean shouldShowAlert = false;

        /**
         * Leaves the alert flag at its default of false.
         */
        public HealthImageLockboxItem(HealthImage image){
            _image = image;
        }

        public HealthImageLockboxItem(HealthImage image, boolean shouldShowAlert){
            _image = image;
            this.shouldShowAlert = shouldShowAlert;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_image, null);

            TextView tvDate = (TextView)convertView.findViewById(R.id.top_text);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
            tvDate.setText(simpleDateFormat.format(_image.created));

            TextView tvBottomText = (TextView)convertView.findViewById(R.id.bottom_text);
            tvBottomText.setText(_image.subTitle);

            ImageView imageView = (ImageView)convertView.findViewById(R.id.lock_box_image);
            // Decodes the stored file through BSBitmapFactory; when the result is null the image
            // view keeps its layout default.
            Bitmap bitmap = BSBitmapFactory.decodeFile(context, _image.localPath, 100.0);
            if(bitmap != null){
                imageView.setImageBitmap(bitmap);
            }

            return convertView;
        }

        public Intent getIntent(){
            Intent intent = new Intent(context, ViewHealthImageActivity.class);
            intent.putExtra(ViewHealthImageActivity.EXTRA_HEALTH_IMAGE_ID, _image.id);
            // The alert flag travels with the image id so the viewer decides what to display.
            intent.putExtra(ViewHealthImageActivity.EXTRA_HEALTH_IMAGE_SHOW_IMAGE_ALERT, shouldShowAlert);
            return intent;
        }

        @Override
        public void delete(Context ctx) {

            _image.delete();
            deleteLockBoxItemTracker(ctx, _image.id);
        }
    }

    /**
     * Shares the lock_box_image layout with HealthImageLockboxItem but shows only the date and the
     * picture.
     */
    private class HealthCameraImageLockboxItem extends LockboxItem{

        private HealthCameraImage _cameraImage;

        public HealthCameraImageLockboxItem(HealthCameraImage cameraImage){
            _cameraImage = cameraImage;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_image, null);

            TextView tvDate = (TextView)convertView.findViewById(R.id.top_text);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
            tvDate.setText(simpleDateFormat.format(_cameraImage.created));

            TextView tvBottomText = (TextView)convertView.findViewById(R.id.bottom_text);
            // The bottom and middle text views are hidden because a camera image has no subtitle
            // or title to show.
            tvBottomText.setVisibility(View.GONE);

            TextView tvMiddleText = (TextView)convertView.findViewById(R.id.middle_text);
            tvMiddleText.setVisibility(View.GONE);

            ImageView imageView = (ImageView)convertView.findViewById(R.id.lock_box_image);
            // A null path skips decoding entirely, leaving the layout's default image.
            if(_cameraImage.localPath != null){
                Bitmap bitmap = BSBitmapFactory.decodeFile(context, _cameraImage.localPath, 100.0);
                if(bitmap != null){
                    imageView.setImageBitmap(bitmap);
                }
            }

            return convertView;
        }

        public Intent getIntent(){
            Intent intent = new Intent(context, ViewHealthImageActivity.class);
            // Uses the camera-image extra key instead of the health-image one, which tells the
            // same viewer which kind of record the id refers to.
            intent.putExtra(ViewHealthImageActivity.EXTRA_HEALTH_CAMERA_IMAGE_ID, _cameraImage.id);
            return intent;
        }

        @Override
        public void delete(Context ctx) {

            _cameraImage.delete();
            deleteLockBoxItemTracker(ctx, _cameraImage.id);
        }
    }

    private class HealthWebsiteLockboxItem extends LockboxItem{

        private HealthWebsite _healthWebsite;

        public HealthWebsiteLockboxItem(HealthWebsite website){
            _healthWebsite = website;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_website, null);

            TextView tvDate = (TextView)convertView.findViewById(R.id.top_text);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
            tvDate.setText(simpleDateFormat.format(_healthWebsite.created));

            TextView tvMiddle = (TextView)convertView.findViewById(R.id.middle_text);
            tvMiddle.setText(_healthWebsite.title);

            TextView tvBottom = (TextView)convertView.findViewById(R.id.bottom_text);
            tvBottom.setText(_healthWebsite.url);

            return convertView;
        }

        @Override
        public Intent getIntent() {
            Intent intent = new Intent(context, ViewWebsiteActivity.class);
            // Zoom controls are always requested, and the stored URL is handed over as-is.
            intent.putExtra(ViewWebsiteActivity.EXTRA_ZOOM_CONTROLS, true);
            intent.putExtra(ViewWebsiteActivity.EXTRA_URL, _healthWebsite.url);
            return intent;
        }

        @Override
        public void delete(Context ctx) {
            _healthWebsite.delete();
            deleteLockBoxItemTracker(ctx, _healthWebsite.id);
        }
    }

    private class PDFLockboxItem extends LockboxItem{

        PDF pdf;

        public PDFLockboxItem(PDF p){
            pdf = p;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_pdf, null);

            TextView tvDate = (TextView)convertView.findViewById(R.id.child_date_view);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
            tvDate.setText(simpleDateFormat.format(pdf.created));

            TextView tvPdfTitle = (TextView)convertView.findViewById(R.id.pdf_title_view);
            tvPdfTitle.setText(pdf.title);

            TextView tvPdfBrandLabel = (TextView)convertView.findViewById(R.id.pdf_brand_label_view);
            // Joins brand name and content label with " > "; a null field shows as the text
            // "null".
            tvPdfBrandLabel.setText(pdf.brandName + " > " + pdf.contentLabel);

            return convertView;
        }

        @Override
        public Intent getIntent() {
            // These extras use literal string keys, so the reader activity must look up exactly
            // these names.
            Intent intent = new Intent(context, PDFReaderActivity.class);
            intent.putExtra("EXTRA_CONFIRM_EXIT", false);
            // The reader opens the local file path, while the content id goes along separately.
            intent.putExtra("EXTRA_PDF_FILE_PATH", pdf.localPath);
            intent.putExtra("EXTRA_CONTENT_ID", pdf.contentID);
            intent.putExtra("EXTRA_HIDE_EDIT_MENU", true);
            return intent;
        }

        @Override
        public void delete(Context ctx) {

            pdf.delete();
            deleteLockBoxItemTracker(ctx, pdf.id);
        }
    }

    private class DiaryLockboxItem extends LockboxItem{

        Diary diary;
        /**
         * Shadows the adapter's context field, so every use of context inside this class reads
         * this copy.
         */
        Context context;

        public DiaryLockboxItem(Diary diary, Context context){
            this.diary = diary;
            this.context = context;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_diary, null);

            TextView tvTitle = (TextView)convertView.findViewById(R.id.title);
            // With no brand the title view keeps its layout default.
            if(diary.brand != null){
                tvTitle.setText(diary.brand.name);
            }

            return convertView;
        }

        //region - getIntent()
        @Override
        public Intent getIntent() {

            Intent intent = null;
            // A content id of -1 means no photo diary content was found for the diary's brand, and
            // that case opens ViewToeDiaryActivity with the diary id instead of the generic
            // viewer.
            long contentID = getPhotoDiaryContentID();
            if (contentID != -1) {
                intent = new Intent(context, ViewDiaryGenericActivity.class);
                intent.putExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, contentID);
            } else {
                intent = new Intent(context, ViewToeDiaryActivity.class);
                intent.putExtra(ViewToeDiaryActivity.EXTRA_DIARY_ID, this.diary.id);
            }

            return intent;
        }
        //endregion

        //region - delete()
        @Override
        public void delete(Context ctx) {
            // Unlike the other items, the diary's own delete takes the Context; the tracker is
            // cleared afterwards under the diary id.
            diary.delete(ctx);
            deleteLockBoxItemTracker(ctx, diary.id);
        }
        //endregion

        //region - Utility Functions
        private long getPhotoDiaryContentID() {

            // Stays -1 when the brand or its contents are null, or when no content matches.
            long result = -1;
            if (null != diary.brand
                    && null != diary.brand.contents) {

                for (Content content: diary.brand.contents
                     ) {
                    // The first content whose type equals the PHOTO_DIARY value wins; later
                    // matches are ignored.
                    if (content.contentType.equals(ViewBrandActivity.ContentType.PHOTO_DIARY.value)) {
                        result = content.id;
                        break;
                    }
                }
            }

            return result;
        }
        //endregion
    }

    /**
     * Wraps one DoseImageLog; its row and Intent are keyed by the log's brand_id rather than its
     * own id.
     */
    private class DoseImageLogLockBoxItem extends LockboxItem{

        private DoseImageLog log;

        public DoseImageLogLockBoxItem(DoseImageLog log){
            this.log = log;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.lock_box_dose_image_log, null);

            TextView tvTitle = (TextView)convertView.findViewById(R.id.title);

            // Looks the brand up on each view build; if none is found the title keeps its layout
            // default.
            Brand brand = Brand.findById(Brand.class, log.brand_id);
            if(brand != null){
                tvTitle.setText(brand.name);
            }

            return convertView;
        }

        @Override
        public Intent getIntent() {
            Intent intent = new Intent(context, DoseImageLogActivity.class);
            intent.putExtra(DoseImageLogActivity.EXTRA_BRAND_ID, log.brand_id);
            return intent;
        }

        @Override
        public void delete(Context ctx) {
            // Only the log row is deleted; no tracker lookup or server call is made for dose logs.
            log.delete();
        }
    }

    private class PhotoDiaryLockBoxItem extends LockboxItem{

        PhotoDiary photoDiary;

        public PhotoDiaryLockBoxItem(PhotoDiary photoDiary){
            this.photoDiary = photoDiary;
        }

        @Override
        public View getListItemView() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the dose log layout, since both rows show just a title.
            View convertView = inflater.inflate(R.layout.lock_box_dose_image_log, null);

            TextView tvTitle = (TextView)convertView.findViewById(R.id.title);

            // Uses findByBrandId rather than findById, so brand_id is matched through that lookup.
            Brand brand = Brand.findByBrandId(photoDiary.brand_id);
            if(brand != null){
                tvTitle.setText(brand.name);
            } else {
                //no brand found, fall back to the diary id
                tvTitle.setText(String.format("Diary %d", photoDiary.id));
            }

            return convertView;
        }

        @Override
        public Intent getIntent() {
            Intent intent;

            // The generic viewer is chosen only when the content exists and its type is the
            // literal "photo_diary"; a missing content or any other type falls back to
            // PhotoDiaryToesActivity.
            Content content = Content.findById(Content.class, photoDiary.content_id);
            if(content != null && content.contentType.equals("photo_diary")) {
                intent = new Intent(context, ViewDiaryGenericActivity.class);
                intent.putExtra(ViewDiaryGenericActivity.EXTRA_CONTENT_ID, content.id);
            } else {
                intent = new Intent(context, PhotoDiaryToesActivity.class);
            }

            // These extras are added whichever activity was chosen, so both receive the brand id,
            // the lock box flag and the diary content id.
            intent.putExtra(DoseImageLogActivity.EXTRA_BRAND_ID, photoDiary.brand_id);
            intent.putExtra(PhotoDiaryActivity.EXTRA_FROM_LOCK_BOX, true);
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, photoDiary.content_id);
            return intent;
        }

        @Override
        public void delete(Context ctx) {
            //photo diaries are not deleted from the lock box
        }
    }

}
