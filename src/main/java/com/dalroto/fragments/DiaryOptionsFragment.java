/*
 * Shows a list of diary options, each an icon and a caption, and reports the option the user taps
 * to the host. The host must implement DiaryOptionsFragmentInterface, which is checked at attach
 * time. The arguments give the options to show and whether the notification-settings row starts
 * highlighted. onViewCreated turns each DiaryOptions into an ImageAccessoryData row for
 * ImageAccessoryAdapter. The adapter calls back onItemSelection with the tapped position, which is
 * matched against each constant's value before the constant is passed on.
 * updateNotificationHightlight later toggles the highlight on the row at position 3.
 */
package com.dalroto.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalroto.R;
import com.dalroto.adapters.ImageAccessoryAdapter;
import com.dalroto.model.ImageAccessoryData;

import java.util.ArrayList;
import java.util.List;

public class DiaryOptionsFragment extends Fragment implements ImageAccessoryAdapter.ImageAccessoryAdapterInterface {

    @BindView(R.id.diary_options)
    RecyclerView diaryOptions;

    private ImageAccessoryAdapter adapter;

    public static final String EXTRA_OPTIONS = "EXTRA_OPTIONS";
    public static final String EXTRA_HIGHLIGHT_NOTIFICATIONS = "EXTRA_HIGHLIGHT_NOTIFICATIONS";
    private DiaryOptionsFragmentInterface diaryOptionsInterface;

    public static String TAG = DiaryOptionsFragment.class.getSimpleName();

    /**
     * Each constant's value is the row position that onItemSelection and
     * updateNotificationHightlight treat as belonging to it.
     */
    public static enum DiaryOptions {
        PHOTO_GALLERY(0), CHART(1), NOTES(2), NOTIFICATION_SETTINGS(3);

        int value;
        DiaryOptions(int value) {
            this.value = value;
        }

        String getDescription(Context context) {
            switch (this) {
                case PHOTO_GALLERY:
                    return context.getString(R.string.photo_gallery);
                case NOTES:
                    return context.getString(R.string.notes);
                case CHART:
                    return context.getString(R.string.chart);
                case NOTIFICATION_SETTINGS:
                    return context.getString(R.string.notification_settings);
            }
            // Reached only if a constant has no case above, and the caption is then empty.
            return "";
        }

        int getImageDrawable() {
            switch (this) {
                case PHOTO_GALLERY:
                    return R.drawable.photo_gallery;
                case NOTES:
                    return R.drawable.notepad;
                case CHART:
                    return R.drawable.diary_line_chart;
                case NOTIFICATION_SETTINGS:
                    return R.drawable.diary_gear;
            }
            // Reached only if a constant has no case above, and -1 is then handed to the adapter
            // as the drawable id.
            return -1;
        }

    }

    /**
     * Implemented by the host, and receives the constant matched to the tapped row.
     */
    public interface DiaryOptionsFragmentInterface {
        void optionsSelected(DiaryOptions options);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails here, at attach time, with a
        // ClassCastException naming it, rather than on the first tap.
        try {
            diaryOptionsInterface = (DiaryOptionsFragmentInterface) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement DiaryOptionsFragmentInterface");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            diaryOptionsInterface = (DiaryOptionsFragmentInterface) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement DiaryOptionsFragmentInterface");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_diary_options, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The highlight flag defaults to false when the argument is absent.
        boolean highlightNotifications = getArguments().getBoolean(EXTRA_HIGHLIGHT_NOTIFICATIONS, false);

        diaryOptions.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        diaryOptions.setLayoutManager(layoutManager);

        List<ImageAccessoryData> imageAccessories = new ArrayList<>();
        // EXTRA_OPTIONS must hold a serialized ArrayList of DiaryOptions, and rows appear in that
        // list's order.
        List<DiaryOptions> items = (ArrayList<DiaryOptions>) getArguments().getSerializable(EXTRA_OPTIONS);

        for (DiaryOptions item : items) {
            // Only the NOTIFICATION_SETTINGS row takes the highlight flag, and every other row is
            // built with false.
            imageAccessories.add(new ImageAccessoryData(item.getDescription(getActivity()), item.getImageDrawable(), true, (item == DiaryOptions.NOTIFICATION_SETTINGS ? highlightNotifications : false)));
        }

        adapter = new ImageAccessoryAdapter((ArrayList<ImageAccessoryData>) imageAccessories, this);
        diaryOptions.setAdapter(adapter);
    }

    @Override
    public void onItemSelection(int position) {
        // Null until onAttach sets it, and a tap before then is ignored.
        if (diaryOptionsInterface == null) return;

        // Linear search by value: a tap at position 2 reaches NOTES and stops there, while a
        // position that no constant has, such as 7, sends nothing.
        for (DiaryOptions value : DiaryOptions.values()) {

            if (value.value == position) {
                diaryOptionsInterface.optionsSelected(value);
                return;
            }
        }
    }

    public void updateNotificationHightlight(boolean highlight) {
        // Needs onViewCreated to have built the adapter first, and passes NOTIFICATION_SETTINGS's
        // value, 3, as the row to update.
        adapter.updateHighlight(highlight, DiaryOptions.NOTIFICATION_SETTINGS.value);
    }
}
