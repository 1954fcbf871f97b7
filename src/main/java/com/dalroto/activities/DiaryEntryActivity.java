/*
 * Builds an editable form for one diary's entry and saves it. onCreate loads the Diary named by
 * the intent, picks the entry time and calls setupView. setupView queries the diary's DiaryType
 * rows by sortNumber and turns each into a slider, a picker row or a tappable table, tagging every
 * view with its sortNumber plus a letter. saveDiaryEntry later walks the same types, finds those
 * views again by tag, reads the slider progress, the picker button text or the table choice kept
 * in tableValues, and stores one DiaryEntry per type. Leaving asks for confirmation, and lock
 * screen checks run on notification launches and on each user interaction.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.SeekBarHint;
import com.dalroto.dialogs.DateTimePickerDialog;
import com.dalroto.model.Diary;
import com.dalroto.model.DiaryEntry;
import com.dalroto.model.DiaryType;
import com.dalroto.model.DiaryTypeLabel;
import com.dalroto.utils.StringUtils;
import com.dalroto.utils.ToolbarUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.orman.mapper.C;
import org.orman.sql.Criteria;
import org.orman.sql.Criterion;

public class DiaryEntryActivity extends AppCompatActivity {

    LinearLayout diaryContentLayout;
    ProgressBar progressBar;
    TextView noteLabel;

    /**
     * Intent extra holding the Diary id; a missing extra reads as 0, and if no Diary is found for
     * it the activity finishes at once.
     */
    public static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
    /**
     * Intent extra holding the entry time in milliseconds; zero or missing means the current time.
     */
    public static String EXTRA_DIARY_DATE = "EXTRA_DIARY_DATE";

    /**
     * Loaded in onCreate; every later method runs only after the early finish there has ruled out
     * null.
     */
    Diary diary;
    /**
     * Time stored as created on new entries; the date button's picker replaces it.
     */
    Date date;
    /**
     * Existing entries searched by getEntryForDiaryType and saveDiaryEntry; while null, every type
     * is treated as having no entry and a new DiaryEntry is saved for it.
     */
    List<DiaryEntry> entries;
    ArrayList<TextView> labelList;
    Button dateButton;
    /**
     * Holds the note text shown on screen; saveDiaryEntry writes it to the entry of the first type
     * only.
     */
    TextView notes;
    /**
     * Set to diaryContentLayout in setupView; addSortedEntries adds views to it and saveDiaryEntry
     * searches it by tag.
     */
    LinearLayout dContent;
    /**
     * Labels of the table built most recently; generateTableLayout replaces this list on every
     * call.
     */
    ArrayList<TextView> focusList;
    View.OnClickListener rowListener;
    /**
     * Value of the table row last clicked, from 0 to 10000.
     */
    double painLevel;
    /**
     * Views built by the generate methods in DiaryType order, before addSortedEntries orders and
     * attaches them.
     */
    ArrayList<View> theContent;
    /**
     * Chosen value per table, keyed "<sortNumber>T", with values from 0 to 10000; a table that was
     * never clicked has no key.
     */
    HashMap<String, Double> tableValues = new HashMap<>();
    /**
     * Assigned in setupView; the click listener in onCreate is set through a local variable that
     * finds the same view id.
     */
    Button editButton;
    // Launch from Notification check
    boolean launchedFromNotification;
    /**
     * Read in onCreate into launchedFromNotification, which decides whether confirmExit reopens
     * MainActivity.
     */
    public static String EXTRA_LAUNCH_FROM_NOTIFICATION = "EXTRA_LAUNCH_FROM_NOTIFICATION";

    /**
     * Reads the extras, wires the date and note buttons, then builds the form. The diary lookup
     * comes first because setupView queries by diary.id. The lock screen is shown only when the
     * ReminderActivity extra is set and LockScreen allows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.diary_entry);

        ToolbarUtil.setupToolbar(this);

        // Must exist before setupView, since every generate method appends to it.
        theContent = new ArrayList<>();
        //get diaryId from Intent
        Intent intent = getIntent();
        long diaryId = intent.getLongExtra(EXTRA_DIARY_ID, 0);
        diary = Diary.findById(Diary.class, diaryId);
        // Without a diary nothing can be built; the return stops the rest of onCreate from running
        // once finish is called.
        if (diary == null) {
            Log.d("ERROR", "diaryId is invalid.");
            finish();
            return;
        }

        launchedFromNotification = intent.getBooleanExtra(EXTRA_LAUNCH_FROM_NOTIFICATION, false);

        diaryContentLayout = (LinearLayout) findViewById(R.id.diary_content);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        labelList = new ArrayList<>();

        dateButton = (Button) findViewById(R.id.date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog d;
                DateTimePickerDialog.OnDateTimeSetListener l = new DateTimePickerDialog.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(DatePicker picker, TimePicker tpicker, int year, int month, int day, int hour, int minute) {
                        // The Calendar starts from the current time, so fields not set here, such
                        // as milliseconds, keep their current values; seconds are zeroed so the
                        // picked minute is exact.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, 0);

                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        cal.set(Calendar.YEAR, year);

                        Date updatedDate;
                        updatedDate = cal.getTime();

                        // Updating the field makes saveDiaryEntry use the picked time for new
                        // entries, and the next dialog opens on it.
                        date = updatedDate;
                        setDateButtonDate(updatedDate);
                    }
                };
                d = new DateTimePickerDialog(DiaryEntryActivity.this, l, date, false);
                d.show();
            }
        });

        notes = (TextView) findViewById(R.id.notes);
        Button editButton = (Button) findViewById(R.id.edit_notes);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(DiaryEntryActivity.this);
                builder.setTitle("Edit Note");
                final EditText input = new EditText(DiaryEntryActivity.this);
                // Pre-filled with the current note; nothing changes unless Done is tapped.
                input.setText(notes.getText());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                input.setLayoutParams(lp);
                builder.setView(input);

                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notes.setText(input.getText());
                    }
                });
                builder.show();
            }
        });

        long dateStamp = intent.getLongExtra(EXTRA_DIARY_DATE, 0);
        // A missing extra reads as 0, so it falls to the current time like an explicit zero.
        if (dateStamp > 0) {
            date = new Date(dateStamp);
        } else {
            date = new Date();
        }
        // Must follow the branch above, since the button shows whatever date now holds.
        setDateButtonDate(date);

        setupView();

        // Uses the extra key from ReminderActivity, while launchedFromNotification above is read
        // with this class's key.
        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            // check lock screen
            if (LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS")) {
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
            }
        }
    }

    /**
     * Replaces the stored intent so getIntent returns the new one, then repeats the notification
     * lock screen check, this time gated on recents and bookmarks locking being enabled.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);

        if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false)) {
            // check lock screen
            if (LockScreen.isRecentsAndBookmarksEnabled(this)) {
                LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
            }
        }
    }

    /**
     * Shows an abbreviated month, the day, the year and a 12-hour time with AM/PM, always with US
     * month names whatever the device locale.
     */
    private void setDateButtonDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("MMM d, y h:mm a", Locale.US);
        dateButton.setText(df.format(date));
    }

    /**
     * Back goes through the same confirmation as the toolbar home button, so unsaved input is not
     * dropped without asking.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Asks before leaving; the dialog can't be dismissed by tapping outside. Yes finishes, and if
     * the screen came from a notification it first starts MainActivity with CLEAR_TOP. No only
     * closes the dialog and keeps the form.
     */
    protected void confirmExit() {
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle(getString(R.string.diary_confirm_exit));
        confirm.setMessage(getString(R.string.diary_confirm_exit_message));
        confirm.setCancelable(false);
        confirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (launchedFromNotification) {
                    Intent intent = new Intent(DiaryEntryActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.EXTRA_SHOW_TERMS_AND_CONDITIONS, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });

        confirm.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        confirm.show();

    }

    /**
     * Rebuilds the form from the database. The note label and its edit button are taken out of
     * their layout, and the content layout is emptied down to the date row. Then one widget per
     * DiaryType not named "note" is built and attached by addSortedEntries. Finally the note
     * layout is added again, so it always sits below the questions. A non-picker type with zero
     * labels adds no widget. The note text comes from the last entry whose notes are non-null.
     */
    protected void setupView() {

        final LinearLayout theLayout = (LinearLayout) findViewById(R.id.date_button_layout);
        LinearLayout l = (LinearLayout) findViewById(R.id.diary_note_layout);
        editButton = (Button) findViewById(R.id.edit_notes);
        noteLabel = (TextView) findViewById(R.id.notes);
        l.removeView(editButton);
        l.removeView(noteLabel);
        dContent = diaryContentLayout;
        // Cleared first so an earlier note does not remain when no entry has one.
        notes.setText("");
        // note: view brought in via getView must be removed from the content view before
        // being added to a new parent
        diaryContentLayout.removeAllViewsInLayout();
        diaryContentLayout.addView(theLayout);

        // Types named "note" get no widget here, though saveDiaryEntry still saves an entry for
        // them.
        Criteria c = C.and(
                C.eq("diary", diary.id),
                C.notEq("name", "note")
        );
        // Ascending sortNumber matters to addSortedEntries, which drops any view whose number is
        // not above all earlier ones.
        String[] order = {"+DiaryType.sortNumber"};
        List<DiaryType> dts = DiaryType.findAll(DiaryType.class, c, order);

        for (DiaryType dt : dts) {
            DiaryEntry entry = getEntryForDiaryType(dt);
            if (entry != null && entry.notes != null && notes.getText() != null) {
                notes.setText(entry.notes);
            }

            // Picker types are chosen by name whatever their label count; every other type is
            // chosen by label count, so 3 labels give the three-label slider and 7 give a table.
            if (dt.name.equals("picker")) {
                generatePickerRow(dt, entry);
            } else {
                if (dt.labels.size() == 1 || dt.labels.size() == 2) {
                    generateTwoLabelSlider(dt, entry);
                } else if (dt.labels.size() == 3) {
                    generateThreeLabelSlider(dt, entry);
                } else if (dt.labels.size() == 4) {
                    generateFourLabelSlider(dt, entry);
                } else if (dt.labels.size() == 5) {
                    generateFiveLabelSlider(dt, entry);
                } else if (dt.labels.size() >= 6) {
                    generateTableLayout(dt);
                }

            }
            Log.i("size:  ", Integer.toString(dt.labels.size()));

        }
        // Must run after the loop, since it reads the tags the generate methods set.
        addSortedEntries(theContent);
        l.addView(editButton);
        l.addView(noteLabel);
        diaryContentLayout.addView(l);
    }

    /**
     * Builds a table of tappable rows for a type with six or more labels, tagged "<sortNumber>T",
     * the key saveDiaryEntry looks up in tableValues. Each label first carries its own sortNumber
     * as tag. sortLabels then drops out-of-order labels and retags the rest with values from 0 to
     * 10000. The rows are added from the end of that list, so the lowest sortNumber is on top and
     * carries 10000. Labels dropped by sortLabels never get a row.
     */
    private void generateTableLayout(DiaryType dt) {
        //creates a table with the summary as a text view at the top
        //adds each label as a text view inside its own row layout; every label text view is added to focusList
        //focusList is used by the row listener to highlight the row that is clicked and dehighlight the rest
        //The progress value of each label is assigned to a tag of the corresponding text view

        TableLayout table = new TableLayout(this);
        final String tag = new String(Integer.toString(dt.sortNumber) + "T");
        table.setTag(tag);
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams();
        tableParams.setMargins(20, 50, 20, 20);
        TextView summary = new TextView(this);
        summary.setTextSize(19);
        summary.setText(dt.summary);
        Log.i("question", dt.summary);
        final ArrayList<TextView> tableLabels = new ArrayList<TextView>();
        focusList = tableLabels;

        rowListener = new View.OnClickListener() {

            //when row is selected, change the color of it
            //take the progress value and save it to a hash map as a value with the corresponding tag from the table layout as key
            //at the time of submitting data, match each diary type with corresponding key in hash map to access chosen label value

            @Override
            public void onClick(View v) {
                // The clicked label's row gets the highlight colour and every other row in the
                // list is cleared, so one row looks selected.
                for (View curr : tableLabels) {
                    if (!curr.equals(v)) {
                        View boo = (View) curr.getParent();
                        boo.setBackgroundColor(Color.TRANSPARENT);

                    } else {
                        View boo = (View) curr.getParent();
                        boo.setBackgroundColor(Color.parseColor("#8FFFFF71"));

                    }
                }
                // Both branches leave the tag mapped to the clicked value; a repeat click replaces
                // the earlier choice.
                if (tableValues.get(tag) == null) {

                    tableValues.put(tag, (Double) v.getTag());

                } else {

                    tableValues.remove(tag);
                    tableValues.put(tag, (Double) v.getTag());
                }

                // The cast needs the Double tag set by assignTags; only labels kept by sortLabels
                // are added to the table and can be clicked.
                painLevel = (Double) v.getTag();

            }
        };

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 15, 0, 15);

        ArrayList<LinearLayout> myLayout = new ArrayList<LinearLayout>();

        for (int i = 0; i < dt.labels.size(); i++) {

            TextView label = new TextView(this);
            label.setText(dt.labels.get(i).name);
            label.setTextSize(19);
            label.setLayoutParams(labelParams);
            int priority = dt.labels.get(i).sortNumber;
            // This Integer tag is used only for ordering; assignTags replaces it with a Double
            // before the table is shown.
            label.setTag(priority);

            label.setOnClickListener(rowListener);

            // Each label has its own row so the highlight covers the whole row, which the listener
            // reaches through getParent.
            LinearLayout theRow = new LinearLayout(this);


            theRow.addView(label);
            myLayout.add(theRow);
            focusList.add(label);

        }

        table.addView(summary);
        ArrayList<TextView> sortedLabels = sortLabels(focusList);

        // Walking from the end adds rows in ascending sortNumber: a sorted list of 4, 3, 1 adds 1,
        // then 3, then 4.
        int i = sortedLabels.size() - 1;
        while (i >= 0) {
            TextView nextLabel = sortedLabels.get(i);
            table.addView((View) nextLabel.getParent());
            i--;
        }
        table.setLayoutParams(tableParams);
        table.setVisibility(View.VISIBLE);
        theContent.add(table);
    }

    /**
     * Keeps, in list order, only labels whose Integer tag is above every tag kept so far,
     * inserting each kept one at the front, so the result runs from highest to lowest sortNumber.
     * For tags 1, 3, 2, 4 the 2 is dropped and the result is 4, 3, 1. Tags below 0 are dropped
     * too, since the check starts at -1. The kept labels are then retagged by assignTags.
     */
    private ArrayList<TextView> sortLabels(ArrayList<TextView> theList) {
        ArrayList<TextView> output = new ArrayList<>();
        Object[] myList = theList.toArray();
        int startCheck = -1;
        for (Object obj : myList) {
            TextView aText = (TextView) obj;
            int number = (Integer) aText.getTag();
            if (number > startCheck) {
                output.add(0, aText);
                startCheck = number;

            }
        }
        assignTags(output);
        return output;
    }

    /**
     * Orders the built views by the number in their tag and adds them to dContent. The tag is a
     * number plus one letter, so "12S" gives 12. A view is kept only when its number is above all
     * kept before, so with tags "1S", "2T", "2P", "3S" the "2P" view is never shown. Kept views go
     * to the front and are added from the end, which restores ascending order. A null or
     * non-numeric tag would throw here, so every generate method sets one.
     */
    private void addSortedEntries(ArrayList<View> theContent) {
        ArrayList<View> output = new ArrayList<>();
        int startCheck = -1;

        for (View aView : theContent) {
            String tag = (String) aView.getTag();
            int tagName = Integer.parseInt(tag.substring(0, tag.length() - 1));

            if (tagName > startCheck) {
                output.add(0, aView);
                startCheck = tagName;
            }
        }
        int i = output.size() - 1;

        while (i >= 0) {
            View nextPick = output.get(i);

            dContent.addView(nextPick);

            i--;
        }

    }

    /**
     * Spreads values evenly from 0 to 10000 by index: value = i / (size - 1) * 10000. Three labels
     * get 0, 5000 and 10000, which saveDiaryEntry later divides by 10000 into 0.0, 0.5 and 1.0.
     * With a single label the division is 0 by 0 and the tag becomes NaN.
     */
    private void assignTags(ArrayList<TextView> theList) {
        //takes a list of text views and assigns each a progress value as a tag
        double maxSeekBarVal = theList.size() - 1;

        for (int i = 0; i < theList.size(); i++) {

            TextView currentView = theList.get(i);

            double percent = ((double) i / maxSeekBarVal) * 10000;

            currentView.setTag(percent);

        }
    }

    /**
     * Builds the slider for a five-label type from diary_entry_five, seeds the bar from the
     * existing entry, and tags the layout "<sortNumber>S", the tag saveDiaryEntry searches for.
     */
    private void generateFiveLabelSlider(DiaryType dt, DiaryEntry entry) {
        RelativeLayout myLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.diary_entry_five, null);
        populateDiaryTypeLabels(dt, myLayout);

        TextView summary = (TextView) myLayout.findViewById(R.id.summary_text);
        summary.setText(dt.summary);

        SeekBarHint seekBar = (SeekBarHint) myLayout.findViewById(R.id.seek_bar);

        seekBar.setTag(dt.sortNumber);

        setSeekBarProgress(entry, seekBar);

        String str = new String(Integer.toString(dt.sortNumber) + "S");
        myLayout.setTag(str);

        theContent.add(myLayout);
    }

    /**
     * Same steps as the five-label slider but inflates diary_entry_four; the "S" layout tag is how
     * saveDiaryEntry finds the bar again.
     */
    private void generateFourLabelSlider(DiaryType dt, DiaryEntry entry) {
        RelativeLayout myLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.diary_entry_four, null);
        populateDiaryTypeLabels(dt, myLayout);

        TextView summary = (TextView) myLayout.findViewById(R.id.summary_text);
        summary.setText(dt.summary);

        SeekBarHint seekBar = (SeekBarHint) myLayout.findViewById(R.id.seek_bar);

        seekBar.setTag(dt.sortNumber);

        setSeekBarProgress(entry, seekBar);

        Log.i("FOUR LABEL", "FOUR LABEL SLIDER, SORTNUMBER IS: " + Integer.toString(dt.sortNumber));
        String str = new String(Integer.toString(dt.sortNumber) + "S");

        myLayout.setTag(str);

        theContent.add(myLayout);
    }

    /**
     * Three-label version using diary_entry_three. The seek bar itself gets the plain sortNumber;
     * the layout gets the "S" suffix that saveDiaryEntry looks up.
     */
    private void generateThreeLabelSlider(DiaryType dt, DiaryEntry entry) {
        RelativeLayout myLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.diary_entry_three, null);
        populateDiaryTypeLabels(dt, myLayout);
        TextView summary = (TextView) myLayout.findViewById(R.id.summary_text);
        summary.setText(dt.summary);

        SeekBarHint seekBar = (SeekBarHint) myLayout.findViewById(R.id.seek_bar);

        seekBar.setTag(dt.sortNumber);

        setSeekBarProgress(entry, seekBar);

        String str = new String(Integer.toString(dt.sortNumber) + "S");

        myLayout.setTag(str);
        theContent.add(myLayout);
    }

    /**
     * Used for types with one or two labels, with diary_entry_two; populateDiaryTypeLabels fills
     * only as many label views as there are labels and leaves the rest as the layout defines them.
     */
    private void generateTwoLabelSlider(DiaryType dt, DiaryEntry entry) {
        RelativeLayout myLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.diary_entry_two, null);
        populateDiaryTypeLabels(dt, myLayout);

        TextView summary = (TextView) myLayout.findViewById(R.id.summary_text);
        summary.setText(dt.summary);

        SeekBarHint seekBar = (SeekBarHint) myLayout.findViewById(R.id.seek_bar);
        seekBar.setTag(dt.sortNumber);

        setSeekBarProgress(entry, seekBar);

        String str = new String(Integer.toString(dt.sortNumber) + "S");

        myLayout.setTag(str);

        theContent.add(myLayout);
    }

    /**
     * Turns a stored value into bar progress by multiplying by 100 and truncating, so 0.257
     * becomes 25. saveDiaryEntry divides by 100 again, so that entry would be saved back as 0.25.
     * With no entry the bar starts at 0.
     */
    private void setSeekBarProgress(DiaryEntry entry, SeekBarHint seekBar) {
        if (entry != null) {
            int val = (int) (entry.value * 100);
            seekBar.setProgress(val);
        } else {
            int val = 0;
            seekBar.setProgress(val);
        }
    }

    /**
     * Builds a row whose button text is the chosen value itself, tagged "<sortNumber>P" for
     * saveDiaryEntry. An existing value is shown with %f, so 3.0 appears as "3.000000". A pick
     * shows the bare integer, while the initial "choose" text fails to parse on save and is stored
     * as 0.
     */
    private void generatePickerRow(final DiaryType dt, DiaryEntry entry) {
        LinearLayout myLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.diary_picker_layout, null);

        TextView summary = (TextView) myLayout.findViewById(R.id.summary_text);

        summary.setText(dt.summary);

        final Button b = (Button) myLayout.findViewById(R.id.choose_button);
        String str = new String(Integer.toString(dt.sortNumber) + "P");

        myLayout.setTag(str);
        theContent.add(myLayout);
        if (entry != null) {
            b.setText(String.format("%f", entry.value));
        } else {
            b.setText(getString(R.string.choose));
        }
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> values = new ArrayList<String>();
                // Offers 1 up to maxPickerValue, each followed by the word pluralized for that
                // count; a maxPickerValue below 1 gives an empty list.
                for (int i = 1; i <= dt.maxPickerValue; i++) {
                    String timeWord = StringUtils.pluralize("time", i);
                    String value = String.format("%d %s", i, timeWord);
                    values.add(value);
                }
                CharSequence[] items = values.toArray(new CharSequence[values.size()]);
                AlertDialog.Builder chooser = new AlertDialog.Builder(DiaryEntryActivity.this);
                chooser.setTitle(dt.chartTitle);
                chooser.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // The item index is zero-based, so the first item sets the text to 1.
                        double value = index + 1;
                        String valueStr = String.format("%d", (int) value);
                        b.setText(valueStr);
                    }
                });
                AlertDialog alert = chooser.create();
                alert.show();
            }
        });

    }

    /**
     * Writes each label's name into the view for its position, from index 0 into one_label up to
     * index 4 into five_label. Labels past the fifth are skipped, as is any position whose view
     * the layout lacks.
     */
    private void populateDiaryTypeLabels(DiaryType dt, RelativeLayout rl) {
        // Assume view ids are layed out one_label, two_label, three_label,...
        for (ListIterator<DiaryTypeLabel> it = dt.labels.listIterator(); it.hasNext();) {
            int key = it.nextIndex();
            DiaryTypeLabel label = it.next();
            TextView labelView = null;
            switch (key) {
                case 0:
                    labelView = (TextView) rl.findViewById(R.id.one_label);
                    break;
                case 1:
                    labelView = (TextView) rl.findViewById(R.id.two_label);
                    break;
                case 2:
                    labelView = (TextView) rl.findViewById(R.id.three_label);
                    break;
                case 3:
                    labelView = (TextView) rl.findViewById(R.id.four_label);
                    break;
                case 4:
                    labelView = (TextView) rl.findViewById(R.id.five_label);
                    break;
                default:
                    break;
            }

            if (labelView != null) {
                labelView.setText(label.name);
            }
        }
    }

    /**
     * Returns the first entry whose type id matches, or null when entries is null or has no match.
     */
    protected DiaryEntry getEntryForDiaryType(DiaryType dt) {
        if (entries != null) {

            for (DiaryEntry e : entries) {
                if (e.diaryType.id == dt.id) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Offers the save menu only with a loaded diary and a visible content layout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((diary != null) && (diaryContentLayout.getVisibility() == View.VISIBLE)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.diary_entry, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home asks before leaving, and save stores the entry and closes. Returns false in every case,
     * including the handled ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            confirmExit();
        } else if (itemId == R.id.menu_diary_entry_save) {
            saveDiaryEntry();
        }

        return false;
    }

    /**
     * Writes one DiaryEntry per type of this diary, including types named "note" that setupView
     * skips. Existing entries are reused and keep their created time; new ones get the diary, the
     * picked date and the type. Values come from the widget found by tag: a table choice divided
     * by 10000, slider progress divided by 100, or the parsed picker text. A type matched by none
     * of these is saved without a value being set here. The activity then shows a toast and
     * finishes.
     */
    public void saveDiaryEntry() {
        Criterion c = C.eq("diary", diary.id);
        String[] order = {"+DiaryType.sortNumber"};
        List<DiaryType> dts = DiaryType.findAll(DiaryType.class, c, order);
        // Ensures the note is written exactly once, on the first type, even when its text is
        // empty, so an earlier note is overwritten.
        boolean firstPass = true;
        for (DiaryType dt : dts) {
            DiaryEntry entry = null;
            if (entries != null && entries.size() > 0) {
                for (DiaryEntry e : entries) {
                    if (dt.id == e.diaryType.id) {
                        entry = e;
                        break;
                    }
                }
            }
            if (entry == null) {
                entry = new DiaryEntry();
                entry.diary = diary;
                entry.created = date;
                entry.diaryType = dt;
            }

            //A bet check for notes input (to ensure that, if we update a diary that had notes before and now the notes field is empty, saving will overwrite the old note with the new empty note
            if(firstPass && (notes.getText() != null)) {
                entry.notes = notes.getText().toString();
                firstPass = false;
            }



            // Checked before the name, so any non-picker type with six or more labels is read
            // from tableValues even if named "slider".
            if (dt.labels.size() >= 6 && !dt.name.equals("picker")) {
                try {
                    // An untouched table has no key, so unboxing null throws and the catch stores
                    // 0.0; a stored 5000 becomes 0.5.
                    Double input = tableValues.get(Integer.toString(dt.sortNumber) + "T") / 10000;

                    if(input != null) {
                        entry.value = input;
                    }else {
                        entry.value = 0.0;
                    }
                } catch(NullPointerException ex) {
                    entry.value = 0.0;
                }
            } else if (dt.name.equals("slider")) {

                // Finds the layout through the "S" tag set by the slider builders; progress 25 is
                // saved as 0.25.
                RelativeLayout r = (RelativeLayout) dContent.findViewWithTag(Integer.toString(dt.sortNumber) + "S");

                SeekBarHint seekBar = (SeekBarHint) r.findViewById(R.id.seek_bar);

                if (seekBar != null) {
                    entry.value = ((double) seekBar.getProgress()) / 100;
                }


            } else if (dt.name.equals("picker")) {

                // Parses the button text: "3" or "3.000000" give 3.0, and non-numeric text such as
                // the initial prompt gives 0.
                LinearLayout l = (LinearLayout) dContent.findViewWithTag(Integer.toString(dt.sortNumber) + "P");

                final Button b = (Button) l.findViewById(R.id.choose_button);
                double val;
                try {
                    val = Double.parseDouble(b.getText().toString());
                } catch (NumberFormatException e) {
                    val = 0;
                }
                entry.value = val;

            }
            // Saved per type inside the loop, so an exception on a later type leaves earlier ones
            // already written.
            entry.save();
        }

        Toast toast = Toast.makeText(this, getString(R.string.diary_entry_saved), Toast.LENGTH_SHORT);
        toast.show();
        finish();

    }

    /**
     * Any touch or key on this screen restarts the inactivity timer in LockScreenTask.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Reset the Dynamic Inactivity Timer
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
