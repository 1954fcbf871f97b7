/*
 * Lists the notes of one diary, or the captioned entries of a photo diary, and lets the user
 * narrow the list to a date range, print it or send it as text. onCreate reads the diary id,
 * content id and optional type from the intent, builds the date controls, then loads one of the
 * two lists. The type chosen there also decides whether print and share use the photo-diary text
 * or the notes text. Picking days in the two DatePickerDialogs or in the calendar popup updates
 * dateRangeStart and dateRangeEnd, turns them into fromDate and toDate, and reloads the list.
 * Printing first writes the text to a private file, and sharing first asks for confirmation in a
 * dialog.
 */
package com.dalroto.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.DiaryEntryAdapter;
import com.dalroto.adapters.PhotoDiaryCaptionEntriesAdapter;
import com.dalroto.fragments.CalendarDialogFragment;
import com.dalroto.model.Diary;
import com.dalroto.model.DiaryEntry;
import com.dalroto.model.MDate;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.utils.DateUtils;
import com.dalroto.utils.ToolbarUtil;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.orman.mapper.C;

/**
 * Implements the fragment listener only with an empty callback; all date selection runs through
 * the Caldroid listener and picker callbacks set up below.
 */
public class ViewDiaryNotesActivity extends AppCompatActivity implements CalendarDialogFragment.OnFragmentInteractionListener {
    /**
     * Intent extra keys: EXTRA_DIARY_ID selects the Diary row and EXTRA_CONTENT_ID the PhotoDiary,
     * and both default to 0 when absent.
     */
    public static String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    /**
     * Holds a serialized PhotoDiaryActivity.DiaryType; GENERIC selects the photo-diary list, while
     * any other value or no extra selects diary notes.
     */
    public static String EXTRA_DAIRY_TYPE = "EXTRA_DAIRY_TYPE";
    public static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";

    ListView listView;
    Diary diary;
    PhotoDiary photoDiary;
    /**
     * Stays null when the type extra is absent, which makes print and share use the notes text.
     */
    PhotoDiaryActivity.DiaryType diaryType;

    /**
     * Notes currently listed, replaced on every loadDiaryEntries; getDiaryNotesString and
     * getDiaryNotesTitle read it.
     */
    List<DiaryEntry> entries;
    /**
     * Fixed US locale, so month names in printed and shared text stay English whatever the device
     * locale.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);

    //Filter the Diary
    //Crerate the Widget
    CaldroidFragment caldroidFragment;
    CalendarDialogFragment calendarFragment;
    TextView label;
    Button startDate;
    /**
     * fromDate and toDate bound the filter; both null means unfiltered, and after the first notes
     * load both are non-null.
     */
    Date fromDate;
    Button endDate;
    Date toDate;
    boolean calenderState = false;
    LinearLayout dateButtons;
    /**
     * Working start and end days held as year, zero-based month and day fields, kept in step with
     * the two picker dialogs.
     */
    MDate dateRangeStart;
    MDate dateRangeEnd;
    DatePickerDialog dateDialogStart;
    DatePickerDialog dateDialogEnd;
    /**
     * Earliest created time among typed entries of the diary, starting from the first listed note
     * or from now.
     */
    Date entryFromDate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_diary_notes);

        // Both lookups use id 0 when the extra is missing; each loader returns early if its lookup
        // gave null.
        diary = Diary.findById(Diary.class, getIntent().getLongExtra(EXTRA_DIARY_ID, 0));
        photoDiary = PhotoDiary.findByContentId(getIntent().getLongExtra(EXTRA_CONTENT_ID, 0), this);
        listView = findViewById(R.id.listView);
        ToolbarUtil.setupToolbar(this);
        // initButtons must run before buildCalendarPopup, which writes to the MDate fields and
        // picker dialogs created there.
        initButtons();
        buildCalendarPopup();

        if(getIntent().hasExtra(EXTRA_DAIRY_TYPE)) {
            diaryType = (PhotoDiaryActivity.DiaryType) getIntent().getExtras().getSerializable(EXTRA_DAIRY_TYPE);
            if(diaryType == PhotoDiaryActivity.DiaryType.GENERIC) {
                loadPhotoDiaryEntries();
            } else {
                loadDiaryEntries();
            }
        }  else {
            loadDiaryEntries();
        }
    }

    private void loadPhotoDiaryEntries() {
        // With no photo diary the list keeps whatever adapter it had.
        if(photoDiary == null) return;

        List<PhotoDiaryEntry> list = new ArrayList<>();
        for (PhotoDiaryEntry entry: photoDiary.entries) {
            // Comparison is strict on both ends (after and before); with no range set, every entry
            // is listed.
            if(fromDate != null && toDate != null) {
                if(entry.datestamp.after(fromDate) && entry.datestamp.before(toDate)) {
                    list.add(entry);
                }
            } else {
                list.add(entry);
            }
        }

        listView.setAdapter(new PhotoDiaryCaptionEntriesAdapter(list, this));
    }

    private void loadDiaryEntries() {
        if (diary == null) return;

        // First load takes every note of this diary with non-empty text, in the order findAll
        // returns.
        if(toDate == null && fromDate == null) {
            entries = DiaryEntry.findAll(DiaryEntry.class,
                    C.and(
                            C.eq("diary", diary.id),
                            C.notEq("notes", "")));

            // The title is set only on this unfiltered load; toDate becomes now so both bounds are
            // set once fromDate is assigned below.
            setActivityTitle();
            toDate = new Date();
        } else {
         // Filtered load with inclusive bounds on created.
         entries = DiaryEntry.findAll(DiaryEntry.class,
                 C.and(
                         C.eq("diary", diary.id),
                         C.notEq("notes", ""),
                         C.geq("created", fromDate),
                         C.leq("created", toDate)));
        }

        // fromDate is reset to the first listed note's time, or now when none are listed, and
        // stays so until showVisibleEntries replaces it.
        entryFromDate = (entries.size() > 0) ? entries.get(0).created : new Date();
        fromDate = entryFromDate;

        // Scans all of diary.entries, not only the listed notes, keeping the earliest created time
        // among entries that have a type.
        for (DiaryEntry entry: diary.entries) {
            if (entry.diaryType != null && entry.created != null && entryFromDate != null) {
                if(entry.created.before(entryFromDate)) entryFromDate = entry.created;
            }
        }

        listView.setAdapter(new DiaryEntryAdapter(this, entries));
    }

    /**
     * Uses the type title of the first note-type entry, else a fixed fallback.
     */
    private void setActivityTitle() {
        String title = getDiaryNotesTitle();
        if(title != null) setTitle(title);
        else setTitle("Diary Notes");
    }

    private void printAllNotes() {
        // A null file means writing failed, and printing is then skipped without a message.
        File fileToPrint = _saveText();
        if (fileToPrint != null) {
            Intent printIntent = new Intent(ViewDiaryNotesActivity.this, PrintDialogActivity.class);
            // Hands PrintDialogActivity a file Uri for the private file, typed as plain text.
            printIntent.setDataAndType(Uri.fromFile(fileToPrint), "text/plain");
            printIntent.putExtra("title", "Print Notes");
            startActivity(printIntent);
        }
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();
        // Any touch restarts the lock-screen timer.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    protected File _saveText() {
        try {

            // The file lives in app-private storage. Each print overwrites it, so only the notes
            // now listed are printed.
            File myFile = new File(getFilesDir(), "note.txt");
            // FileWriter truncates an existing file before writing.
            FileWriter myOutWriter = new FileWriter(myFile);
            try {

            if(diaryType == PhotoDiaryActivity.DiaryType.GENERIC) {
                myOutWriter.write(getPhotoDiaryString());
            } else {
                myOutWriter.write(getDiaryNotesString());
            }

            myOutWriter.flush();
            } finally {
                // Closing in finally releases the handle even if write throws; the exception still
                // reaches the catches below.
                myOutWriter.close();
            }

            return myFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, which has been logged.
        return null;
    }

    private void shareAllNotes() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick Accept or Cancel, and only Accept sends the text.
        alertDialogBuilder
                .setMessage(getString(R.string.email_not_secure))
                .setCancelable(false)
                .setPositiveButton(R.string.accept,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        share();
                    }
                })
                .setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    protected void share() {
        // Sends the same text a print would contain, as subject plus plain-text body, to whatever
        // app handles ACTION_SEND.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_notes_subject));

        if(diaryType == PhotoDiaryActivity.DiaryType.GENERIC) {
            share.putExtra(Intent.EXTRA_TEXT, getPhotoDiaryString());
        } else {
            share.putExtra(Intent.EXTRA_TEXT, getDiaryNotesString());
        }

        startActivity(share);
    }

    private String getDiaryNotesString() {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string before any notes have loaded.
        if(entries == null) return sb.toString();

        String title = getDiaryNotesTitle();
        if(title != null) {
            sb.append(title);
            sb.append("\n\n");
        }

        // Each note becomes a timestamp line, its text, then a blank line.
        for(DiaryEntry entry: entries) {
            sb.append(dateTimeFormat.format(entry.created));
            sb.append("\n");
            sb.append(entry.notes);
            sb.append("\n\n");
        }

        return sb.toString();
    }

    private String getDiaryNotesTitle() {
        // Needs entries to be assigned; both callers reach it only after that.
        for(DiaryEntry entry: entries) {
            if (entry.diaryType != null && entry.diaryType.name.equals("note")) {
                return entry.diaryType.title;
            }
        }

        return null;
    }

    private String getPhotoDiaryString() {
        // Falls back to looking up the photo diary by the diary's id when the content-id lookup
        // found none.
        if(photoDiary == null && diary != null) {
            photoDiary = PhotoDiary.findByContentId(diary.id, this);
        }

        StringBuilder sb = new StringBuilder();
        if(photoDiary == null) return sb.toString();
        // Uses every photo-diary entry, not the date-filtered list on screen; empty captions are
        // written as the no_caption string.
        for(PhotoDiaryEntry entry: photoDiary.entries) {
            sb.append(dateTimeFormat.format(entry.datestamp));
            sb.append("\n");
            if(entry.getCaption().isEmpty()) sb.append(getString(R.string.no_caption));
            else sb.append(entry.getCaption());
            sb.append("\n\n");
        }

        return sb.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_diary_notes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void buildCalendarPopup() {
        // Both ends start at today, and both buttons show it.
        Date date = new Date();
        dateRangeStart.setDate(date);
        dateRangeEnd.setDate(date);

        setDateRangeButtonText(false, dateRangeStart.getDate(), true);

        calendarFragment = new CalendarDialogFragment();
        // The dialog fragment gets the date-button row it works with.
        calendarFragment.setButtons(dateButtons);

        // caldroid fragment
        caldroidFragment = new CaldroidFragment();

        // arguments
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added for the one-based month the Caldroid
        // arguments use: March is 2 in Calendar and 3 in the bundle.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);

        // Both fragments share one argument bundle: current month and year, swipe enabled, no
        // six-week layout.
        caldroidFragment.setArguments(args);
        calendarFragment.setArguments(args);

        final CaldroidListener listener = new CaldroidListener() {
            // A calendar tap selects a single day: both ends become that day, buttons and pickers
            // follow, then the calendar is removed and the list reloaded.
            public void onSelectDate(Date date, View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                dateRangeStart.year = cal.get(Calendar.YEAR);
                dateRangeStart.month = cal.get(Calendar.MONTH);
                dateRangeStart.day = cal.get(Calendar.DAY_OF_MONTH);

                dateRangeEnd.year = cal.get(Calendar.YEAR);
                dateRangeEnd.month = cal.get(Calendar.MONTH);
                dateRangeEnd.day = cal.get(Calendar.DAY_OF_MONTH);

                calenderState = !calenderState;

                setDateRangeButtonText(false, dateRangeStart.getDate(), true);

                returnToMainDoseImageView();
            }
        };

        caldroidFragment.setCaldroidListener(listener);
        // The same listener serves both fragments, so a tap in either selects the same way.
        calendarFragment.setCaldroidListener(listener);
    }

    private void setDateRangeButtonText(boolean start, final Date date, final boolean both) {
        // Uses the default locale, unlike dateTimeFormat.
        final String longdate = new SimpleDateFormat("EEE, MMM dd, yyyy").format(date);
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                // both sets the same text on both buttons but moves each picker to its own MDate;
                // otherwise start picks which single button and picker change.
                if (both) {
                    startDate.setText("Start Date: " + longdate);
                    endDate.setText("End Date: " + longdate);

                    dateDialogStart.getDatePicker().updateDate(dateRangeStart.year, dateRangeStart.month, dateRangeStart.day);
                    dateDialogEnd.getDatePicker().updateDate(dateRangeEnd.year, dateRangeEnd.month, dateRangeEnd.day);
                } else {
                    if (start) {
                        dateDialogStart.getDatePicker().updateDate(dateRangeStart.year, dateRangeStart.month, dateRangeStart.day);
                        startDate.setText("Start Date: " + longdate);
                    } else {
                        dateDialogEnd.getDatePicker().updateDate(dateRangeEnd.year, dateRangeEnd.month, dateRangeEnd.day);
                        endDate.setText("End Date: " + longdate);
                    }
                }
            }
        });
    }

    private void initButtons() {
        label = findViewById(R.id.label);

        // Both ends start at today; both dialogs are seeded from dateRangeStart.
        dateRangeStart = new MDate();
        dateRangeStart.setDate(new Date());
        dateRangeEnd = new MDate();
        dateRangeEnd.setDate(new Date());

        dateButtons = findViewById(R.id.datebuttons);
        startDate = findViewById(R.id.start_date);
        endDate = findViewById(R.id.end_date);
        // The date-button row starts hidden.
        dateButtons.setVisibility(View.GONE);

        dateDialogStart = new DatePickerDialog(this, new PickDateStart(), dateRangeStart.year, dateRangeStart.month, dateRangeStart.day);
        dateDialogEnd = new DatePickerDialog(this, new PickDateEnd(),dateRangeStart.year, dateRangeStart.month, dateRangeStart.day);

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateDialogStart.show();
            }
        });

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateDialogEnd.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_print_notes) {
            // Storage permission is requested with code 98 before printing; printing then
            // continues in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 98);
            } else {
                printAllNotes();
            }
        } else if (itemId == R.id.menu_email_notes) {
            shareAllNotes();
        } else if (itemId == R.id.menu_date_range) {
            switchViews();
        }

        // Returns false for every item, handled or not.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or empty result leaves printing undone.
        if(requestCode == 98 && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                printAllNotes();
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * The start picker passes false to setDateRange, whose !start branch edits dateRangeStart.
     */
    private class PickDateStart implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDateRange(false, year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * The end picker passes true, so dateRangeEnd is edited.
     */
    private class PickDateEnd implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDateRange(true, year, monthOfYear, dayOfMonth);
        }
    }

    private void switchViews() {
        // Shows calendarFragment as a dialog tagged Calendar.
        calendarFragment.show(getSupportFragmentManager(), "Calendar");
    }

    /**
     * Keeps the start day no later than the end day by moving the other end when a pick would
     * cross it.
     */
    private void setDateRange(boolean start, int year, int month, int day) {
        MDate dateRange1;
        MDate dateRange2;
        SimpleDateFormat longdate = new SimpleDateFormat("EEE, MMM dd, yyyy");

        if (!start) {
            dateRange1 = dateRangeStart;
            dateRange1.year = year;
            dateRange1.month = month;
            dateRange1.day = day;
            // Example: end is the 5th and the user picks the 9th as start; end moves to the 9th
            // and both buttons read the 9th.
            if (dateRange1.getDate().after(dateRangeEnd.getDate())) {
                dateRange2 = dateRangeEnd;
                dateRangeEnd.setDate(dateRange1.getDate());
                setDateRangeButtonText(false,dateRange2.getDate(), true);
            } else {
                setDateRangeButtonText(true, dateRange1.getDate(), false);
            }
        } else {
            dateRange2 = dateRangeEnd;
            dateRange2.year = year;
            dateRange2.month = month;
            dateRange2.day = day;
            // Mirror case: an end before the start pulls the start to the end day, and both
            // buttons show it.
            if (dateRange2.getDate().before(dateRangeStart.getDate())) {
                dateRange1 = dateRangeStart;
                dateRangeStart.setDate(dateRangeEnd.getDate());
                setDateRangeButtonText(false, dateRange1.getDate(), true);
            } else {
                setDateRangeButtonText(false, dateRange2.getDate(), false);
            }
        }

        // Reloads with the new range whichever branch ran.
        showVisibleEntries();
    }

    private void showVisibleEntries() {
        // Both bounds are rebuilt from the day fields through DateUtils, so the next load always
        // takes its filtered branch.
        fromDate = DateUtils.dateAtMidnight(dateRangeStart.getDate());
        toDate = DateUtils.dateRightBeforeNextDay(dateRangeEnd.getDate());

        if(diaryType == PhotoDiaryActivity.DiaryType.GENERIC) {
            loadPhotoDiaryEntries();
        } else {
            loadDiaryEntries();
        }
    }

    private void returnToMainDoseImageView() {
        // Removes caldroidFragment before reloading for the chosen days.
        hideCalender();

        Date start = dateRangeStart.getDate();
        Date end = dateRangeEnd.getDate();

        Log.i("DATES: ", start.toString() + " " + end.toString());
        showVisibleEntries();
    }

    private void hideCalender() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(caldroidFragment);
        // commit schedules the removal on the main thread rather than running it at once.
        transaction.commit();
    }
}
