/*
 * Lists the toe types that have entries in one photo diary, with an entry count for each, and
 * opens the diary filtered to a tapped toe type. onViewCreated binds the views and reads the diary
 * content id from the arguments. fetchEntries then loads the diary, groups its entries by toe_type
 * string, sorts the groups and hands them to the adapter, or shows the empty-state text when there
 * are none. photoDiary is shared state: fetchEntries sets it, and the audit call,
 * onCreateOptionsMenu and pauseResume all read it, so fetchEntries must run before they do.
 */
package com.dalroto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalroto.R;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.PhotoDiaryPatientToesActivity;
import com.dalroto.adapters.PhotoDiaryToeAdapter;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.model.Brand;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryToeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Registers itself with the adapter as the tap listener, so adapter positions map straight onto
 * the sorted toe_types list.
 */
public class PhotoDiaryToeFragment extends Fragment implements PhotoDiaryToeAdapter.PatientToeTapListener {
    @BindView(R.id.toe_types_rv)
    RecyclerView toe_types_rv;

    @BindView(R.id.progressBar2)
    ProgressBar pb;

    @BindView(R.id.no_photo_tv)
    TextView no_photo_tv;

    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Falls back to 0 when the argument is absent.
     */
    long content_id;
    PhotoDiary photoDiary;
    /**
     * Holds the distinct toe_type strings in the order they are first seen among the entries.
     */
    ArrayList<String> toe_type_labels;
    /**
     * Holds one row per label with its entry count, sorted by label once fetchEntries finishes.
     */
    ArrayList<PhotoDiaryToeType> toe_types;
    MenuItem pauseDiary, resumeDiary;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_diary_toes, null, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        content_id = getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        toe_types_rv.setLayoutManager(mLayoutManager);
        setHasOptionsMenu(true);

        // This must come before the audit call, because fetchEntries is what assigns photoDiary,
        // whose brand_id is read next.
        fetchEntries();
        AppFeatureAudit.logDiaryAccess(getContext(), Brand.findByBrandId(photoDiary.brand_id));
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo_diary_toes, menu);
        pauseDiary = menu.findItem(R.id.menu_pause);
        resumeDiary = menu.findItem(R.id.menu_resume);

        // Exactly one of the two items is visible: pause while reminders run, resume while they
        // are paused.
        pauseDiary.setVisible(!photoDiary.reminderPaused);
        resumeDiary.setVisible(photoDiary.reminderPaused);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void fetchEntries() {
        toe_types = new ArrayList<>();
        toe_type_labels = new ArrayList<>();
        photoDiary = PhotoDiary.findByContentId(content_id, getContext());

        // Deduplicates with a linear contains check; for example, entries tagged big, little, big
        // give the labels [big, little].
        for(PhotoDiaryEntry entry : photoDiary.entries) {
            if (!toe_type_labels.contains(entry.toe_type)) {
                toe_type_labels.add(entry.toe_type);
            }
        }

        for(String label : toe_type_labels) {
            PhotoDiaryToeType toe_type = new PhotoDiaryToeType();
            toe_type.setToe_type(label);
            toe_type.setCount(0);
            // Counts every entry whose toe_type equals the label; for the example above, big gets
            // 2 and little gets 1.
            for(PhotoDiaryEntry entry : photoDiary.entries) {
                if(entry.toe_type.equals(label)) {
                    toe_type.setCount(toe_type.getCount() + 1);
                }
            }
            toe_types.add(toe_type);
        }

        if(!toe_types.isEmpty()){
            // Sorts by the natural String order of the labels, which is case-sensitive. Taps are
            // resolved by index into this same list, so the sort has to finish before the adapter
            // is built.
            Collections.sort(toe_types, new Comparator<PhotoDiaryToeType>() {
                public int compare(PhotoDiaryToeType one, PhotoDiaryToeType other) {
                    return one.getToe_type().compareTo(other.getToe_type());
                }
            });
            PhotoDiaryToeAdapter adapter = new PhotoDiaryToeAdapter(toe_types, getActivity());
            adapter.setListener(this);
            toe_types_rv.setAdapter(adapter);
        }
        else {
            // With no entries, the list is hidden and the no-photo text is shown instead.
            toe_types_rv.setVisibility(View.INVISIBLE);
            no_photo_tv.setVisibility(View.VISIBLE);
        }

        // The spinner is hidden in both branches once loading ends.
        pb.setVisibility(View.INVISIBLE);
    }

    /**
     * pos indexes the sorted toe_types list. The lock screen pass and the content id are forwarded
     * from this fragment's own arguments, and the diary type is fixed to TOE.
     */
    @Override public void onToeTap(int pos) {
        Intent intent = new Intent(getActivity(), PhotoDiaryActivity.class);
        intent.putExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA, toe_types.get(pos).getToe_type());
        intent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, getArguments().getString(LockScreenActivity.LOCK_SCREEN_PASS));
        intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0));
        intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_TYPE, PhotoDiaryActivity.DiaryType.TOE);
        intent.putExtra(PhotoDiaryActivity.EXTRA_PDF_TITLE, "Progress Tracker");
        startActivity(intent);
    }

    /**
     * Reloads the diary so the menu reflects a pause state changed elsewhere. pauseDiary and
     * resumeDiary are only assigned in onCreateOptionsMenu, so the menu must already exist.
     */
    public void pauseResume() {
        photoDiary = PhotoDiary.findByContentId(getArguments().getLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID), getContext());
        pauseDiary.setVisible(!photoDiary.reminderPaused);
        resumeDiary.setVisible(photoDiary.reminderPaused);
    }
}
