/*
 * Shows each clinical diary entry as a formatted date and three "question   answer" lines. Form 0
 * turns two answers into Yes or No, form 1 capitalizes the measurement type and maps set doses to
 * labels, and other forms print the raw answers. Each entry needs at least three answers.
 */
package com.dalroto.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.model.ClinicalDiaryEntry;

import java.text.SimpleDateFormat;
import java.util.List;

public class ClinicalDiaryEntryAdapter extends ArrayAdapter<ClinicalDiaryEntry>{

    TextView date;
    Context context;
    List<ClinicalDiaryEntry> entries;

    public ClinicalDiaryEntryAdapter(Context context, int resource, List<ClinicalDiaryEntry> objects) {
        super(context, resource, objects);
        this.context = context;
        this.entries = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null) {
            // The context from the constructor must be an Activity, or this cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.clinical_diary_entries_row , parent, false);
        }
        date = convertView.findViewById(R.id.entryDate);
        ClinicalDiaryEntry tempEntryObj = entries.get(position);
        TextView entryAns1 = convertView.findViewById(R.id.entryAns1);
        TextView entryAns2 = convertView.findViewById(R.id.entryAns2);
        TextView entryAns3 = convertView.findViewById(R.id.entryAns3);
        // Gives the full month name, a two-digit day and a four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
        String strDate = formatter.format(tempEntryObj.created);
        date.setText(strDate);

        switch ((int)tempEntryObj.form_number) {
            case 0:
                // contains("true") maps "true" to "Yes" and any other text, including "false", to
                // "No".
                entryAns1.setText(tempEntryObj.entryAnswers.get(0).questionText + "   " + (tempEntryObj.entryAnswers.get(0).answerText.contains("true") ? "Yes" : "No") );
                entryAns2.setText(tempEntryObj.entryAnswers.get(1).questionText + "   " + tempEntryObj.entryAnswers.get(1).answerText ) ;
                entryAns3.setText(tempEntryObj.entryAnswers.get(2).questionText + "   " + (tempEntryObj.entryAnswers.get(2).answerText.contains("true") ? "Yes" : "No")) ;
                break;
            case 1:
                String measurementType = tempEntryObj.entryAnswers.get(1).answerText;
                // Uppercases only the first character, so "weight" becomes "Weight"; an empty
                // answer throws StringIndexOutOfBoundsException.
                measurementType = measurementType.substring(0,1).toUpperCase() + measurementType.substring(1, measurementType.length());
                entryAns1.setText(tempEntryObj.entryAnswers.get(0).questionText + "   " + tempEntryObj.entryAnswers.get(0).answerText);
                entryAns2.setText(tempEntryObj.entryAnswers.get(1).questionText + "   " + measurementType);
                String dose = tempEntryObj.entryAnswers.get(2).answerText;

                // Exact string match: "1" and "1.0" both show 80 units, while a value such as "2"
                // falls to the default and shows "2 mL".
                switch (dose) {
                    case "0.5":
                        entryAns3.setText(tempEntryObj.entryAnswers.get(2).questionText + "   40 units (0.5mL)");
                        break;
                    case "1":
                    case "1.0":
                        entryAns3.setText(tempEntryObj.entryAnswers.get(2).questionText + "   80 units (1.0mL)");
                        break;
                    case "1.5":
                        entryAns3.setText(tempEntryObj.entryAnswers.get(2).questionText + "   120 units (1.5mL)");
                        break;
                    default :
                        entryAns3.setText(tempEntryObj.entryAnswers.get(2).questionText + "   " + tempEntryObj.entryAnswers.get(2).answerText + " mL");
                        break;
                }
                break;
            default:
                entryAns1.setText(tempEntryObj.entryAnswers.get(0).questionText + "   " + tempEntryObj.entryAnswers.get(0).answerText);
                entryAns2.setText(tempEntryObj.entryAnswers.get(1).questionText + "   " + tempEntryObj.entryAnswers.get(1).answerText) ;
                entryAns3.setText(tempEntryObj.entryAnswers.get(2).questionText + "   " + tempEntryObj.entryAnswers.get(2).answerText) ;
                break;
        }
        return convertView;
    }
}
