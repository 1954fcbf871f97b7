/*
 * Lays out one GenericReminder as a fixed-order settings list with five or six rows at the top,
 * one row per dose time or date, and five rows at the bottom ending with an enabled toggle.
 * getCount works out the row total and stores it in genericReminder.inputfields. getView finds the
 * bottom rows by subtracting from that stored value, so getCount must run before getView, as a
 * ListView does. Dose rows map to genericReminder.doseDates by subtracting 6 from the position, or
 * 5 for "Specific dates". Each inflated row's toggle button gets the single click listener passed
 * in.
 */
package com.dalroto.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalroto.R;
import com.dalroto.model.DoseInfo;
import com.dalroto.model.GenericReminder;
import com.dalroto.model.GenericReminderDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenericReminderAdapter extends BaseAdapter {

    Context context;
    GenericReminder genericReminder;
    DoseInfo doseInfo;
    View.OnClickListener timeDateButtonListener;

    /**
     * Used only through this() by the public constructor; on its own it leaves every field null.
     */
    GenericReminderAdapter() {

    }

    public GenericReminderAdapter(Context context, GenericReminder genericReminder, DoseInfo doseInfo, View.OnClickListener timeDateButtonListener) {
        this();
        this.context = context;
        this.genericReminder = genericReminder;
        this.doseInfo = doseInfo;
        this.timeDateButtonListener = timeDateButtonListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // "Specific dates" has no interval row, so its date rows start at position 5 instead of 6.
        // E.g. position 7 maps to doseDates index 2 there, and to index 1 for other frequencies.
        int dateArrayListPosition;
        if (genericReminder.frequency.equals("Specific dates")) {
            dateArrayListPosition = position - 5;
        } else {
            dateArrayListPosition = position - 6;
        }
        GenericRowContent container = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.generic_reminder_row, parent, false);
            container = new GenericRowContent();
            container.titleText = (TextView) convertView.findViewById(R.id.generic_reminder_row_title);
            container.detailsText = (TextView) convertView.findViewById(R.id.generic_reminder_row_details);
            container.toggleButton = (ToggleButton) convertView.findViewById(R.id.generic_reminder_row_toggle_button);
            container.pillPhoto = (ImageView) convertView.findViewById(R.id.generic_reminder_imageView);
            // The listener is attached once per inflated row and is kept when the row is recycled
            // through the tag below.
            container.toggleButton.setOnClickListener(timeDateButtonListener);
            convertView.setTag(container);
        }
        // Only a recycled row reaches this lookup; a freshly inflated row already has its
        // container.
        if (container == null) {
            container = (GenericRowContent) convertView.getTag();
        }
        // Visibility and focus are reset before each branch because a recycled row may last have
        // shown the image, the toggle or a hidden details line.
        container.pillPhoto.setVisibility(View.GONE);
        container.toggleButton.setVisibility(View.GONE);
        container.detailsText.setVisibility(View.VISIBLE);
        convertView.setFocusable(false);
        // Fixed rows 0 to 4 are tested before any inputfields-based position, so they always win.
        // E.g. for "As needed" the reminder-message position (9 - 5 = 4) is taken by the frequency
        // row.
        if (position == 0) {
            container.titleText.setText(R.string.instructions);
            if (genericReminder.instructions == null || genericReminder.instructions.length() == 0) {
                container.detailsText.setText("");
            } else
                container.detailsText.setText(genericReminder.instructions);
        } else if (position == 3) {
            container.titleText.setText(R.string.drug_image);
            container.detailsText.setVisibility(View.GONE);
            if (genericReminder.genericReminderDose != null && genericReminder.genericReminderDose.photoLocalPath != null && genericReminder.genericReminderDose.photoLocalPath.length() > 0) {
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, which
                // leaves the image empty but visible.
                container.pillPhoto.setImageBitmap(BitmapFactory.decodeFile(genericReminder.genericReminderDose.photoLocalPath));
                container.pillPhoto.setVisibility(View.VISIBLE);
            }
        } else if (position == 1) {
            container.titleText.setText(R.string.drug_type);
            if (genericReminder.drugType != null)
                container.detailsText.setText(genericReminder.drugType);
            else
                container.detailsText.setText("");
            // Row 1 becomes focusable unless exactly one dose type exists; every other row stays
            // non-focusable from the reset above.
            convertView.setFocusable(doseInfo.getDoseTypes().size() != 1);
        } else if (position == 2) {
            container.titleText.setText(R.string.dosage);
            if (genericReminder.amount != null) {
                if (genericReminder.dosageLabel != null) {
                    container.detailsText.setText(genericReminder.amount + " " + genericReminder.dosageLabel);
                } else {
                    container.detailsText.setText(genericReminder.amount);
                }
            } else {
                container.detailsText.setText("");
            }
        } else if (position == 4) {
            container.titleText.setText(R.string.frequency);
            if (genericReminder.frequency != null)
                container.detailsText.setText(genericReminder.frequency);
            else
                container.detailsText.setText("");
        } else if (position == 5 && !genericReminder.frequency.equals("As needed") && !genericReminder.frequency.equals("Specific dates")) {
            if (genericReminder.frequency.equals("X times a week")) {
                container.titleText.setText(R.string.days);
                if (genericReminder.genericReminderInterval != null)
                    container.detailsText.setText(genericReminder.genericReminderInterval.displayText);
                else
                    container.detailsText.setText("");
            } else {
                container.titleText.setText(R.string.interval);
                if (genericReminder.genericReminderInterval != null)
                    container.detailsText.setText(genericReminder.genericReminderInterval.displayText);
                else
                    container.detailsText.setText("");
            }
        } else if (position == genericReminder.inputfields - 2) {
            container.titleText.setText(R.string.rx_number);
            if (genericReminder.rxNumber == null || genericReminder.rxNumber.length() == 0)
                container.detailsText.setText("");
            else
                container.detailsText.setText(genericReminder.rxNumber);
        } else if (position == genericReminder.inputfields - 3) {
            container.titleText.setText(R.string.pharmacy_phone);
            if (genericReminder.pharmacyPhone == null || genericReminder.pharmacyPhone.length() == 0)
                container.detailsText.setText("");
            else
                container.detailsText.setText(genericReminder.pharmacyPhone);
        } else if (position == genericReminder.inputfields - 4) {
            container.titleText.setText(R.string.name_of_perscribing);
            if (genericReminder.pharmacyName == null || genericReminder.pharmacyName.length() == 0)
                container.detailsText.setText("");
            else
                container.detailsText.setText(genericReminder.pharmacyName);
        } else if (position == genericReminder.inputfields - 5) {
            container.titleText.setText(R.string.reminder_message);
            if (genericReminder.reminderMessage == null || genericReminder.reminderMessage.length() == 0)
                container.detailsText.setText("");
            else
                container.detailsText.setText(genericReminder.reminderMessage);
        } else if (position == genericReminder.inputfields - 1) {
            // Only this row shows the toggle and hides the details line; the checked state follows
            // genericReminder.enabled.
            container.toggleButton.setVisibility(View.VISIBLE);
            container.titleText.setText(R.string.enabled);
            container.detailsText.setVisibility(View.GONE);
            container.toggleButton.setChecked(genericReminder.enabled);
        } else if (position > 4 && genericReminder.frequency.equals("Specific dates")) {
            container.detailsText.setVisibility(View.GONE);
            if (dateArrayListPosition >= 0 && dateArrayListPosition < genericReminder.doseDates.size() && genericReminder.doseDates.get(dateArrayListPosition).date != null) {
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
                GenericReminderDate genericReminderDate = genericReminder.doseDates.get(dateArrayListPosition);
                if (genericReminderDate != null && genericReminderDate.date != null) {
                    String formattedDate = dateFormat.format(genericReminderDate.date);
                    container.titleText.setText(formattedDate);
                }
            } else {
                container.titleText.setText(R.string.set_date_and_time);
            }
        } else if (position > 5 && genericReminder.frequency.equals("Daily")) {
            String formattedDate = null;
            if (genericReminder.doseDates.get(dateArrayListPosition).date == null) {
                container.titleText.setText(R.string.dose);
                container.detailsText.setText(R.string.set_time);
            } else {
                DateFormat dateFormat = new SimpleDateFormat("h:mm a");
                Date date = genericReminder.doseDates.get(dateArrayListPosition).date;
                formattedDate = dateFormat.format(date);
                container.titleText.setText(R.string.dose);
                container.detailsText.setText(formattedDate);
            }
        } else if (position > 5 && genericReminder.frequency.equals("X times a week")) {
            container.titleText.setText(R.string.timee);
            if (genericReminder.doseDates.get(dateArrayListPosition).date == null) {
                container.detailsText.setText(R.string.set_time);
            } else {
                DateFormat dateFormat = new SimpleDateFormat("h:mm a");
                Date date = genericReminder.doseDates.get(dateArrayListPosition).date;
                String formattedDate = dateFormat.format(date);
                container.detailsText.setText(formattedDate);
            }
        } else if (position > 5 && genericReminder.genericReminderInterval != null) {
            if (genericReminder.doseDates.get(dateArrayListPosition).date == null) {
                container.titleText.setText(R.string.start_date);
                container.detailsText.setText(R.string.set_time);
            } else {
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
                Date date = genericReminder.doseDates.get(dateArrayListPosition).date;
                String formattedDate = dateFormat.format(date);
                container.titleText.setText(R.string.start_date);
                container.detailsText.setText(formattedDate);
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // instructions, drug type, dosage, image, frequency, interval, reminder message,
        // pharmacy name, pharmacy phone, rx number, enabled toggle
        genericReminder.inputfields = 11;
        // Each interval option adds one dose row; e.g. 3 options give 11 + 3 = 14.
        if (genericReminder.genericReminderInterval != null) {
            genericReminder.inputfields = genericReminder.inputfields + (int) genericReminder.genericReminderInterval.numberOfOptions;

        }
        // "Specific dates" has no interval row, so it drops one; e.g. 3 options give 13.
        if (genericReminder.frequency.equals("Specific dates"))
            genericReminder.inputfields--;
        // "As needed" ignores the interval entirely and always has 9 rows: rows 5 to 8 are
        // pharmacy name, phone, rx number and the toggle.
        if (genericReminder.frequency.equals("As needed"))
            genericReminder.inputfields = 9;
        return (int) genericReminder.inputfields;
    }

    @Override
    public Object getItem(int position) {
        // No backing item objects exist; rows are identified only by position through getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
