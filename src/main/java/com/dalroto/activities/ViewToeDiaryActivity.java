/*
 * Shows a brand's diary as a month calendar that marks each day holding an entry, or an
 * introduction with an enable button while no diary is loaded. onCreate resolves the diary from a
 * content id (through its brand) or from a diary id in the launching intent, and if one is found
 * it calls loadDiaryFromWebService. That call stores the returned diary, rebuilds the options menu
 * and embeds the calendar. Enabling from the introduction first needs a recents/bookmarks lock to
 * be configured and then a lockbox password login before the same load runs. The diary field is
 * the shared state: menu visibility, date taps, chart listing and pause, resume and delete all
 * read it, and delete sets it back to null.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.interfaces.OnGetDiaryCompleteListener;
import com.dalroto.interfaces.OnLockScreenLoginListener;
import com.dalroto.model.Brand;
import com.dalroto.model.Content;
import com.dalroto.model.Diary;
import com.dalroto.model.DiaryEntry;
import com.dalroto.model.DiaryType;
import com.dalroto.utils.ToolbarUtil;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.orman.mapper.C;
import org.orman.sql.Criteria;

public class ViewToeDiaryActivity extends AppCompatActivity {
    /**
     * Created only in setupCalendar, so it is null until a diary has loaded; populateCalendarData
     * does nothing while it is null.
     */
    CaldroidFragment caldroidFragment;
    /**
     * Null until resolved in onCreate or returned by the web service load; replaced again after
     * the settings screen returns, and set to null after deletion, which leaves the options menu
     * empty.
     */
    Diary diary;
    /**
     * Set only when the activity was started with a content id; its brand is preferred over the
     * diary's brand when loading, and enableDiary reads it when logging.
     */
    Content content;
    /**
     * The brand of a diary opened by its id, kept so that the diary can be enabled again after it
     * is deleted.
     */
    Brand brand;

    FrameLayout fragmentContainer;
    LinearLayout diaryIntroductionLayout;
    Button enableDiary;
    TextView introText;
    /**
     * Keeps this activity so the calendar listener can build dialogs from it.
     */
    private Context context;

    /**
     * Intent extra keys; when both are supplied the content id wins, and a missing extra reads as
     * 0, meaning not supplied.
     */
    public static String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";

    /**
     * Request code for the notification settings screen; onActivityResult reloads the diary when
     * it sees this code.
     */
    public static int diarySettingsResultCode = 4365;

    public void onCreate(Bundle savedInstanceState) {
        // Dropping the saved support-fragment state before super.onCreate stops the framework from
        // restoring an old calendar fragment; the calendar is rebuilt instead once the diary
        // loads.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_diary);
        ToolbarUtil.setupToolbar(this);

        this.context = this;

        this.fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        this.diaryIntroductionLayout = (LinearLayout) findViewById(R.id.diary_content);
        this.enableDiary = (Button) findViewById(R.id.enable_diary);
        this.introText = (TextView) findViewById(R.id.intro_text);
        this.enableDiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableDiaryButtonPressed();
            }
        });

        // If started with a Diary ID load the Diary
        Intent intent = this.getIntent();
        long contentId = intent.getLongExtra(EXTRA_CONTENT_ID, 0);
        long diaryId = intent.getLongExtra(EXTRA_DIARY_ID, 0);

        // The content path takes the diary from the content's brand, which may return null; the
        // introduction text is set either way so it is ready if the introduction stays visible.
        if (contentId != 0) {
            this.content = Content.findById(Content.class, contentId);
            this.diary = this.content.brand.getDiary();
            this.introText.setText(this.content.brand.diaryIntroText);
            AppFeatureAudit.logDiaryAccess(this, this.content.brand);
        } else if (diaryId != 0) {
            this.diary = Diary.findById(Diary.class, diaryId);
            this.brand = this.diary.brand;
            this.introText.setText(this.diary.brand.diaryIntroText);
            AppFeatureAudit.logDiaryAccess(this, this.diary.brand);
        }

        // With a diary the introduction is hidden at once and the load starts; without one the
        // introduction and its enable button stay on screen.
        if (this.diary != null) {
            this.diaryIntroductionLayout.setVisibility(View.GONE);
            this.loadDiaryFromWebService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the day markers after returning from the entry screen; any exception is caught
        // so a failed refresh cannot stop the activity from resuming.
        try {
            populateCalendarData();
        } catch (Exception e) {
            // Ignore failures while refreshing calendar data
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // onUserInteraction runs for every touch, key or trackball event before dispatch, so any
        // interaction here resets the lock screen timer.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no diary nothing is inflated, so no item that reads diary.id can be selected.
        if (this.diary != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.view_diary, menu);

            MenuItem notificationSettings = menu.findItem(R.id.menu_notification_settings);
            MenuItem pauseNotifications = menu.findItem(R.id.menu_pause_diary);
            MenuItem resumeNotifications = menu.findItem(R.id.menu_resume_diary);
            MenuItem clearDiaryMenu = menu.findItem(R.id.menu_clear_diary);

            // The clear item is always hidden on this screen.
            clearDiaryMenu.setVisible(false);

            // The brand flag gates all three notification items; when allowed, exactly one of
            // pause or resume shows, chosen by the diary's own flag.
            if (this.diary.brand.diaryNotificationsEnabled) {
                notificationSettings.setVisible(true);
                pauseNotifications.setVisible(this.diary.notificationsEnabled);
                resumeNotifications.setVisible(!this.diary.notificationsEnabled);
            } else {
                notificationSettings.setVisible(false);
                pauseNotifications.setVisible(false);
                resumeNotifications.setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                this.finish();
                // Every branch, handled or not, returns false.
                return false;
            case R.id.menu_new_entry:
                Intent intent = new Intent(this, DiaryEntryActivity.class);
                intent.putExtra(DiaryEntryActivity.EXTRA_DIARY_ID, this.diary.id);
                startActivity(intent);
                return false;
            case R.id.menu_notification_settings:
                Intent settingsIntent = new Intent(this, DiaryNotificationSettings.class);
                settingsIntent.putExtra(DiaryEntryActivity.EXTRA_DIARY_ID, this.diary.id);
                // Started for a result so onActivityResult can reload the diary and menu
                // afterwards.
                this.startActivityForResult(settingsIntent, diarySettingsResultCode);
                return false;
            case R.id.menu_pause_diary:
                this.pauseDiary();
                return false;
            case R.id.menu_resume_diary:
                this.resumeDiary();
                return false;
            case R.id.menu_view_notes:
                Intent viewNotesIntent = new Intent(this, ViewDiaryNotesActivity.class);
                viewNotesIntent.putExtra(ViewDiaryNotesActivity.EXTRA_DIARY_ID, this.diary.id);
                startActivity(viewNotesIntent);
                return false;
            case R.id.menu_view_charts:
                this.viewCharts();
                return false;
            case R.id.menu_delete_diary:
                this.deleteDiary();
                return false;
            default:
                // just ignore
                return false;
        }
    }

    /**
     * Builds parallel lists of diary type ids and chart titles for this diary, excluding types
     * named "note" and sorted by sortNumber, and appends a combined entry with id -1 when there
     * are at least two types. For example, types with ids 5 and 9 give scopes [5, 9, -1] and three
     * titles, and tapping index 2 opens the chart with only the diary id. With no types the dialog
     * shows no items.
     */
    protected void viewCharts() {
        final ArrayList<Long> types = new ArrayList<>();
        ArrayList<String> chartTitles = new ArrayList<>();

        Criteria criteria = C.and(C.eq("diary", this.diary.id), C.notEq("name", "note"));
        String[] sortOrder = new String[]{"+DiaryType.sortNumber"};

        List<DiaryType> diaryTypes = DiaryType.findAll(DiaryType.class, criteria, sortOrder);

        for (DiaryType type: diaryTypes) {
            types.add(type.id);
            chartTitles.add(type.chartTitle);
        }

        // A combined chart is offered only when there is more than one type to combine.
        if (diaryTypes.size() > 1) {
            types.add(-1L);
            chartTitles.add(this.getString(R.string.combined_chart));
        }

        CharSequence[] chars = chartTitles.toArray(new CharSequence[0]);
        // Final copy for the click listener; its indexes line up one to one with the titles in
        // chars.
        final Long[] scopes = types.toArray(new Long[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_chart));

        builder.setItems(chars, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                long chosenType = scopes[item];
                dialog.dismiss();

                Intent intent = new Intent(ViewToeDiaryActivity.this, ViewDiaryChartActivity.class);
                intent.putExtra(ViewDiaryChartActivity.EXTRA_DIARY_ID, diary.id);

                // The combined choice sends no type extra, so the chart screen receives only the
                // diary id.
                if (chosenType != -1) {
                    intent.putExtra(ViewDiaryChartActivity.EXTRA_DIARY_TYPE_ID, chosenType);
                }

                startActivity(intent);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for confirmation first; on yes the notification flag is cleared before registerAlarm is
     * called, so that call sees the paused state. The diary is then saved and the menu rebuilt so
     * resume replaces pause.
     */
    protected void pauseDiary() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pause_diary))
                .setMessage(getString(R.string.pause_diary_confirmation)).setCancelable(false)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                diary.notificationsEnabled = false;
                                diary.registerAlarm(getApplicationContext());
                                diary.save();
                                invalidateOptionsMenu();

                                Toast.makeText(ViewToeDiaryActivity.this, getString(R.string.diary_paused), Toast.LENGTH_SHORT).show();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Resumes without a confirmation dialog, sets the flag and the alarm again, saves, and rebuilds
     * the menu so the pause item shows again.
     */
    protected void resumeDiary() {
        this.diary.notificationsEnabled = true;
        this.diary.registerAlarm(getApplicationContext());
        this.diary.save();
        invalidateOptionsMenu();

        Toast.makeText(ViewToeDiaryActivity.this, getString(R.string.diary_resumed), Toast.LENGTH_SHORT).show();
    }

    /**
     * After confirmation the disable is logged, the diary is deleted and the field cleared, the
     * introduction is shown again, and the menu is rebuilt with no items.
     */
    protected void deleteDiary() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_diary))
                .setMessage(getString(R.string.delete_diary_confirmation)).setCancelable(false)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Logged before deletion because the brand is read through diary,
                                // which is set to null two lines later.
                                AppFeatureAudit.logDiaryDisable(ViewToeDiaryActivity.this, diary.brand);

                                diary.delete(ViewToeDiaryActivity.this);
                                diary = null;

                                hideCalendar();
                                invalidateOptionsMenu();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Builds a fresh calendar fragment opened on the current month, with swiping on and short
     * months not padded to six weeks, and fills it with entry markers.
     */
    public void setupCalendar() {
        // Setup caldroid as an embedded fragment
        this.caldroidFragment = new CaldroidFragment();

        // Setup arguments
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0 while the calendar fragment expects 1 to 12, so March (2)
        // is passed as 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));

        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
        caldroidFragment.setArguments(args);
        caldroidFragment.setCaldroidListener(listener);

        this.diaryIntroductionLayout.setVisibility(View.GONE);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so a repeated load swaps the calendar instead of stacking a
        // second one in the container.
        t.replace(R.id.fragment_container, caldroidFragment);
        t.commit();

        // Fills the markers right away; onResume repeats this later to pick up new entries.
        this.populateCalendarData();
    }

    /**
     * Applies markers only when a fragment exists and at least one date has a background, so a
     * diary with no entries leaves the calendar unchanged.
     */
    private void populateCalendarData() {
        // Get dates and colors
        HashMap<Date, Integer> backgroundForDates = this.getCalendarDateBackgrounds();

        // Refresh view
        if (this.caldroidFragment != null && backgroundForDates != null && backgroundForDates.size() > 0) {
            for (java.util.Map.Entry<Date, Integer> e : backgroundForDates.entrySet()) this.caldroidFragment.setBackgroundDrawableForDate(new android.graphics.drawable.ColorDrawable(getResources().getColor(e.getValue())), e.getKey());
            this.caldroidFragment.refreshView();
        }
    }

    /**
     * Returns null when there is no diary or entry list; otherwise it reloads the entries and maps
     * each entry's created Date to the green colour resource. Entries with the same created value
     * share one map key.
     */
    protected HashMap<Date, Integer> getCalendarDateBackgrounds()  {
        HashMap<Date, Integer> backgroundForDates = null;

        if (!(this.diary == null || this.diary.entries == null)) {
            // Re-reads the entry list so entries saved from the entry screen appear without
            // reloading the diary.
            this.diary.entries.refreshList();
            List<DiaryEntry> entries = this.diary.entries;

            if (entries == null) {
                return null;
            }

            backgroundForDates = new HashMap<>();

            for (DiaryEntry entry: entries) {
                backgroundForDates.put(entry.created, R.color.mhl_green);
            }
        }

        return backgroundForDates;
    }

    /**
     * Taps do nothing without a diary. A future date shows a message, and any other date opens a
     * new entry on that day with the current time of day. For example, tapping the 3rd at 14:25:10
     * sends the 3rd at 14:25:10 in milliseconds.
     */
    final CaldroidListener listener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
            if (ViewToeDiaryActivity.this.diary != null) {
                Date today = new Date();

                // Compared against the current instant, so today's date, which is earlier than
                // now, is accepted and only later days are refused.
                if (date.after(today)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.select_todays_date));
                    builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    Intent intent = new Intent(ViewToeDiaryActivity.this, DiaryEntryActivity.class);
                    intent.putExtra(DiaryEntryActivity.EXTRA_DIARY_ID, ViewToeDiaryActivity.this.diary.id);

                    Calendar todaysTime = Calendar.getInstance();
                    Calendar selectedTime = Calendar.getInstance();

                    selectedTime.setTime(date);
                    // Only hour, minute and second are copied from now; the milliseconds stay as
                    // they were in the tapped date.
                    selectedTime.set(Calendar.HOUR_OF_DAY, todaysTime.get(Calendar.HOUR_OF_DAY));
                    selectedTime.set(Calendar.MINUTE, todaysTime.get(Calendar.MINUTE));
                    selectedTime.set(Calendar.SECOND, todaysTime.get(Calendar.SECOND));

                    Date selectedDate = selectedTime.getTime();
                    intent.putExtra(DiaryEntryActivity.EXTRA_DIARY_DATE, selectedDate.getTime());
                    ViewToeDiaryActivity.this.startActivity(intent);
                }
            }
        }
    };

    /**
     * Shows the introduction again and removes the calendar fragment from the container.
     */
    public void hideCalendar() {
        this.diaryIntroductionLayout.setVisibility(View.VISIBLE);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.remove(caldroidFragment);
        t.commit();
    }

    /**
     * Enabling needs the recents/bookmarks lock; without it the user is offered the lock setup
     * screen, and its result returns through onActivityResult, which calls enableDiary on success.
     */
    public void onEnableDiaryButtonPressed() {
        if (!LockScreen.isRecentsAndBookmarksEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reminder_set_password_title)
                    .setMessage(R.string.reminder_set_password_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.set_password,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LockScreen.showConfigureLockScreenForResult(ViewToeDiaryActivity.this, "LOCK_TYPE_RECENTS_BOOKMARKS");
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            }
                    )
                    .show();
        } else {
            this.enableDiary();
        }
    }

    /**
     * With no diary yet, the user must log in with the lockbox password. Success logs the enable
     * against the content's brand and loads the diary, while failure only shows a toast. An
     * existing diary skips the password and reloads straight away.
     */
    private void enableDiary() {
        if (diary == null) {
            final EditText input = new EditText(this);
            // Class text with the password variation masks the typed characters.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.add_item_to_lock_box_password)
                    .setView(input)
                    .setPositiveButton(R.string.login,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // Do login
                                    LockScreen.login(ViewToeDiaryActivity.this, input.getText().toString(), new OnLockScreenLoginListener() {
                                        @Override
                                        public void onLockScreenDidLogin() {
                                            AppFeatureAudit.logDiaryEnable(ViewToeDiaryActivity.this, (content != null) ? content.brand : brand);

                                            dialog.dismiss();
                                            ViewToeDiaryActivity.this.loadDiaryFromWebService();
                                        }

                                        @Override
                                        public void onLockScreenDidFailLogin() {
                                            Toast.makeText(ViewToeDiaryActivity.this, R.string.incorrect_password, Toast.LENGTH_SHORT).show();
                                        }
                                    }, "LOCK_TYPE_LOCKBOX");

                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            }
                    )
                    .show();
        }
        else {
            this.loadDiaryFromWebService();
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then fetches the diary for the brand of
     * content if present, otherwise of diary, so one of the two must be set. The activity is
     * passed in a WeakReference, so the request does not keep it reachable.
     */
    private void loadDiaryFromWebService() {
        final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);

        Brand brand = (content != null) ? this.content.brand : this.brand;
        Diary.getFromWebServiceSynchronously(new WeakReference<>(this), brand, new OnGetDiaryCompleteListener() {
            @Override
            public void onGetDiaryComplete(Diary diary) {
                if (!isDestroyed())
                    dialog.dismiss();
                // A null result leaves the screen as it was.
                if (diary != null) {
                    ViewToeDiaryActivity.this.diary = diary;

                    // When the brand disallows notifications, the diary's flag is forced off and
                    // saved so it never reads enabled for such a brand.
                    if (!diary.brand.diaryNotificationsEnabled) {
                        diary.notificationsEnabled = false;
                        diary.save();
                    }

                    ViewToeDiaryActivity.this.diary = diary;
                    invalidateOptionsMenu();
                    // Runs after the field is updated so populateCalendarData reads the new
                    // diary's entries.
                    setupCalendar();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the lock setup screen started by onEnableDiaryButtonPressed; only RESULT_OK
        // goes on to the password step.
        if (requestCode == 7483) {
            // Returning from configure lockbox
            if (resultCode == Activity.RESULT_OK) {
                this.enableDiary();
            }
        } else if (requestCode == diarySettingsResultCode) {
            // Runs whatever the result code is, re-reading the diary from storage so the menu
            // shows the saved notification state.
            this.diary = Diary.findById(Diary.class, this.diary.id); // Refresh to reflect settings changes.
            this.invalidateOptionsMenu(); // Update menu
        }
    }
}
