/*
 * Shows the user's stored lock box items in an expandable list, gated by the app's lock screen. On
 * each resume, a first-visit flag and the lock screen settings decide whether to show the lock
 * screen, offer to set one up, or load the list. Loading runs in a static AsyncTask that builds
 * the adapter off the main thread, deleting a previously selected item first if a static flag asks
 * for it. The result comes back through OnLoadLockBoxListener, which binds the adapter, expands
 * every group and switches between the intro image and the list. Taps open an item's intent, or
 * warn about and remove an updated image; long taps offer deletion and then reload.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.activities.AddLockBoxItemActivity;
import com.dalroto.activities.LockScreenActivity;
import com.dalroto.activities.MainActivity;
import com.dalroto.activities.PhotoDiaryActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewHealthImageActivity;
import com.dalroto.adapters.LockBoxExpandableListAdapter;
import com.dalroto.adapters.LockBoxExpandableListAdapter.LockboxItem;
import com.dalroto.dialogs.SetLockScreenDialog;
import com.dalroto.model.HealthCameraImage;
import com.dalroto.model.HealthImage;
import com.dalroto.model.HealthNote;

import java.lang.ref.WeakReference;
import java.util.List;

public class LockBoxFragment extends Fragment implements ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener {

    LockBoxExpandableListAdapter listAdapter;
    ExpandableListView list;
    TextView version;
    ImageView lockBoxIntro;
    ProgressBar pb;
    String lockpass;
    /**
     * These statics are shared with LoadLockBoxTask. A child tap records its group and child
     * position here, and when deleteSelectedFlag is true the next load deletes that child before
     * it rebuilds the adapter, then resets the flag and both indices.
     */
    public static int selectedIndex = -1;
    public static int selectedGroupIndex = -1;
    public static boolean deleteSelectedFlag = false;
    /**
     * Stored in MainActivity's preferences file. Despite the name, true means the lock box has
     * already been visited once.
     */
    private static String LOCKBOX_FIRST_TIME_KEY = "LOCKBOX_FIRST_TIME_KEY";

    /**
     * Told just before an item's intent is handled, so the host can react to leaving this screen.
     */
    private RecentsFragment.onNavOffMain listener;
    public void setListener(RecentsFragment.onNavOffMain listen){
        this.listener = listen;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lock_box, container, false);
        list = (ExpandableListView) view.findViewById(R.id.expandable_list_view);

        version = (TextView) view.findViewById(R.id.version_number);
        pb = (ProgressBar) view.findViewById(R.id.progressBar8);

        version.setTextColor(Color.parseColor("#5C5C5C"));
        // If the package info lookup fails, the exception is ignored and the version label keeps
        // the layout's text.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String appName = pInfo.versionName;
            version.setText("Version " + appName);
        } catch (Exception e) {
        }

        // Returning true consumes every group click, so groups stay expanded after the load
        // expands them.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2, long arg3) {
                return true;
            }
        });
        lockBoxIntro = (ImageView) view.findViewById(R.id.lock_box_intro);


        // With no arguments the pass is the empty string rather than null, so it can always be put
        // into item intents.
        if(getArguments()!= null){
            lockpass = getArguments().getString(LockScreenActivity.LOCK_SCREEN_PASS);
        } else {
            lockpass = "";

        }
        return view;
    }

    @Override
    public void onStart() {
        // Set before super.onStart(), so the menu is requested each time the fragment starts.
        setHasOptionsMenu(true);

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = getActivity().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();

        // Example: on the first visit the stored flag is false. With the lock box enabled, the
        // lock screen is shown under request code 15536. Otherwise the setup dialog appears unless
        // setup was already asked; if it was, the data loads. Either way the flag is then saved as
        // true.
        boolean isFirstTimeLockBox = preferences.getBoolean( LOCKBOX_FIRST_TIME_KEY, false);

        if(!isFirstTimeLockBox){
            if(LockScreen.isLockboxEnabled(getActivity())){
                LockScreen.showLockScreen(getActivity(), ViewBrandActivity.authRequestCode);
            } else {
                // show the setlockscreendialog
                Boolean hasAskSetup = preferences.getBoolean("LOCK_SCREEN_ASK_SETUP_KEY", false);
                if( !hasAskSetup ){
                    SetLockScreenDialog d = new SetLockScreenDialog(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS", getActivity());

                    d.setOnDismissListener( new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // doesn't have password

                            _loadData();
                        }
                    });

                    d.show();
                } else {
                    _loadData();
                }
            }
            editor.putBoolean(LOCKBOX_FIRST_TIME_KEY, true);
            editor.apply();
        }else {
            // On later visits the lock screen takes priority. Data loads without a dialog once the
            // lock box is enabled or setup has been asked at least once.
            if(LockScreen.shouldShow(getActivity(), "LOCK_TYPE_LOCKBOX")){
                LockScreen.showLockScreen(getActivity(), ViewBrandActivity.authRequestCode);
            } else { // hasn't had a lock screen

                if( (LockScreen.isLockboxEnabled(getActivity())) || (preferences.getBoolean("LOCK_SCREEN_ASK_SETUP_KEY", false)) ){
                    _loadData();
                } else {
                    // doesn't have lock screen turned on
                    SetLockScreenDialog d = new SetLockScreenDialog(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS", getActivity());
                    d.setOnDismissListener( new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            _loadData();
                        }
                    });


                    d.show();
                }
            }
        }
        // The timer restarts on every resume, whichever branch ran.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    /**
     * Each call starts a new task. Deletions and the image update call it again to refresh the
     * list. The callback runs only while the activity is still reachable.
     */
    private void _loadData() {
        LoadLockBoxTask task = new LoadLockBoxTask( new WeakReference<Context>(getActivity()), new OnLoadLockBoxListener() {
            @Override
            public void OnLoad(LockBoxExpandableListAdapter listAdapter) {
                LockBoxFragment.this.listAdapter = listAdapter;
                list.setAdapter(LockBoxFragment.this.listAdapter);
                list.setOnChildClickListener(LockBoxFragment.this); 		// this handles how a child is clicked
                list.setOnItemLongClickListener(LockBoxFragment.this); 	// this handles when a child is long clicked

                pb.setVisibility(View.INVISIBLE);

                int groupCount = LockBoxFragment.this.listAdapter.getGroupCount();
                // The loop counts from one but expands index i - 1, so a groupCount of 3 expands
                // groups 0, 1 and 2. This must happen after setAdapter.
                for (int i = 1; i <= groupCount; i++) {
                    list.expandGroup(i - 1);
                }

                showList();
            }
        });
        task.execute();
    }

    /**
     * The intro image replaces the list only when no group has any child, for example three empty
     * groups give a total of zero.
     */
    private void showList() {
        if(listAdapter == null){
            return;
        }
        if(listAdapter.getTotalChildCount() == 0){
            lockBoxIntro.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            lockBoxIntro.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.lockbox, menu);

        // The add-photo entry is hidden on devices without a camera feature.
        menu.findItem(R.id.menu_add_health_photo).setVisible(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_add_health_note:
                _addHealthNote();
                break;
            case R.id.menu_add_health_photo:
                _addHealthPhoto();
                break;
            default:
                break;
        }
        // Both handled items still fall through to the superclass call, so its return value is
        // what is reported.
        return super.onOptionsItemSelected(item);
    }

    protected void _addHealthPhoto() {
        HealthCameraImage healthCameraImage = new HealthCameraImage();
        Intent addIntent = new Intent(getActivity(), AddLockBoxItemActivity.class);
        addIntent.putExtra(AddLockBoxItemActivity.EXTRA_MODEL, healthCameraImage);
        startActivity(addIntent);
    }

    protected void _addHealthNote() {
        HealthNote healthNote = new HealthNote();
        Intent addIntent = new Intent(getActivity(), AddLockBoxItemActivity.class);
        addIntent.putExtra(AddLockBoxItemActivity.EXTRA_MODEL, healthNote);
        startActivity(addIntent);
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Get the adapter
        // Build up the intent
        // launch the intent

        LockboxItem item = (LockboxItem) listAdapter.getChild(groupPosition, childPosition);
        Intent itemIntent = item.getIntent();

        if( listener != null ){
            listener.onNav();
        }

        // The lock pass is added only to intents marked as coming from the lock box.
        if(itemIntent.getBooleanExtra(PhotoDiaryActivity.EXTRA_FROM_LOCK_BOX, false)){
            itemIntent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
        }
        // Images flagged for the alert are not opened. A missing id extra reads as 0, so no stored
        // image matches it and OK changes nothing.
        if (itemIntent.getBooleanExtra(ViewHealthImageActivity.EXTRA_HEALTH_IMAGE_SHOW_IMAGE_ALERT, false))
        {
            final long imageId = itemIntent.getLongExtra(ViewHealthImageActivity.EXTRA_HEALTH_IMAGE_ID, 0);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle("This Offer Has Been Updated");
            alertDialog.setMessage("Please access the new savings card available in this app");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean match = false;

                    HealthImage query1;
                    String[] arr = new String[]{"-HealthImage.created"};
                    // All images are fetched newest first by created time. The loop stops at the
                    // first one whose id equals imageId, deletes it and reloads the list.
                    List<HealthImage> h = HealthImage.findAll(HealthImage.class, arr);

                    for (int i = 0; i < h.size();i++)
                    {
                        query1 = h.get(i);

                        if(query1.id == imageId)
                            match = true;
                        else
                            match = false;

                        if(match == true)
                        {
                            query1.delete();
                            _loadData();
                            break;
                        }

                    }
                }
            });
            AlertDialog alert1 = alertDialog.create();
            alert1.show();
        }
        else {

            // The position is saved for a possible deleteSelectedFlag deletion on the next load.
            selectedIndex = childPosition;
            selectedGroupIndex = groupPosition;


            startActivity(itemIntent);

        }
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final long listId = id;
        // The id is a packed list position. Only child rows get the delete dialog, but true is
        // returned for groups as well, so their long press is consumed too.
        if (ExpandableListView.getPackedPositionType(listId) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.delete_lock_box_item)
            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The position is unpacked when OK is pressed, from the id captured at the
                    // long press. It therefore indexes the adapter in use at that moment.
                    int groupPosition = ExpandableListView.getPackedPositionGroup(listId);
                    int childPosition = ExpandableListView.getPackedPositionChild(listId);

                    LockboxItem item = (LockboxItem) LockBoxFragment.this.listAdapter.getChild(groupPosition, childPosition);
                    item.delete(getActivity());
                    _loadData();
                }
            })

                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            AlertDialog d = builder.create();
            d.show();

        }
        return true;
    }

    /**
     * Called on the main thread from onPostExecute with the adapter that was just built.
     */
    public interface OnLoadLockBoxListener {
        void OnLoad(LockBoxExpandableListAdapter listAdapter);
    }

    /**
     * Static and holding only a weak reference to the context, so a running load does not keep the
     * activity reachable.
     */
    private static class LoadLockBoxTask extends AsyncTask<Void, Void, LockBoxExpandableListAdapter> {
        WeakReference<Context> context;
        OnLoadLockBoxListener listener;
        LockBoxExpandableListAdapter adapter;

        public LoadLockBoxTask(WeakReference<Context> context, OnLoadLockBoxListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected LockBoxExpandableListAdapter doInBackground(Void... arg0) {
            adapter = new LockBoxExpandableListAdapter(context.get());
            // When the flag is set, the selected child is deleted from a first adapter, and the
            // adapter is then built again so that the returned one no longer includes the deleted
            // item.
            if (LockBoxFragment.deleteSelectedFlag) {
                LockboxItem item = (LockboxItem) adapter.getChild(selectedGroupIndex, selectedIndex);
                item.delete(context.get());
                deleteSelectedFlag = false;
                selectedIndex = 0;
                selectedGroupIndex = 0;
            }

            adapter = new LockBoxExpandableListAdapter(context.get());


            return adapter;
        }

        @Override
        protected void onPostExecute(LockBoxExpandableListAdapter result) {
            super.onPostExecute(result);
            // If the context has been collected by the time the load finishes, the result is
            // dropped without calling the listener.
            if (listener != null && context.get() != null) {
                listener.OnLoad(adapter);
            }
        }
    }
}
