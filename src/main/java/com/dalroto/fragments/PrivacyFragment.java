/*
 * Shows a privacy text from a string resource in a scroll view and, when the arguments ask for it,
 * accept and cancel buttons that call the PrivacyListener. In that mode an alert asks the user to
 * scroll down, and Accept starts disabled and half transparent until the last child's bottom is
 * reached or the content cannot scroll at all. Without arguments, or with the flag off, the button
 * row is hidden.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalroto.MHLScrollView;
import com.dalroto.R;
import com.dalroto.interfaces.MHLScrollViewListener;

/**
 * Privacy Fragment
 */
public class PrivacyFragment extends Fragment {
    PrivacyListener listener;
    /**
     * Argument key; true shows the button row and locks Accept until the text is read to the end.
     */
    public static String DISPLAY_ACCEPTANCE_BUTTONS = "DisplayAcceptanceButtons";
    /**
     * Argument key for the string resource id of the text to show.
     */
    public static String PRIVACY_TEXT_EXTRA = "PRIVACY_TEXT_EXTRA";
    /**
     * Argument key for the text size in sp; 14 is used when it is absent.
     */
    public static String PRIVACY_TEXT_SIZE_EXTRA = "PRIVACY_TEXT_SIZE_EXTRA";
    MHLScrollView scrollView;
    Button accept;
    int privacy_text_res;
    /**
     * Replaced by the argument value (default 14) whenever arguments exist; without arguments 18
     * is kept but never applied to the text.
     */
    float text_size = 18.0f;

    public void setListener(PrivacyListener listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy,container,false);
        final LinearLayout acceptanceLayout = (LinearLayout)view.findViewById(R.id.privacy_acceptance_buttons);

        boolean buttons;
        final TextView privacy_text = (TextView)view.findViewById(R.id.textView2);

        Bundle b = getArguments();
        // Without arguments the text view keeps its layout text and size.
        if(b != null) {
            privacy_text_res = b.getInt(PRIVACY_TEXT_EXTRA);
            text_size = b.getFloat(PRIVACY_TEXT_SIZE_EXTRA, 14);
            privacy_text.setText(privacy_text_res);
            privacy_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,text_size);
        }

        scrollView = (MHLScrollView)view.findViewById(R.id.privacy_scroll_view);
        // Buttons show only when arguments exist and the flag is true.
        buttons = b != null && b.getBoolean(DISPLAY_ACCEPTANCE_BUTTONS);
        if(buttons) {
            //alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.scroll_down_alert));
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

            Button cancelAction = (Button)view.findViewById(R.id.privacy_cancel);
            cancelAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( listener != null){
                        listener.onCancel();
                    }
                }
            });
            accept = (Button)view.findViewById(R.id.privacy_accept);
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( listener != null){
                        listener.onAccept();
                    }
                }
            });
            accept.setEnabled(false);
            accept.setAlpha(0.5f);
            acceptanceLayout.setVisibility(View.VISIBLE);
            scrollView.setScrollViewListener(
                    new MHLScrollViewListener() {
                        @Override
                        public void onScroll(MHLScrollView scrollView,
                                             int x, int y, int oldx, int oldy) {
                            // We take the last child in the scrollview
                            View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);
                            // diff is how far the last child's bottom lies below the visible
                            // bottom edge; 0 means the view is scrolled fully down.
                            int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                            // Only an exact 0 unlocks; once enabled, Accept stays enabled even if
                            // the user scrolls back up.
                            if (diff == 0) {
                                accept.setEnabled(true);
                                accept.setAlpha(1.0f);
                            }
                        }
                    }
            );
            // handle if the view content has less than a scroll, then show button initially
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs on every layout pass, so content shorter than the view unlocks
                            // Accept at once; the listener is never removed.
                            if(!scrollView.canScroll()){
                                accept.setEnabled(true);
                                accept.setAlpha(1.0f);
                            }

                        }
                    });
        }
        else{
            acceptanceLayout.setVisibility(View.GONE);
        }
        return view;
    }

    public interface PrivacyListener{
        void onAccept();
        void onCancel();
    }
}
