/*
 * Hosts the main screen, where a toolbar spinner picks one of seven sections, each a fragment held
 * in a RootMenuItem, and the chosen fragment replaces whatever is in fragment_container. On each
 * resume it registers a local receiver that refreshes the options menu, opens any cached incoming
 * URI, warns when offline and shows the privacy screen if needed; onPause unregisters the
 * receiver. The static privacyActivityActive flag is set when PrivacyActivity is launched and
 * cleared when its result arrives, so the screen is not stacked twice. In the recents, bookmarks
 * and lock box sections, user interaction restarts the LockScreenTask dynamic timer unless a
 * fragment has called onNav, while the HIPAA, settings and privacy sections stop it.
 */
package com.dalroto.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalroto.AlarmReceiverService;
import com.dalroto.BrandRecentSuggestionsProvider;
import com.dalroto.LockScreenTask;
import com.dalroto.MHLApplication;
import com.dalroto.Network;
import com.dalroto.PrivacyScreen;
import com.dalroto.R;
import com.dalroto.UrlSchema;
import com.dalroto.dialogs.NoConnectionDialog;
import com.dalroto.fragments.BookmarksFragment;
import com.dalroto.fragments.HIPAAFragment;
import com.dalroto.fragments.HomeFragment;
import com.dalroto.fragments.LockBoxFragment;
import com.dalroto.fragments.PrivacyFragment;
import com.dalroto.fragments.RecentsFragment;
import com.dalroto.fragments.SettingsFragment;
import com.dalroto.model.Bookmark;
import com.dalroto.model.Recent;
import com.urbanairship.google.PlayServicesUtils;

public class MainActivity extends  AppCompatActivity implements RecentsFragment.onNavOffMain {

	/**
	 * EXIT set to true makes onCreate finish right after inflating the layout, before any section
	 * or spinner listener is built.
	 */
	public static String EXIT = "Exit";
	public static String EXTRA_SHOW_RECENTS = "EXTRA_SHOW_RECENTS";
	public static String EXTRA_SHOW_TERMS_AND_CONDITIONS = "EXTRA_SHOW_TERMS_AND_CONDITIONS";
	public static String FIRST_PREFERENCES_KEY = "FIRST_PREFERENCES_KEY";
	/**
	 * Spinner positions that match the order of createRootMenuItems; the toolbar's recents and
	 * bookmarks icons jump to these.
	 */
	public static final int  RECENTS_TAB_INDEX = 1;
	public static final int  BOOKMARKS_TAB_INDEX = 2;

	/**
	 * Set by onNav from a section fragment and cleared on every onResume; while it is true, user
	 * interaction does not reset the lock timer.
	 */
	private boolean navoff = false;
	public static boolean privacyActivityActive;

	/**
	 * Picks out PrivacyActivity's result in onActivityResult, whatever its resultCode.
	 */
	private static final int REQ_PRIVACY_RESULT = 3859;
	private boolean fromLockScreen;

	Spinner spinner_nav;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        spinner_nav=(Spinner) findViewById(R.id.spinner_nav);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		if (getIntent().getBooleanExtra(EXIT, false)) {
			finish();
			return;
		}

		Intent intent = getIntent();

		// The URI is only cached here; onResume, which runs after onCreate, reads it, clears it
		// and launches it.
		Uri uri = intent.getData();
		if (uri != null)
			MHLApplication.setCachedUri(uri);

		// Must run before the spinner gets its listener, because onNavigationItemSelected indexes
		// rootMenuItems.
		rootMenuItems = createRootMenuItems();
		mCurrentlyShownItem = rootMenuItems[0];

		final ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(this, R.array.nav_list, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner_nav.setAdapter(adapter);

		spinner_nav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onNavigationItemSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		transitionToFragment(fragmentAtIndex(0));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// As in onCreate, a link is cached for onResume, which runs after this, to launch.
		if (intent.getData() != null)
			MHLApplication.setCachedUri(intent.getData());
		if(intent.getBooleanExtra(MainActivity.EXTRA_SHOW_TERMS_AND_CONDITIONS, false)) {
			showPrivacyActivity();
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		if(PlayServicesUtils.isGooglePlayStoreAvailable(this)) {
			PlayServicesUtils.handleAnyPlayServicesError(this);
		}
		
		LockScreenTask.isDebug = getResources().getBoolean(R.bool.DEBUG);
	}

	/**
	 * Built once per onCreate, so each section keeps one fragment instance that is reused every
	 * time it is selected. Spinner position i maps to element i, so this order must follow the
	 * labels in R.array.nav_list.
	 */
	private RootMenuItem[] createRootMenuItems() {

		PrivacyFragment privacyFragment = new PrivacyFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(PrivacyFragment.PRIVACY_TEXT_EXTRA, R.string.privacy_policy);
		privacyFragment.setArguments(bundle);

		// Recents and bookmarks share one lock type and lock box has its own; null marks a section
		// that isLocked reports as unlocked.
		return new RootMenuItem[] {
				new RootMenuItem(new HomeFragment(), R.string.home, null),
				new RootMenuItem(new RecentsFragment(), R.string.recents, "LOCK_TYPE_RECENTS_BOOKMARKS"),
				new RootMenuItem(new BookmarksFragment(), R.string.bookmarks, "LOCK_TYPE_RECENTS_BOOKMARKS"),
				new RootMenuItem(new LockBoxFragment(), R.string.lock_box, "LOCK_TYPE_LOCKBOX"),
				new RootMenuItem(new HIPAAFragment(), R.string.hipaa_compliant, null),
				new RootMenuItem(privacyFragment, R.string.privacy_security, null),
				new RootMenuItem(new SettingsFragment(), R.string.settings, null)
		};
	}

	@Override
	protected void onResume() {
		supportInvalidateOptionsMenu();
		navoff = false;

		BrandRecentSuggestionsProvider.contentid = 0;//reset content id
		// Paired with the unregister in onPause, so menu refreshes only happen while this screen
		// is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(AlarmReceiverService.TIME_RELEASED_CONTENT_UPDATED));
		
		// Read and clear, so a URI is handled once: a URI cached in onCreate launches on the first
		// resume and not on later ones. A URI that UrlSchema rejects shows a toast instead.
		if (MHLApplication.getCachedUri() != null) {
			Uri uri = MHLApplication.getCachedUri();
			MHLApplication.setCachedUri(null);
			if(!UrlSchema.checkMHLSchemaAndLaunchActivityIfApplicable(this, uri)) {
				Toast.makeText(this, R.string.qr_code_invalid, Toast.LENGTH_SHORT).show();
			}
		}
		
		if(!Network.isAvailable(this)) {
			new NoConnectionDialog(this).show();
		}
		
		// Runs on every resume; the static flag stops a second launch while PrivacyActivity is
		// still open.
		showPrivacyActivity();

		super.onResume();
	}


	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**
	 * Invalidating the menu reruns onCreateOptionsMenu, which re-reads whether recents and
	 * bookmarks have updates.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			supportInvalidateOptionsMenu();
		}
	};

	@Override
	public void onNav() {
		navoff = true;
	}

	public void onUserInteraction(){
		super.onUserInteraction();

		// Only these three sections restart the timer; in any other section, interaction leaves it
		// alone.
		if(mCurrentlyShownItem.getFragment() instanceof RecentsFragment ||
				mCurrentlyShownItem.getFragment() instanceof BookmarksFragment ||
				mCurrentlyShownItem.getFragment() instanceof LockBoxFragment){

			if(!navoff){
				LockScreenTask.reset_start_Dynamic_Timer();
			}
		}
	}

	private void showPrivacyActivity() {
		if(!privacyActivityActive && PrivacyScreen.shouldShowPrivacyActivity(this)) {
			Intent privacyIntent = new Intent(MainActivity.this, PrivacyActivity.class);
			privacyIntent.putExtra(PrivacyFragment.DISPLAY_ACCEPTANCE_BUTTONS, true);
			startActivityForResult(privacyIntent, REQ_PRIVACY_RESULT);
			// Set right after launching and cleared only in onActivityResult for
			// REQ_PRIVACY_RESULT.
			privacyActivityActive = true;
		}  
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		MenuItem recentsMenuItem = menu.findItem(R.id.menu_recents);
		MenuItem bookmarksMenuItem = menu.findItem(R.id.menu_bookmarks);
		// Each icon is shown only while its model reports updates.
		recentsMenuItem.setVisible(Recent.hasUpdates());
		bookmarksMenuItem.setVisible(Bookmark.hasUpdates());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_recents:
				// Changing the selection fires the spinner listener, so toolbar taps reach
				// onNavigationItemSelected through the same path as the spinner.
				spinner_nav.setSelection(RECENTS_TAB_INDEX);
				return true;
			case R.id.menu_bookmarks:
				spinner_nav.setSelection(BOOKMARKS_TAB_INDEX);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode==REQ_PRIVACY_RESULT){
            // Cleared whether the user accepted or cancelled, so the next resume can show the
            // screen again if PrivacyScreen still asks for it.
            privacyActivityActive=false;
        } else if(resultCode == Activity.RESULT_OK) {
			// results from the password entry / password setup screens
			if(requestCode == ViewBrandActivity.authRequestCode || requestCode == 7483) {
				fromLockScreen = true;

			} else {
				String contents = intent.getStringExtra("SCAN_RESULT");
				if (contents != null) {
					// Handle successful scan: map web links to the app schema
					if (contents.contains("http://app.healthreader.example/")) {
						contents = contents.replace("http://app.healthreader.example/", "mhl://");
					}
					if (contents.contains("https://app.healthreader.example/")) {
						contents = contents.replace("https://app.healthreader.example/", "mhl://");
					}
					if(!UrlSchema.checkMHLSchemaAndLaunchActivityIfApplicable(this, Uri.parse(contents))) {
						Toast.makeText(this, R.string.qr_code_invalid, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	protected RootMenuItem mCurrentlyShownItem;

	/**
	 * Pairs a section's fragment with its title, resolved from resources when it is built, and its
	 * lock type; it relies on the activity's resources, so it is created in onCreate.
	 */
	class RootMenuItem {
		Fragment fragment = null;
		String title = "";
		String lockType = null;

		public RootMenuItem(Fragment fragment, int titleResourceId, String lockType) {
			this.fragment = fragment;
			this.title = getResources().getString(titleResourceId);
			this.lockType = lockType;
		}

		public boolean isLocked() {
			// Only the two known lock type strings count; any other non-null string is treated as
			// unlocked.
			return lockType != null && (lockType.equals("LOCK_TYPE_RECENTS_BOOKMARKS") || lockType.equals("LOCK_TYPE_LOCKBOX"));
		}

		public String getLockType() {
			return lockType;
		}

		public Fragment getFragment() {
			return fragment;
		}

		public String getTitle() {
			return title;
		}
	}

	RootMenuItem[] rootMenuItems = null;


	protected Fragment fragmentAtIndex(int index) {
		// An index past the end gives null rather than an exception.
		if (index >= rootMenuItems.length)
			return null;
		RootMenuItem item = rootMenuItems[index];

		return item.getFragment();
	}

	public boolean onNavigationItemSelected(int itemPosition) {

		Fragment desiredFragment = fragmentAtIndex(itemPosition);

		// Recorded before the transition so onUserInteraction checks the newly chosen section.
		mCurrentlyShownItem = rootMenuItems[itemPosition];
		// Locked sections get this activity as their listener, which lets them call onNav; home
		// matches no branch and leaves the timer as it was.
		if(desiredFragment instanceof RecentsFragment){
			((RecentsFragment)desiredFragment).setListener(this);
		}else if(desiredFragment instanceof BookmarksFragment){
			((BookmarksFragment)desiredFragment).setListener(this);
		}else if(desiredFragment instanceof LockBoxFragment){
			((LockBoxFragment)desiredFragment).setListener(this);
		} else if(desiredFragment instanceof HIPAAFragment || desiredFragment instanceof SettingsFragment || desiredFragment instanceof PrivacyFragment) {
			// Sections without a lock stop the timer so it cannot expire while they are shown.
			LockScreenTask.stop_Dynamic_Timer();
		}
		transitionToFragment(desiredFragment);

		return true;
	}

	protected void transitionToFragment(Fragment newFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Replace removes the fragment currently in the container before adding the new one.
		ft.replace(R.id.fragment_container, newFragment);
		// commitAllowingStateLoss avoids failing when called after onSaveInstanceState
		ft.commitAllowingStateLoss();
	}
}
