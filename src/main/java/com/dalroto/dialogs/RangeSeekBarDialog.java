/*
 * Shows an alert dialog with a range seek bar spanning fromDate to toDate, with labels for the
 * chosen start and end. Each change reported by the bar replaces the dialog's two dates and
 * rewrites the labels. OK hands the current pair to the listener, and Cancel closes without a
 * callback.
 */
package com.dalroto.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalroto.R;
import com.dalroto.elements.RangeSeekBar;
import com.dalroto.interfaces.OnDateRangeSeekListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RangeSeekBarDialog extends AlertDialog {
    Date fromDate;
    Date toDate;
    TextView fromDateView;
    TextView toDateView;
    OnDateRangeSeekListener listener;

    public RangeSeekBarDialog(final Context pContext, Date fromDate, Date toDate,
                              final OnDateRangeSeekListener listener) {
        super(pContext);
        this.listener = listener;

        this.fromDate = fromDate;
        this.toDate = toDate;

        // The bar's bounds are the dates' millisecond timestamps, so its values convert straight
        // back with new Date; a null date throws here.
        RangeSeekBar<Long> seekBar = new RangeSeekBar<Long>(fromDate.getTime(), toDate.getTime(), pContext);
        seekBar.setNotifyWhileDragging(true);
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> pBar, Long pMinValue, Long pMaxValue) {
                RangeSeekBarDialog.this.fromDate = new Date(pMinValue);
                RangeSeekBarDialog.this.toDate = new Date(pMaxValue);
                // Labels use numeric month/day/two-digit year with no zero padding, in the default
                // locale.
                SimpleDateFormat sf = new SimpleDateFormat("M/d/yy");
                fromDateView.setText(sf.format(RangeSeekBarDialog.this.fromDate));
                toDateView.setText(sf.format(RangeSeekBarDialog.this.toDate));
            }
        });

        this.setButton(DialogInterface.BUTTON_POSITIVE, pContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener OK just closes the dialog.
                if (RangeSeekBarDialog.this.listener != null) {
                    RangeSeekBarDialog.this.listener.didChangeDateRange(RangeSeekBarDialog.this.fromDate, RangeSeekBarDialog.this.toDate);
                }
            }
        });
        // A null click listener makes Cancel only dismiss, leaving the listener uncalled.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, pContext.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) pContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.range_seek_bar_dialog, null);
        this.setView(v);
        LinearLayout scrollView = (LinearLayout) v.findViewById(R.id.dateRangeSeekBar);
        fromDateView = (TextView) v.findViewById(R.id.fromDate);
        toDateView = (TextView) v.findViewById(R.id.toDate);


        // The bar is built in code and placed in the layout's dateRangeSeekBar container, found by
        // id.
        scrollView.addView(seekBar);
        SimpleDateFormat sf = new SimpleDateFormat("M/d/yy");
        // Before any drag the labels show the dates passed in.
        fromDateView.setText(sf.format(this.fromDate));
        toDateView.setText(sf.format(this.toDate));

    }

}
