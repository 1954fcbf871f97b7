/*
 * Shows one content item's photo diary and manages it: enabling it behind a password, unlocking
 * it, its calendar of entry dates, reminder pause and resume, clearing, deleting, and the option
 * screens it links to. onCreate loads the content, its diary and the brand's notification record,
 * then either asks for a lock password or launches the lock screen; a successful unlock leads
 * through lockscreenUnlocked and loadGenericPhotoDiaryInformation to initializeView, which builds
 * the calendar and options fragment. The fields photoDiary, information and diaryNotifications are
 * shared by the menu, dialogs and intents. information is set only when a network load completes,
 * so the code that reads it expects that load to have finished first.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.DiaryNotificationReceiver;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.fragments.DiaryOptionsFragment;
import com.dalroto.interfaces.OnLockScreenLoginListener;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.GenericDiaryNotifications;
import com.dalroto.model.GenericPhotoDiaryInformation;
import com.dalroto.model.GenericPhotoDiaryInformationNetworking;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.utils.ToolbarUtil;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Also serves as the callback target of DiaryOptionsFragment, which reports the chosen option
 * through optionsSelected.
 */
public class ViewDiaryGenericActivity extends AppCompatActivity implements
        DiaryOptionsFragment.DiaryOptionsFragmentInterface {

    /**
     * Intent extra key holding the content id; a missing or zero id leaves content and photoDiary
     * unset.
     */
    public static String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    /**
     * Request code for the notification settings screen, matched in onActivityResult to reload the
     * notification record.
     */
    public static int diarySettingsResultCode = 4365;

    CaldroidFragment caldroidFragment;
    FrameLayout calendarLayout;
    Content content;
    PhotoDiary photoDiary;
    GenericPhotoDiaryInformation information;
    FrameLayout diaryBottomLayout;
    GenericDiaryNotifications diaryNotifications;
    private DiaryOptionsFragment diaryOptionsFragment;
    LinearLayout diaryIntroductionLayout;
    LinearLayout mainDairyViewLayout;
    Button enableDiary;
    TextView introText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null){
            // Dropping the support library's saved fragment state before super.onCreate stops the
            // FragmentManager from restoring old fragments on recreation, so the calendar is
            // always rebuilt by setupCalendar.
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_diary_generic);
        ToolbarUtil.setupToolbar(this);
        calendarLayout = (FrameLayout) findViewById(R.id.calendar_diary_frame);
        diaryBottomLayout = (FrameLayout) findViewById(R.id.diary_bottom_layout);
        mainDairyViewLayout = (LinearLayout) findViewById(R.id.main_diary_container);
        diaryIntroductionLayout = (LinearLayout) findViewById(R.id.diary_content);
        enableDiary = (Button) findViewById(R.id.enable_diary);
        introText = (TextView) findViewById(R.id.intro_text);

        enableDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableDiaryButtonPressed();
            }
        });

        long contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, 0);
        if(contentId != 0){
            // Logs a diary access on every creation with a nonzero id, before any unlock happens.
            content = Content.findById(Content.class, contentId);
            photoDiary = PhotoDiary.findByContentId(contentId, this);
            AppFeatureAudit.logDiaryAccess(this, content.brand);

        }
        // getBrandId dereferences content, so this line needs a content id in the intent.
        diaryNotifications = GenericDiaryNotifications.findWithBrandId(getBrandId());

        // The load is asynchronous; the intro text is filled in only when the brand's diary
        // information arrives.
        loadGenericPhotoDiaryInformation(new OnLoad() {
            @Override
            public void complete() {
                introText.setText(information.getPhotoIntroText());
            }
        });

        // With no diary the intro layout stays visible with its enable button. With a diary, a
        // lock password must exist first; if it does, the main layout is shown and the lock screen
        // launched with request code 7483, whose RESULT_OK in onActivityResult continues through
        // lockscreenUnlocked.
        if(photoDiary != null) {
            if (!LockScreen.isRecentsAndBookmarksEnabled(this)) {
                setLockscreenPassword();
            } else {
                diaryIntroductionLayout.setVisibility(View.GONE);
                mainDairyViewLayout.setVisibility(View.VISIBLE);
                LockScreen.showLockScreen(this, 7483);

            }
        }


    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so the user must choose; cancel
     * does nothing and leaves the current layout as it is.
     */
    private void setLockscreenPassword(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.reminder_set_password_title)
                .setMessage(R.string.reminder_set_password_text)
                .setCancelable(false)
                .setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LockScreen.showConfigureLockScreenForResult(ViewDiaryGenericActivity.this, "LOCK_TYPE_RECENTS_BOOKMARKS");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Opens the generic photo diary for this content, passing the diary information loaded earlier
     * so that screen needs no fetch of its own.
     */
    private void showPhotoDiary(){
        Intent intent = new Intent(this, PhotoDiaryActivity.class);
        intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content.id);
        intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_TYPE, PhotoDiaryActivity.DiaryType.GENERIC);
        intent.putExtra(PhotoDiaryActivity.EXTRA_PHOTO_DIARY_INFORMATION, information);
        intent.putExtra(PhotoDiaryActivity.EXTRA_PDF_TITLE, "Photo Diary");
        startActivity(intent);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the notification record on every resume and refreshes the menu, so pause and
        // resume items match any change made while another screen was in front.
        diaryNotifications = GenericDiaryNotifications.findWithBrandId(getBrandId());

        invalidateOptionsMenu();
        // Calendar refresh errors are printed and swallowed so resuming never fails on them.
        try {
            populateCalendarData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key restarts the lock screen inactivity timer.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is filled only while a diary exists; after deleteDiary nulls photoDiary the
        // next invalidation leaves it empty. Pause shows when reminders are enabled and resume
        // when disabled; with no notification record both stay hidden.
        if (photoDiary != null) {
            getMenuInflater().inflate(R.menu.view_diary, menu);

            boolean pause = (diaryNotifications != null && diaryNotifications.enabled);
            boolean resume = (diaryNotifications != null && !diaryNotifications.enabled);

            showMenuItem(menu, R.id.menu_pause_diary, pause);
            showMenuItem(menu, R.id.menu_resume_diary, resume);

            // Hide all the rest of the options
            showMenuItem(menu, R.id.menu_notification_settings, false);
            showMenuItem(menu, R.id.menu_view_notes, false);
            showMenuItem(menu, R.id.menu_new_entry, false);
            showMenuItem(menu, R.id.menu_view_charts, false);

        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each id passed must exist in the inflated menu, since the found item is used without a null
     * check.
     */
    private void showMenuItem(Menu menu, int id, boolean show) {
        MenuItem item = menu.findItem(id);
        item.setVisible(show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_clear_diary:
                showClearEntriesAlert();
                break;
            case R.id.menu_delete_diary:
                deleteDiary();
                break;
            case R.id.menu_pause_diary:
                pauseDiary();
                break;
            case R.id.menu_resume_diary:
                resumeDiary();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // Returns false for every item, including those handled by the switch above.
        return false;
    }

    private void showClearEntriesAlert() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_entries)
                .setMessage(R.string.clear_entries_details)
                .setCancelable(false)
                .setPositiveButton(R.string.clear_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearEntries();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Fetches the diary again by content id rather than using the photoDiary field, clears that
     * instance's entry list, then rebuilds the calendar.
     */
    void clearEntries() {
        PhotoDiary diary = PhotoDiary.findByContentId(this.content.id, this);
        if (diary != null) {
            diary.entries.clear();
            setupCalendar();
        }
    }

    protected void pauseDiary() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pause_diary))
                .setMessage(getString(R.string.pause_diary_confirmation))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (information == null) {
                            return;
                        }
                        DiaryNotificationReceiver notificationReceiver = new DiaryNotificationReceiver();
                        // Cancels notification ids 0 to remindersPerDay-1, the same ids
                        // resumeDiary schedules, so a count of 3 cancels ids 0, 1 and 2.
                        for (int i = 0; i < information.getRemindersPerDayInt(); i++) {
                            notificationReceiver.cancelNotification(i, ViewDiaryGenericActivity.this);
                        }
                        // Persisting enabled=false is what flips the menu from pause to resume on
                        // the following invalidation.
                        if (diaryNotifications != null) {
                            diaryNotifications.setEnabled(false);
                            diaryNotifications.save();
                        }
                        invalidateOptionsMenu();
                        Toast.makeText(ViewDiaryGenericActivity.this, getString(R.string.diary_paused), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        }).create().show();

    }

    /**
     * Reached only from the resume item, which is visible only when diaryNotifications is
     * non-null, so it is dereferenced here without a check.
     */
    protected void resumeDiary() {

        if (information == null) {
            return;
        }
        int remindersPerDay = information.getRemindersPerDayInt();
        // Scheduling needs a time for every reminder slot. With 3 reminders per day and no time
        // for slot 1, the loop stops at i=1, nothing is scheduled and the record stays disabled;
        // no resume toast is shown.
        boolean hasAllRemindersTimesSet = true;
        for (int i = 0; i < remindersPerDay; i++) {
            if (diaryNotifications.getTime(i) == null) {
                hasAllRemindersTimesSet = false;
                break;
            }
        }

        if (hasAllRemindersTimesSet) {
            DiaryNotificationReceiver notificationReceiver = new DiaryNotificationReceiver();
            for (int i = 0; i < remindersPerDay; i++) {
                // Reminder slot i is scheduled under notification id i, matching the ids
                // pauseDiary cancels.
                notificationReceiver.scheduleNotification(i, diaryNotifications.getTime(i).toCalendar().getTime(), content.id, this);
            }

            diaryNotifications.setEnabled(true);
            diaryNotifications.save();
            Toast.makeText(this, getString(R.string.diary_resumed), Toast.LENGTH_SHORT).show();
        }

        invalidateOptionsMenu();
    }

    protected void deleteDiary() {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_diary))
                .setMessage(getString(R.string.delete_diary_confirmation))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Order matters: the audit log reads content before anything changes, and
                    // photoDiary is nulled after delete so the menu empties and enableDiary no
                    // longer returns early.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AppFeatureAudit.logDiaryDisable(ViewDiaryGenericActivity.this, content.brand);
                        photoDiary.delete();
                        photoDiary = null;
                        invalidateOptionsMenu();
                        mainDairyViewLayout.setVisibility(View.GONE);
                        diaryIntroductionLayout.setVisibility(View.VISIBLE);

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();

    }

    /**
     * Builds a new calendar fragment each call and swaps it into the frame with replace, so
     * repeated calls leave one calendar.
     */
    public void setupCalendar() {
        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives the one-based month the fragment
        // expects; in March, for example, 2 becomes 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);

        caldroidFragment.setArguments(args);
        caldroidFragment.setCaldroidListener(listener);

        // The intro layout is hidden here so any path that builds the calendar also leaves the
        // intro screen.
        diaryIntroductionLayout.setVisibility(View.GONE);
        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.calendar_diary_frame, caldroidFragment);
        t.commit();
        populateCalendarData();
    }

    /**
     * Applies highlights only when a calendar exists and at least one entry date was found;
     * otherwise the calendar is left as it is.
     */
    private void populateCalendarData() {
        HashMap<Date, Integer> dateBackgrounds = getCalendarDateBackgrounds();
        if (caldroidFragment != null && dateBackgrounds != null && dateBackgrounds.size() > 0) {
            for (java.util.Map.Entry<Date, Integer> e : dateBackgrounds.entrySet()) caldroidFragment.setBackgroundDrawableForDate(new android.graphics.drawable.ColorDrawable(getResources().getColor(e.getValue())), e.getKey());
            caldroidFragment.refreshView();
        }
    }

    /**
     * Maps each entry's datestamp to the green color resource. Entries that share an identical
     * datestamp collapse into one key; returns null when there is no diary or entry list.
     */
    protected HashMap<Date, Integer> getCalendarDateBackgrounds() {

        if (photoDiary != null && photoDiary.entries != null) {

            photoDiary.entries.refreshList();
            List<PhotoDiaryEntry> entries = photoDiary.entries;
            if (entries == null) {
                return null;
            }

            HashMap<Date, Integer> dateBackgrounds = new HashMap<>();
            for (PhotoDiaryEntry entry : entries) {
                dateBackgrounds.put(entry.datestamp, R.color.mhl_green);
            }
            return dateBackgrounds;
        }
        return null;
    }

    /**
     * Enabling a diary needs a lock password; without one the user is sent to set it first.
     */
    public void onEnableDiaryButtonPressed(){
        if (!LockScreen.isRecentsAndBookmarksEnabled(ViewDiaryGenericActivity.this)) {
            setLockscreenPassword();
        }else{
            enableDiary();
        }
    }

    /**
     * Guards against enabling twice. The typed text is checked against the lock box password, and
     * only a successful login creates the diary and then builds the view once the diary
     * information arrives.
     */
    private void enableDiary(){
        if (photoDiary != null)
            return;

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_item_to_lock_box_password)
                .setView(input)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int i) {
                        LockScreen.login(
                                ViewDiaryGenericActivity.this,
                                input.getText().toString(),
                                new OnLockScreenLoginListener() {
                                    @Override
                                    public void onLockScreenDidLogin() {
                                        AppFeatureAudit.logDiaryEnable(ViewDiaryGenericActivity.this, content.brand);
                                        dialog.dismiss();
                                        createPhotoDiary();
                                        loadGenericPhotoDiaryInformation(initializeViewOnLoad);
                                    }

                                    @Override
                                    public void onLockScreenDidFailLogin() {
                                        Toast.makeText(ViewDiaryGenericActivity.this, R.string.incorrect_password, Toast.LENGTH_SHORT).show();
                                    }
                                },
                                "LOCK_TYPE_LOCKBOX");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Creates and saves a diary record for this content only when none is held yet; otherwise it
     * logs a warning and leaves the existing diary untouched.
     */
    private void createPhotoDiary() {
        if (photoDiary != null) {
            Log.w(getClass().getSimpleName(), "createPhotoDiary() called when a photo diary already exists for content with id " + content.id + ", doing nothing.");
            return;
        }

        photoDiary = new PhotoDiary(true, content.id);
        photoDiary.save();
    }

    /**
     * Fetches diary information for the content's brand. The callback stores it in information,
     * which pauseDiary, resumeDiary, initializeView and the outgoing intents read, and copies its
     * notifications flag onto diaryNotifications without saving. completion may be null.
     */
    private void loadGenericPhotoDiaryInformation(final @Nullable OnLoad completion){
        Brand brand = content.brand;

        GenericPhotoDiaryInformationNetworking photoDiaryNetworking = new GenericPhotoDiaryInformationNetworking();
        photoDiaryNetworking.getData(getApplicationContext(), brand.brandId, new GenericPhotoDiaryInformationNetworking.GenericPhotoDiaryDataCompletedInterface() {
            @Override
            public void onComplete(GenericPhotoDiaryInformation info) {
                information = info;
                introText.setText(info.getPhotoIntroText());

                if(diaryNotifications != null){
                    diaryNotifications.setEnabled(info.isPhotoNotificationsEnabled());
                }

                if(completion != null){
                    completion.complete();
                }
            }
        });
    }

    /**
     * Refreshes the menu, builds the calendar, shows the main layout, then adds the options
     * fragment. The notification settings option is offered only when the loaded information
     * enables photo notifications.
     */
    private void initializeView(){
        invalidateOptionsMenu();

        setupCalendar();
        mainDairyViewLayout.setVisibility(View.VISIBLE);

        // Set up the options for the user.
        Bundle arguments = new Bundle();
        arguments.putBoolean("EXTRA_HIGHLIGHT_NOTIFICATIONS", shouldHighlightNotifications());

        final ArrayList<DiaryOptionsFragment.DiaryOptions> diaryOptions = new ArrayList<>();
        diaryOptions.add(DiaryOptionsFragment.DiaryOptions.PHOTO_GALLERY);
        diaryOptions.add(DiaryOptionsFragment.DiaryOptions.CHART);
        diaryOptions.add(DiaryOptionsFragment.DiaryOptions.NOTES);
        if(information.isPhotoNotificationsEnabled()) {
            diaryOptions.add(DiaryOptionsFragment.DiaryOptions.NOTIFICATION_SETTINGS);
        }
        arguments.putSerializable("EXTRA_OPTIONS", diaryOptions);
        diaryOptionsFragment = new DiaryOptionsFragment();
        diaryOptionsFragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(R.id.diary_bottom_layout, diaryOptionsFragment, DiaryOptionsFragment.TAG).commit();

    }

    /**
     * Highlights the notification option when the brand has no notification record or
     * notifications were never enabled once.
     */
    private boolean shouldHighlightNotifications(){
        if(diaryNotifications == null || !diaryNotifications.hasEnabledOnce){
            return true;
        }
        return false;
    }

    private interface OnLoad {
        void complete();
    }

    /**
     * Shared completion used after both a successful enable and an unlock, so both paths end in
     * initializeView.
     */
    private OnLoad initializeViewOnLoad = new OnLoad() {
        @Override
        public void complete() {
            initializeView();
        }
    };

    private long getBrandId(){
        return content.brand.brandId;
    }

    /**
     * Called after the lock screen returns RESULT_OK: with no diary it starts the enable dialog,
     * otherwise it loads the diary information and builds the view.
     */
    private void lockscreenUnlocked(){

        if(photoDiary == null){
            enableDiary();
        }else{
            loadGenericPhotoDiaryInformation(initializeViewOnLoad);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7483 is the request code used by showLockScreen in onCreate; any result other than
        // RESULT_OK is ignored.
        if(requestCode == 7483) {
            if (resultCode == RESULT_OK) {
                lockscreenUnlocked();
            }
        }else if(requestCode == diarySettingsResultCode){
            // The settings screen may have changed the notification record, so it is re-read and
            // the highlight recomputed whatever its result code; the menu refresh follows either
            // way.
            if(diaryOptionsFragment != null){
                diaryNotifications = GenericDiaryNotifications.findWithBrandId(getBrandId());
                diaryOptionsFragment.updateNotificationHightlight(shouldHighlightNotifications());
            }
            invalidateOptionsMenu();
        }
    }


    /**
     * Any date tapped opens the photo diary screen; the chosen date itself is not passed on.
     */
    CaldroidListener listener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            showPhotoDiary();
        }
    };

    /**
     * Routes the option chosen in DiaryOptionsFragment. Chart and notification settings receive
     * the loaded information under "EXTRA_PHOTO_DIARY_INFO".
     */
    @Override
    public void optionsSelected(DiaryOptionsFragment.DiaryOptions options) {
        switch (options){
            case PHOTO_GALLERY:
                showPhotoDiary();
                break;
            case CHART:
                Intent chartIntent = new Intent(this, ChartListActivity.class);
                chartIntent.putExtra(ChartListActivity.EXTRA_CONTENT_ID, content.id);
                chartIntent.putExtra("EXTRA_PHOTO_DIARY_INFO", information);
                startActivity(chartIntent);
                break;
            case NOTES:
                Intent notesIntent = new Intent(this, ViewDiaryNotesActivity.class);
                notesIntent.putExtra(ViewDiaryNotesActivity.EXTRA_CONTENT_ID, content.id);
                notesIntent.putExtra(ViewDiaryNotesActivity.EXTRA_DAIRY_TYPE, PhotoDiaryActivity.DiaryType.GENERIC);
                startActivity(notesIntent);
                break;
            case NOTIFICATION_SETTINGS:
                Intent notificationIntent = new Intent(this, GenericDiaryNotificationSettings.class);
                notificationIntent.putExtra("EXTRA_PHOTO_DIARY_INFO", information);
                notificationIntent.putExtra("EXTRA_BRAND_ID", getBrandId());
                notificationIntent.putExtra("EXTRA_DIARY_ID", content.id);

                // Started for a result so onActivityResult can reload notifications and update the
                // highlight when the user comes back.
                startActivityForResult(notificationIntent, diarySettingsResultCode);
                break;
            default:
                break;
        }
    }
}
