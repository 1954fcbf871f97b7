/*
 * Shows a static screen inflated from the hipaa layout, and has no state, arguments or callbacks
 * of its own.
 */
package com.dalroto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalroto.R;

/**
 * Fragment showing HIPAA information.
 *
 */
public class HIPAAFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hipaa, container, false);
    }
}
