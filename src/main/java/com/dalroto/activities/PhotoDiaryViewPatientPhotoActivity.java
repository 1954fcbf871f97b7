/*
 * Shows an HCP patient's photos of one toe type one at a time, ordered by date, with a seek bar to
 * move between them. fetchEntries filters and sorts the entries and maps the 0–100 seek bar
 * progress onto an index. setPhoto loads each bitmap through GetPhotoToDisplayTask. The shared
 * currentindex goes along as a marker, so a result that comes back after the slider has moved on
 * is dropped.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalroto.GetPhotoToDisplayTask;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.interfaces.OnGetPhotoListener;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryHCPPatient;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoDiaryViewPatientPhotoActivity extends AppCompatActivity
{
    ImageView preview_iv;
    TextView datestamp_tv;
    TextView involv_tv;
    SeekBar slider_sb;
    ProgressBar pb;

    long content_id;

    /**
     * Holds the entries of the chosen toe type sorted by datestamp; the slider index and
     * selected_position both point into this list.
     */
    ArrayList<PhotoDiaryEntry> filteredentries = new ArrayList<>();
    String current_path;
    /**
     * currentindex is written by the slider listener and read by the photo callback to discard
     * stale loads.
     */
    int selected_position;
    String toe_type;
    int currentindex;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_photo_diary_preview_hcp );
        ToolbarUtil.setupToolbar(this);

        content_id = getIntent().getLongExtra( PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0 );
        preview_iv = (ImageView) findViewById( R.id.preview_iv );
        datestamp_tv = (TextView) findViewById( R.id.datestamp_tv );
        pb = (ProgressBar) findViewById(R.id.progressBar6);
        involv_tv = (TextView) findViewById( R.id.involv_tv );
        slider_sb = (SeekBar) findViewById( R.id.seekBar);

        toe_type = getIntent().getStringExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA);
        selected_position = getIntent().getIntExtra(PhotoDiaryPatientPhotosActivity.PATIENT_PHOTO_POSITION_EXTRA, 0);

        fetchEntries();
    }
    /**
     * Orders entries by datestamp in ascending order, so index 0 is the earliest photo.
     */
    public class entryComparator implements Comparator<PhotoDiaryEntry>
    {
        public int compare( PhotoDiaryEntry a, PhotoDiaryEntry b )
        {
            return a.datestamp.compareTo(b.datestamp);
        }
    }
    private void fetchEntries()
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");

        filteredentries = getEntriesToeType();
        // With a single entry the slider is hidden and gets no listener, so currentindex stays 0.
        if (filteredentries.size() == 1)
        {
            slider_sb.setVisibility(View.INVISIBLE);
        }
        else
        {

            slider_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                {
                    // a is the width in progress units of each entry's band. With 4 entries a is
                    // 25, so progress 60 gives 60 / 25 = 2.4, which becomes index 2.
                    float a = (100f / (float) filteredentries.size());

                    // Progress 99 and 100 map straight to the last entry, because 100 / a would
                    // give an index equal to the list size.
                    if (i < 99)
                    {
                        currentindex  = (int) (i / a);
                    }
                    else
                    {
                        currentindex = filteredentries.size() - 1;
                    }
                    setPhoto(filteredentries.get(currentindex).toe_image_file_path);
                    datestamp_tv.setText(toe_type + " " + dateFormat.format(filteredentries.get(currentindex).datestamp));
                    involv_tv.setText("Involvement: " + filteredentries.get(currentindex).mark +"%");

                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        // Sets the starting progress from the selected position. With 5 entries and position 2
        // this is 2 * (100 / 4) = 50, and the listener maps 50 / 20 = 2.5 back to index 2; the
        // last position jumps to 100.
        if(selected_position < filteredentries.size() - 1)
        {
            slider_sb.setProgress(selected_position * (100 / (filteredentries.size() - 1)));
        }
        else
        {
            slider_sb.setProgress(100);
        }
        // This shows the selected entry directly. If the listener already loaded the same path,
        // setPhoto skips the repeat.
        setPhoto(filteredentries.get(selected_position).toe_image_file_path);
        datestamp_tv.setText(toe_type + " " + dateFormat.format(filteredentries.get(selected_position).datestamp));
        involv_tv.setText("Involvement: " + filteredentries.get(selected_position).mark +"%");

    }
    private ArrayList<PhotoDiaryEntry> getEntriesToeType()
    {
        ArrayList<PhotoDiaryEntry> results = new ArrayList<>();

        // The patient id comes from the launch intent and defaults to 0. Only the entries whose
        // toe_type equals the requested one are kept.
        PhotoDiaryHCPPatient hcpPatient = PhotoDiaryHCPPatient.findById(PhotoDiaryHCPPatient.class, getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, 0));

        for (PhotoDiaryEntry d : hcpPatient.entries)
        {
            if ( d.toe_type.equals(toe_type) )
            {
                results.add(d);
            }
        }

        Collections.sort(results, new entryComparator());
        return results;
    }
    private void setPhoto(String path)
    {
        // A repeated path is ignored, so moving the slider within the same entry's band never
        // starts another load.
        if ( !path.equals( current_path ) )
        {
            current_path = path;

            File file = new File(path);

            // If the file is missing, nothing is loaded and the previous image and progress bar
            // stay as they are.
            if(file.exists())
            {
                GetPhotoToDisplayTask getPhotoToDisplayTask = new GetPhotoToDisplayTask(new WeakReference<android.content.Context>(this), currentindex, new OnGetPhotoListener()
                {
                    @Override
                    public void onGetPhoto(Bitmap photoToShow, int marker)
                    {
                        if ( photoToShow != null && currentindex == marker )
                        {
                            preview_iv.setVisibility( View.VISIBLE );
                            preview_iv.setImageBitmap( photoToShow );
                            // A one-time layout listener sets the view's height to its width,
                            // making the preview square, and then removes itself.
                            preview_iv.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
                            {
                                @Override
                                public void onGlobalLayout()
                                {
                                    ViewGroup.LayoutParams params = preview_iv.getLayoutParams();
                                    params.height = preview_iv.getWidth();
                                    preview_iv.setLayoutParams( params );
                                    preview_iv.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                                }
                            } );

                            pb.setVisibility(View.INVISIBLE);

                        }
                    }
                } );

                getPhotoToDisplayTask.execute(path);
            }
        }
    }
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch restarts the inactivity timer of LockScreenTask.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

}
