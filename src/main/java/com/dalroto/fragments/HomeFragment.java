/*
 * Builds the home screen and wires its four buttons to separate actions, with no state shared
 * between them. The scan button checks the camera permission and starts a QR capture activity, or
 * asks for the permission and starts the same capture from the permission callback once it is
 * granted. The enter-code button opens a text dialog whose input is sent to the brand screen as a
 * keyword. The search button records in private preferences that the reminder was shown, then
 * starts the activity's search. The logo opens a fixed site in the web view screen with zoom
 * controls on.
 */
package com.dalroto.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewWebsiteActivity;

import info.vividcode.android.zxing.CaptureActivity;

public class HomeFragment extends Fragment {

    Button searchMHL;
    ImageButton mhlLogo;

    /**
     * The first name is the preferences file, the second the boolean stored in it. Both are
     * public, so other screens can read the same flag under these exact strings.
     */
    public static final String HOME_SHARED_PREFERENCES_KEY = "HOME_SHARED_PREFERENCES_KEY";
    public static final String DID_SHOW_REMINDER_MESSAGE_KEY = "DID_SHOW_REMINDER_MESSAGE_KEY";
    /**
     * Capture results come back to this fragment's onActivityResult under this request code.
     */
    public static final int SCAN_REQUEST_CODE = 3071;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);

        Button scanAppCode = (Button) view.findViewById(R.id.main_scan_app_tag);
        scanAppCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onInitiateScan();
            }
        });

        Button enterAppCode = (Button) view.findViewById(R.id.main_enter_app_code);
        enterAppCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnterAppCode();
            }
        });

        searchMHL = (Button) view.findViewById(R.id.main_search_mhl);
        searchMHL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flag is written before the search starts, so it is set even if the search is
                // then dismissed.
                applyDidShowReminderMessage();

                onSearchMHL();
            }
        });

        mhlLogo = (ImageButton) view.findViewById(R.id.mhl_logo);
        mhlLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent websiteIntent = new Intent(getActivity(), ViewWebsiteActivity.class);
                websiteIntent.putExtra(ViewWebsiteActivity.EXTRA_URL, "http://www.app-vendor.example");
                websiteIntent.putExtra(ViewWebsiteActivity.EXTRA_ZOOM_CONTROLS, true);
                startActivity(websiteIntent);
            }
        });

        return view;
    }
    /**
     * Only ever writes true; nothing here clears it. apply() commits in the background, so a read
     * made right after this call may not yet see the change on disk.
     */
    private void applyDidShowReminderMessage() {
        SharedPreferences homeSharedPreferences = getActivity().getSharedPreferences(HOME_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = homeSharedPreferences.edit();
        editor.putBoolean(DID_SHOW_REMINDER_MESSAGE_KEY, true);
        editor.apply();
    }

    public void onInitiateScan () {


        // Without the permission the scan does not start here: the request code 56 is the one
        // onRequestPermissionsResult checks before it launches the scan itself.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.CAMERA} , 56 ) ;

        }else {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            // These extras match the ones set in onRequestPermissionsResult, so a scan behaves the
            // same on either path.
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {

        // A denial, or an empty result array (which happens when the request is interrupted),
        // starts nothing, and the user must tap scan again.
        if (requestCode == 56 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    }

    public void onEnterAppCode () {
        final EditText input = new EditText(getActivity());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enter_app_code)
                .setView(input)
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is read when the button is pressed, not when the dialog is
                        // built. An empty entry still launches the brand screen, with an empty
                        // keyword.
                        Editable appCode = input.getText();

                        Intent intent = new Intent(getActivity(), ViewBrandActivity.class);
                        intent.putExtra("brand_keyword", appCode.toString());
                        intent.putExtra("EXTRA_REQUEST_TYPE", RequestType.AppCodeEntry);

                        startActivity(intent);
                    }
                }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                }).show();
    }

    public void onSearchMHL () {
        // The result of onSearchRequested is ignored, so a search that the activity declines fails
        // without any message.
        getActivity().onSearchRequested();
    }

}
