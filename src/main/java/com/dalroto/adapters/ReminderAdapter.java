/*
 * Builds a settings-style list for one reminder, where each row is a section such as instructions,
 * doses, drug image, times, message, pharmacy details or the enabled toggle. The constructor
 * computes the ordered section list once from the reminder's flags. getCount and getView both read
 * that list, and getView maps a position to its section value and fills a shared reminder_row
 * layout to suit it. Rows are recycled through a RowContent holder kept in the view's tag, so each
 * call first hides the optional parts and then shows only what its section needs. The caller's
 * click listener drives the toggle.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalroto.R;
import com.dalroto.model.Reminder;
import com.dalroto.model.ReminderDose;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ReminderAdapter extends BaseAdapter {
    Context context;
    Reminder reminder;
    View.OnClickListener onClickListener;
    boolean isSupplementalBrand;
    /**
     * Section values in display order; its size is the row count.
     */
    public ArrayList<Integer> sections;

    /**
     * Leaves every field unset; the full constructor calls it first and then fills them.
     */
    public ReminderAdapter(){

    }

    public ReminderAdapter(Context context, Reminder reminder
            , boolean isSupplementalBrand, View.OnClickListener onClickListener) {
        this();
        this.context = context;
        this.reminder = reminder;
        this.isSupplementalBrand = isSupplementalBrand;
        this.onClickListener = onClickListener;
        // Sections are computed here, before the list can ask for its count.
        this.buildSections();
    }

    /**
     * Optional sections come first, gated by the reminder's flags. Time, Message, pharmacist name,
     * phone, Rx number and Enabled always appear, and SupplementalDosing sits before the
     * pharmacist row when present. With only showInstructions set and no supplemental reminder,
     * the list has seven entries and position 6 is Enabled. The list is built once, so later
     * changes to these flags do not change the rows.
     */
    private void buildSections() {
        this.sections = new ArrayList<>();
        if (reminder.showInstructions == true)
            this.sections.add(ReminderSection.Instructions.getValue());
        if (reminder.isUserConfigurable)
            this.sections.add(ReminderSection.IsUserConfigurable.getValue());
        // Doses and DrugImage are always added together and in this order.
        if (reminder.showDosingImages) {
            this.sections.add(ReminderSection.Doses.getValue());
            this.sections.add(ReminderSection.DrugImage.getValue());
        }

        this.sections.add(ReminderSection.Time.getValue());
        this.sections.add(ReminderSection.Message.getValue());
        if (reminder.hasSupplementalReminder() == true)
            this.sections.add(ReminderSection.SupplementalDosing.getValue());
        this.sections.add(ReminderSection.pharmacistName.getValue());
        this.sections.add(ReminderSection.phoneNumber.getValue());
        this.sections.add(ReminderSection.rxNumber.getValue());
        this.sections.add(ReminderSection.Enabled.getValue());
    }

    public int getCount() {
        return this.getSections().size();
    }

    public ArrayList<Integer> getSections(){
        return this.sections;
    }

    /**
     * Rows carry no item object; callers use getSections() to learn what a position shows.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        RowContent rowContent = null;

        Resources r = context.getResources();

        // Views are looked up only for newly inflated rows; recycled rows take their holder from
        // the tag below.
        if (result == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            result = inflater.inflate(R.layout.reminder_row, parent, false);

            rowContent = new RowContent();
            rowContent.headerText = (TextView) result.findViewById(R.id.header);
            rowContent.footerText = (TextView) result.findViewById(R.id.footer);
            rowContent.titleText = (TextView) result.findViewById(R.id.reminder_row_title);
            rowContent.detailsText = (TextView) result.findViewById(R.id.reminder_row_details);
            rowContent.subDetailsText = (TextView) result.findViewById(R.id.reminder_row_sub_details);
            rowContent.toggleButton = (ToggleButton) result.findViewById(R.id.reminder_row_toggle_button);
            rowContent.drugImageView = (ImageView) result.findViewById(R.id.drug_image_view);
            // Attached once per inflated view, so a recycled row keeps the same listener.
            rowContent.toggleButton.setOnClickListener(onClickListener);

            result.setTag(rowContent);
        }

        if (rowContent == null) {
            rowContent = (RowContent) result.getTag();
        }

        // Every optional part is reset because a recycled row may last have shown a different
        // section.
        rowContent.toggleButton.setVisibility(View.GONE);
        rowContent.subDetailsText.setVisibility(View.GONE);
        rowContent.detailsText.setVisibility(View.VISIBLE);
        rowContent.headerText.setVisibility(View.GONE);
        rowContent.footerText.setVisibility(View.GONE);
        rowContent.drugImageView.setVisibility(View.GONE);

        reminder.isDailyDose();

        // The position indexes the section list, and the branches below decide what that row
        // shows.
        Integer sectionValue = this.getSections().get(position);

        if (sectionValue == ReminderSection.Instructions.getValue()) {
            rowContent.titleText.setText(context.getString(R.string.instructions));

            if (reminder.instructions != null) {
                rowContent.detailsText.setText(reminder.instructions);
            } else
                rowContent.detailsText.setText(context.getString(R.string.enter_instructions));

            //instructionsHeader
            if ((reminder.instructionsHeader != null)
                    && (reminder.instructionsHeader.length() > 0) ) {
                rowContent.subDetailsText.setVisibility( View.VISIBLE );
                rowContent.subDetailsText.setText( reminder.instructionsHeader );

            }
        } else if ((sectionValue == ReminderSection.IsUserConfigurable.getValue())
                && (reminder.isUserConfigurable)
                ) {
            rowContent.headerText.setVisibility( View.VISIBLE );
            rowContent.headerText.setText( context.getString( R.string.choose_reminder_interval ).toUpperCase( Locale.US ) );
            rowContent.titleText.setText(R.string.dose_reminder_interval);
            // Only intervals of 1 to 4 weeks are shown. A value of 1 uses the singular string, and
            // 2 to 4 format weeks_plural with the number, so 3 fills the plural text with 3. Any
            // other value asks the user to choose.
            if ((reminder.weekInterval >= 1)
                    && (reminder.weekInterval <= 4)) {
                String doseReminderIntervalString = context.getString( R.string.weeks_plural
                        , reminder.weekInterval);
                if (reminder.weekInterval == 1)
                    doseReminderIntervalString = context.getString( R.string.week_singular );
                rowContent.detailsText.setText( doseReminderIntervalString );
            } else {
                rowContent.detailsText.setText( R.string.choose_interval );
            }

        } else if (sectionValue == ReminderSection.Doses.getValue()) {
            rowContent.titleText.setText(reminder.doseLabel);

            ReminderDose selDose = reminder.getSelectedDose();

            // With no dose chosen, the choose_a_dose text is formatted with the dose label in
            // lowercase.
            if (selDose == null) {
                String notChosenString = r.getString(R.string.choose_a_dose);
                notChosenString = String.format(notChosenString
                        , reminder.doseLabel.toLowerCase(Locale.US));
                rowContent.detailsText.setText(notChosenString);
            } else {
                rowContent.detailsText.setText(selDose.amount);
            }

            if (reminder.notes != null) {
                rowContent.subDetailsText.setVisibility(View.VISIBLE);
                rowContent.subDetailsText.setText(reminder.notes);

            }

        } else if (sectionValue == ReminderSection.DrugImage.getValue()) {

            rowContent.titleText.setText(reminder.drugImageLabel);
            rowContent.detailsText.setVisibility(View.GONE);

            Uri imageUri = null;

            ReminderDose selectedDose = reminder.getSelectedDose();

            // A selected dose's local photo wins over the reminder's drug photo URI, and empty
            // strings count as absent.
            if ( (selectedDose != null)
                    && (selectedDose.photoLocalPath != null)
                    && (selectedDose.photoLocalPath.length() > 0) )
                    imageUri = Uri.fromFile(new File(selectedDose.photoLocalPath));
            else if ((reminder.drugPhotoUri != null) && (reminder.drugPhotoUri.length() > 0)) {
                imageUri = Uri.parse(reminder.drugPhotoUri);
            }

            if (imageUri != null) {
                InputStream imageStream = null;
                try {
                    // File and other URIs both open through the content resolver. If opening
                    // throws, the trace is printed and the image is not set. The stream is closed
                    // in finally either way.
                    imageStream = context.getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    rowContent.drugImageView.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Shown even when no image could be loaded.
            rowContent.drugImageView.setVisibility(View.VISIBLE);

        } else if (sectionValue == ReminderSection.Time.getValue()) {
            // A regular reminder lists all its daily times under label1. A supplemental-brand
            // reminder shows only its start time under a fixed title.
            if (isSupplementalBrand == false) {
                rowContent.titleText.setText(reminder.label1);

                StringBuilder sb = new StringBuilder();
                this.getDailyDoseString(r, sb);

                rowContent.detailsText.setText(sb.toString());

            } else {

                rowContent.titleText.setText("Choose time");
                rowContent.detailsText.setText(reminder.getDoseString(reminder.startTime));
            }

            rowContent.headerText.setVisibility(View.VISIBLE);
            rowContent.headerText.setText(context.getString(R.string.dosing_reminder_times_header).toUpperCase(Locale.US));

            if ((reminder.timeFooter != null) && (reminder.timeFooter.length() > 0)) {
                rowContent.footerText.setVisibility(View.VISIBLE);
                rowContent.footerText.setText(reminder.timeFooter);

            }

        } else if (sectionValue == ReminderSection.Message.getValue()) {
            rowContent.titleText.setText(R.string.message);
            if (reminder.message != null)
                rowContent.detailsText.setText(reminder.message);
            else {
                rowContent.detailsText.setText(r.getString(R.string.enter_a_message));
            }

            if ((reminder.messageFooter != null) && (reminder.messageFooter.length() > 0)) {
                rowContent.footerText.setVisibility(View.VISIBLE);
                rowContent.footerText.setText(reminder.messageFooter);
            }
        } else if (sectionValue == ReminderSection.SupplementalDosing.getValue()) {

            // The default detail label is replaced by the supplemental reminder's start-time text
            // when that reminder and its start time both exist.
            rowContent.titleText.setText(reminder.supplementalDosingLabel);
            String detailsText = reminder.supplementalDosingDetailLabel;

            Reminder supplementalBrandReminder = reminder.supplementalBrand.getReminder();

            if ( (supplementalBrandReminder != null)
                    && (supplementalBrandReminder.startTime != null) ) {
                detailsText = supplementalBrandReminder.getDoseString(supplementalBrandReminder.startTime);
            }

            rowContent.detailsText.setText(detailsText);


            rowContent.headerText.setVisibility(View.VISIBLE);
            rowContent.headerText.setText(reminder.supplementalDosingHeader.toUpperCase(Locale.US));

            rowContent.footerText.setVisibility(View.VISIBLE);
            rowContent.footerText.setText(reminder.supplementalDosingFooter);

        } else if (sectionValue == ReminderSection.Enabled.getValue()) {
            rowContent.toggleButton.setVisibility(View.VISIBLE);
            rowContent.titleText.setText(R.string.enabled);
            rowContent.detailsText.setVisibility(View.GONE);
            // The toggle mirrors reminder.enabled, and changes reach the caller through the
            // listener attached at inflation.
            rowContent.toggleButton.setChecked(reminder.enabled);
        } else if (sectionValue == ReminderSection.rxNumber.getValue()) {
            rowContent.headerText.setVisibility(View.VISIBLE);
            rowContent.headerText.setText(R.string.optional);
            rowContent.detailsText.setText(reminder.rxNumber);
            rowContent.titleText.setText(R.string.rx_number);
        } else if (sectionValue == ReminderSection.pharmacistName.getValue()) {
            rowContent.headerText.setVisibility(View.VISIBLE);
            rowContent.headerText.setText(R.string.optional);
            rowContent.detailsText.setText(reminder.pharmacistName);
            rowContent.titleText.setText(R.string.name_of_perscribing);
        } else if (sectionValue == ReminderSection.phoneNumber.getValue()) {
            rowContent.headerText.setVisibility(View.VISIBLE);
            rowContent.headerText.setText(R.string.optional);
            rowContent.detailsText.setText(reminder.phoneNumber);
            rowContent.titleText.setText(R.string.pharmacy_phone);
        }

        return result;
    }

    /**
     * Appends the dose times to sb as a comma-separated list, or a please-choose prompt when
     * startTime is null. The first time comes from startTime with no label, and each further one
     * adds its label and getDosingTime(n). With timesPerDay 3 the text reads start, then label2
     * and time 2, then label3 and time 3. Values above 4 stop at the fourth time.
     */
    protected void getDailyDoseString(Resources r, StringBuilder sb) {
        if (reminder.startTime != null) {
            sb.append(reminder.getDoseString(reminder.startTime));

            if (reminder.timesPerDay > 1) {
                sb.append(", ");
                sb.append(reminder.label2);
                sb.append(" ");
                sb.append(reminder.getDoseString(reminder.getDosingTime(2)));
            }
            if (reminder.timesPerDay > 2) {
                sb.append(", ");
                sb.append(reminder.label3);
                sb.append(" ");
                sb.append(reminder.getDoseString(reminder.getDosingTime(3)));
            }
            if (reminder.timesPerDay > 3) {
                sb.append(", ");
                sb.append(reminder.label4);
                sb.append(" ");
                sb.append(reminder.getDoseString(reminder.getDosingTime(4)));
            }
        } else {
            sb.append(r.getString(R.string.please_choose_a_time));
        }
    }

}
