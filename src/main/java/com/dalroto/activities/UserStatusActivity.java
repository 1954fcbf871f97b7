/*
 * Picks and shows a status fragment for one brand. onCreate looks up the brand from the intent and
 * sets isAGPAT when the brand keyword contains AGPAT or MALDEV. It then loads UserStatusFragment
 * when isAGPAT is set, and DiaryStatusFragment otherwise. The chosen fragment gets the brand id
 * and the flag as arguments and replaces whatever is in fragment_container. A result with request
 * code 7483 and RESULT_OK loads a fresh fragment the same way.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.fragments.DiaryStatusFragment;
import com.dalroto.fragments.UserStatusFragment;
import com.dalroto.model.Brand;
import com.dalroto.utils.ToolbarUtil;

public class UserStatusActivity extends AppCompatActivity {

	/**
	 * Intent and argument key for the brand id. UpcomingRemindersActivity reads its extra under
	 * this same key.
	 */
	public static String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";

	public static String EXTRA_MESSAGE_WEBFORM = "EXTRA_MESSAGE_WEBFORM";
	public static String EXTRA_WEBFORM_URL = "EXTRA_WEBFORM_URL";
	public static String EXTRA_FORM_NAME_WEBFORM = "EXTRA_FORM_NAME_WEBFORM";
	private ProgressDialog progressDialog;
	public static String EXTRA_FORM_ID = "EXTRA_FORM_ID";
	public static String INITIALIZATION_DATE = "INITIALIZATION_DATE";

	Boolean isAGPAT;

	Brand brand;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_user_status);
		ToolbarUtil.setupToolbar (this);

		brand = Brand.findByBrandId (getIntent ().getLongExtra (EXTRA_BRAND_ID,0));

		// Matching is a case-sensitive substring search, so a keyword such as XAGPATX also sets
		// the flag, while agpat does not.
		isAGPAT = brand.keyword.contains ("AGPAT") || brand.keyword.contains ("MALDEV");

		// loadStatusFragment dismisses this spinner as its first step, before it builds the
		// fragment.
		showSpinner ();
		loadStatusFragment ();
	}

	private void showSpinner () {
		// The dialog is created once and reused by any later call.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog (this);
		}
		progressDialog.setTitle ("Loading");
		progressDialog.setMessage ("Retrieving your Profile Info...");
		progressDialog.show ();
	}

	private void hideSpinner () {
		// Any exception thrown by dismiss is swallowed, so a call made when no dialog exists does
		// not throw.
		try {
			progressDialog.dismiss ();
		} catch (Exception ex) {

		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		int id = item.getItemId ();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish ();
		}

		// Returns false for every item, including home after finish has been called.
		return false;
	}

	private void loadStatusFragment () {
		hideSpinner ();

		Fragment status;
		if (isAGPAT) {
			status = new UserStatusFragment ();
		} else {
			status = new DiaryStatusFragment ();
		}

		Bundle bundle = new Bundle ();
		// The chosen fragment reads the brand id and the AGPAT flag from these arguments.
		bundle.putLong (EXTRA_BRAND_ID, brand.brandId);
		bundle.putBoolean (FormsActivity.EXTRA_AGPAT, isAGPAT);
		status.setArguments (bundle);

		FragmentTransaction transaction = getSupportFragmentManager ().beginTransaction ();
		transaction.replace (R.id.fragment_container, status);
		transaction.commit ();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// A reload replaces the fragment in the container with a fresh one each time.
		if (requestCode == 7483 && resultCode == Activity.RESULT_OK) {

			// Reload the status fragment
			loadStatusFragment ();
		}
	}

	@Override
	public void onUserLeaveHint () {
		super.onUserLeaveHint ();
	}

	@Override
	public void onUserInteraction () {
		super.onUserInteraction ();

		LockScreenTask.reset_start_Dynamic_Timer ();
	}
}
