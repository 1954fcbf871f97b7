package com.dalroto.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalroto.R;

/**
 * The introduction shown while a toe photo diary has not been enabled yet: a short text and an
 * Enable button that hands over to the listener, which sets up the password and the diary.
 */
public class PhotoDiaryEnableFragment extends Fragment {

    /**
     * Told when the user taps Enable.
     */
    public interface PhotoDiaryEnableListener {
        void onEnable();
    }

    PhotoDiaryEnableListener listener;

    public void setListener(PhotoDiaryEnableListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_diary_enable, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button enableButton = (Button) view.findViewById(R.id.photo_diary_enable_btn);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set are ignored.
                if (listener != null) {
                    listener.onEnable();
                }
            }
        });
    }
}
