/*
 * Lists the images of one DoseImageLog, found by the id stored in the arguments, and forwards taps
 * and long presses on them to the host. The list uses DoseImageAdapter or ScanAdapter, depending
 * on which reload method last ran. It can show the whole log or only the images dated within a
 * start and end date, setting each image's visible flag as it filters. doseImages holds the list
 * the current adapter was built from, and every reload method replaces both together. The host
 * must implement OnFragmentInteractionListener, which is checked in onAttach and cleared in
 * onDetach.
 */
package com.dalroto.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalroto.R;
import com.dalroto.adapters.DoseImageAdapter;
import com.dalroto.adapters.ScanAdapter;
import com.dalroto.model.DoseImage;
import com.dalroto.model.DoseImageLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link ListFragment} for displaying {@link DoseImage}.
 *
 */
public class DoseImageFragment extends ListFragment {
    /**
     * Bundle key for the log's id, and the log itself is reloaded from storage in onCreate.
     */
    private static final String ARG_DOSE_IMAGE_LOG_ID = "doseImageLog";

    private DoseImageLog doseImageLog;
    private List<DoseImage> doseImages;
    private OnFragmentInteractionListener listener;
    /**
     * Public so that a caller can set a range before onCreate, and the range reloads also record
     * their range here.
     */
    public Date startDate, endDate;

    public DoseImageFragment() {}

    /**
     * Needs a non-null log, and only its id is stored.
     */
    public static DoseImageFragment newInstance(DoseImageLog doseImageLog) {
        DoseImageFragment fragment = new DoseImageFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DOSE_IMAGE_LOG_ID, doseImageLog.id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            final long logId = getArguments().getLong(ARG_DOSE_IMAGE_LOG_ID);
            // Null when no log has that id, and every reload method then does nothing, so the list
            // has no adapter.
            doseImageLog = DoseImageLog.findById(DoseImageLog.class, logId);
        }

        // onCreate always uses ScanAdapter, and the range is applied only when both ends are set.
        if (startDate != null && endDate != null) {
            reloadVisibleScanImages(startDate, endDate);
        } else {
            reloadScanImages();
        }
    }

    public DoseImageLog getLog() {
        return doseImageLog;
    }

    public void reloadDoseImages() {
        if (doseImageLog != null) {
            doseImages = doseImageLog.getDoseImages();
            setListAdapter(new DoseImageAdapter(getActivity(), doseImages));
        }
    }

    /**
     * Uses the same filter as reloadVisibleScanImages but with DoseImageAdapter. Every image in
     * the log has its visible flag set, in range or not, and only the in-range images are listed.
     */
    public void reloadVisibleDoseImages(Date start, Date end) {
        if (doseImageLog != null) {
            startDate = start;
            endDate = end;
            doseImages = doseImageLog.getDoseImages();

            List<DoseImage> visibleImages = new LinkedList<>();
            for (DoseImage doseImage : doseImages) {
                if (isWithinRange(doseImage.created, start, end)) {
                    visibleImages.add(doseImage);
                    doseImage.visible = true;
                    Log.i("FRAG", "VISIBLE");
                } else {
                    Log.i("FRAG", "INVISIBLE");
                    doseImage.visible = false;
                }
            }
            doseImages = visibleImages;
            setListAdapter(new DoseImageAdapter(getActivity(), visibleImages));
        }
    }

    public void reloadScanImages() {
        if (doseImageLog != null) {
            doseImages = doseImageLog.getDoseImages();
            setListAdapter(new ScanAdapter(getActivity(), doseImages));
        }
    }
    public void reloadVisibleScanImages(Date start, Date end) {
        if (doseImageLog != null) {
            startDate = start;
            endDate = end;
            doseImages = doseImageLog.getDoseImages();

            List<DoseImage> visibleImages = new LinkedList<>();
            for (DoseImage doseImage : doseImages) {
                if (isWithinRange(doseImage.created, start, end)) {
                    visibleImages.add(doseImage);
                    doseImage.visible = true;
                    Log.i("FRAG", "VISIBLE");
                } else {
                    Log.i("FRAG", "INVISIBLE");
                    doseImage.visible = false;
                }
            }
            doseImages = visibleImages;
            setListAdapter(new ScanAdapter(getActivity(), visibleImages));
        }
    }

    /**
     * Because && binds tighter than ||, this reads as strictly between the ends, or equal to
     * either end. It is then widened to any time on the same calendar day as either end, so a log
     * at 23:00 on the end day counts even when end is midnight of that day. created must not be
     * null.
     */
    private boolean isWithinRange(Date testDate, Date startDate, Date endDate) {
        boolean within = testDate.after(startDate) && testDate.before(endDate) || testDate.equals(startDate) || testDate.equals(endDate);

        return within || areDatesSame(testDate, startDate, endDate);
    }

    private boolean areDatesSame(Date testDate, Date startDate, Date endDate) {
        // yyyyMMdd in the default time zone drops the time of day, so two moments compare equal
        // when they fall on the same local day. Days strictly between the ends are already covered
        // by the first test.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

        return formatter.format(testDate).equals(formatter.format(startDate)) || formatter.format(testDate).equals(formatter.format(endDate));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dose_image, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Set an on item long click listener for the list view
        this.getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                                   int i, long l) {
                        if (listener != null) {
                            // doseImages holds the same images the adapter shows, so a position
                            // points to the image in that row.
                            listener.onDoseImageLongClicked(doseImages.get(i));
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Casts getActivity() rather than the given context, and a host without the interface
            // fails here with a ClassCastException naming it.
            listener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detach reach no host.
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (listener != null) {
            final DoseImage doseImage = doseImages.get(position);
            listener.onDoseImageClicked(doseImage);
        }
    }

    /**
     * Implemented by the host activity, and both calls carry the image of the touched row.
     */
    public interface OnFragmentInteractionListener {
        void onDoseImageLongClicked(DoseImage image);
        void onDoseImageClicked(DoseImage image);
    }

}
