/*
 * A Caldroid calendar fragment that can add a button bar, supplied by the caller, below the
 * calendar. newInstance stores two strings as arguments, and onCreate reads them back. setButtons
 * must be called before the view is created. onCreateView then moves that bar from its current
 * parent into the calendar's root layout and makes its dismiss button close the fragment.
 */
package com.dalroto.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalroto.R;
import com.roomorama.caldroid.CaldroidFragment;

public class CalendarDialogFragment extends CaldroidFragment {
    /**
     * Bundle keys used by newInstance to write the two parameters and by onCreate to read them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private LinearLayout buttons;
    private LinearLayout layout;

    public CalendarDialogFragment(){
        super();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CalendarDialogFragment.
     */
    public static CalendarDialogFragment newInstance(String param1, String param2) {
        CalendarDialogFragment fragment = new CalendarDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before onCreateView; otherwise no button bar is added.
     */
    public void setButtons(LinearLayout buttons){
        this.buttons = buttons;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view from Caldroid is cast to LinearLayout; any other root type would throw
        // ClassCastException.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        layout = (LinearLayout) v;
        // Without a button bar, only the calendar is returned.
        if (buttons == null) return v;
        ((ViewGroup) buttons.getParent()).removeView(buttons);
        // The bar must already have a parent: it is detached first because a view can have only
        // one parent, and addView would throw otherwise.
        buttons.setVisibility(View.VISIBLE);
        // The bar must contain a view with id dismiss; tapping it dismisses this dialog fragment.
        buttons.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(buttons);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is cleared on detach.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
