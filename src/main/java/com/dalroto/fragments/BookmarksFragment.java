/*
 * Shows stored bookmarks in a drag-and-drop list and opens a brand view when an item is tapped.
 * The list is reloaded in onStart, and again whenever a time-released-content broadcast arrives
 * while the fragment is resumed. Dragging reorders the in-memory list, saves the new sequence and
 * rebuilds the adapter. In onResume, preference flags and LockScreen state decide whether to show
 * the lock screen, a setup prompt, or the list itself.
 */
package com.dalroto.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.dalroto.AlarmReceiverService;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.RequestType;
import com.dalroto.activities.MainActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.adapters.BrandAdapter;
import com.dalroto.dialogs.SetLockScreenDialog;
import com.dalroto.model.Bookmark;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookmarksFragment extends Fragment {

    /**
     * Flag in FIRST_PREFERENCES_KEY that records the first onResume has run; once set, later
     * resumes take the second branch.
     */
    private static String BOOKMARKS_FIRST_TIME_KEY = "BOOKMARKS_FIRST_TIME_KEY";


    private RecentsFragment.onNavOffMain listener;

    DragNDropListView listView;
    /**
     * List positions are used directly as adapter positions, which holds because refreshListView
     * rebuilds the adapter from a copy in the same order after each change.
     */
    List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    ProgressBar progressBar;

    public BookmarksFragment() {
    }

    public void setListener(RecentsFragment.onNavOffMain listener) {
        this.listener = listener;
    }

    public interface onNavOffMain {
        public void onNav();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bookmarks, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.bookmarks_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        listView = (DragNDropListView) view.findViewById(R.id.bookmarks_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tells the listener before leaving, then opens ViewBrandActivity with the brand
                // id and flags marking a launch from bookmarks.
                final Bookmark bookmark = bookmarks.get(position);
                if (listener != null) {
                    listener.onNav();
                }
                Intent myIntent = new Intent(getActivity(), ViewBrandActivity.class);
                myIntent.putExtra("brand_id", bookmark.brand.brandId);
                myIntent.putExtra("extra_launched_from_recents_bookmarks", true);
                myIntent.putExtra("EXTRA_REQUEST_TYPE", RequestType.Bookmark);
                startActivity(myIntent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped bookmark is captured here, so the delete option acts on this item
                // even if the list is reloaded before it is chosen.
                final Bookmark book = bookmarks.get(position);

                // ask if they want to remove from list
                final CharSequence[] items = {getResources().getString(R.string.delete)};


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.options);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        deleteBookmark(book);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;

            }
        });

        if (listView instanceof DragNDropListView) {
            // Drop reorders and saves, remove drops the row only from memory, and drag hides the
            // row while it moves.
            listView.setDropListener(mDropListener);
            listView.setRemoveListener(mRemoveListener);
            listView.setDragListener(mDragListener);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start, so the list reflects storage each time the fragment becomes
        // visible.
        loadBookmarks();
    }

    @Override
    public void onResume() {
        // Registered here and unregistered in onPause, so updates of time-released content reload
        // the list while resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(AlarmReceiverService.TIME_RELEASED_CONTENT_UPDATED));

        super.onResume();

        SharedPreferences sharedpref = getActivity().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
        // First visit: if the lockbox is on, the lock screen is shown; otherwise the setup prompt
        // appears unless "don't ask" was chosen. The list is made visible only after the prompt
        // closes or when the prompt is skipped; the lock branches here do not change its
        // visibility.
        if(!sharedpref.getBoolean(BOOKMARKS_FIRST_TIME_KEY, false)) {
            if(LockScreen.isLockboxEnabled(getActivity())) {
                LockScreen.showLockScreen(getActivity(), ViewBrandActivity.authRequestCode);
            } else {
                boolean dontAskSetLockScreen = sharedpref.getBoolean("LOCK_SCREEN_ASK_SETUP_KEY", false);
                if(!dontAskSetLockScreen) {
                    SetLockScreenDialog setlockscreendialog = new SetLockScreenDialog(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS", getActivity());
                    setlockscreendialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                listView.setVisibility(View.VISIBLE);
                            }
                        }
                    );
                    setlockscreendialog.show();
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            }
            // Written whichever branch ran, so only the first resume can take the first-visit
            // path.
            editor.putBoolean(BOOKMARKS_FIRST_TIME_KEY, true);
            editor.apply();
        } else {
            // Later visits: if LockScreen says a lock is due, it is shown. Otherwise the list
            // appears if the recents/bookmarks lock is enabled or "don't ask" is set; failing
            // both, the prompt appears again. For example, after "remind me" neither flag is set,
            // so the prompt returns on each resume.
            if(LockScreen.shouldShow(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS")) {
                LockScreen.showLockScreen(getActivity(), ViewBrandActivity.authRequestCode);
            } else {
                if(LockScreen.isRecentsAndBookmarksEnabled(getActivity())
                        || sharedpref.getBoolean("LOCK_SCREEN_ASK_SETUP_KEY", false))
                    listView.setVisibility(View.VISIBLE);
                else {
                    SetLockScreenDialog setlockscreendialog = new SetLockScreenDialog(getActivity(), "LOCK_TYPE_RECENTS_BOOKMARKS", getActivity());
                    setlockscreendialog.setOnDismissListener(
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                listView.setVisibility(View.VISIBLE);
                            }
                        }
                    );
                    setlockscreendialog.show();
                }
            }
        }
        // Reset on every resume, including the branches that show the lock screen.
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so broadcasts are only handled while resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Unregistered again on detach; LocalBroadcastManager ignores a receiver that is not
        // registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDetach();
    }

    protected void saveBookmarkSequences() {
        // Stores the current in-memory order of bookmarks, which onDrop calls after each move.
        Bookmark.saveBookmarkSequences(bookmarks);
    }

    protected void loadBookmarks() {
        // Rows come back ordered by the Bookmark.sequence column.
        String[] orderBy = new String[]{"+Bookmark.sequence"};

        // Replaces the field with a new list, so every listener that reads bookmarks sees the
        // reloaded data.
        bookmarks = Bookmark.findAll(Bookmark.class, orderBy);
        // Bookmarks whose brand is no longer stored are left out, as in the recents list.
        Iterator<Bookmark> iterator = bookmarks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getBrand() == null) {
                // Removed through the iterator to avoid a ConcurrentModificationException while
                // looping.
                iterator.remove();
            }
        }

        refreshListView();
    }

    protected void refreshListView() {
        // The adapter gets a copy, so later edits to bookmarks only reach the screen through
        // another call here.
        BrandAdapter adapter = new BrandAdapter(getActivity(), new ArrayList<>(bookmarks), true);
        listView.setAdapter(adapter);
    }


    protected void deleteBookmark(Bookmark b) {
        Resources res = getResources();
        // Indeterminate progress dialog, closed in the removal callback.
        final ProgressDialog downloadProgressBar = ProgressDialog.show(getActivity(), "", res.getText(R.string.remove_app_from_bookmarks), true);

        // The callback closes the progress dialog, reloads from storage, refreshes the options
        // menu and shows a toast.
        Bookmark.removeBookmark(new WeakReference<>(getActivity()), b, new Bookmark.RemoveBookmarkCallback() {

            @Override
            public void onRemove() {
                downloadProgressBar.dismiss();
                loadBookmarks();
                getActivity().invalidateOptionsMenu();
                Toast.makeText(getActivity().getApplicationContext(), R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
            }
        });

    }


    private DropListener mDropListener =
            new DropListener() {
                public void onDrop(int from, int to) {
                    // The item is removed by object, then inserted at the target index. For
                    // example, [A,B,C] with from 0 and to 2 becomes [B,C] and then [B,C,A]. The
                    // order is saved before the view is rebuilt.
                    Bookmark bookmark = bookmarks.get(from);
                    bookmarks.remove(bookmark);
                    bookmarks.add(to, bookmark);

                    saveBookmarkSequences();
                    refreshListView();
                }
            };

    private RemoveListener mRemoveListener =
            new RemoveListener() {
                public void onRemove(int which) {
                    // Only the in-memory list changes here; nothing is saved, so the next
                    // loadBookmarks rebuilds the list from Bookmark.findAll.
                    bookmarks.remove(which);
                    refreshListView();
                }
            };

    private DragListener mDragListener =
            new DragListener() {

                public void onStartDrag(View item) {
                    // The dragged row is hidden while it moves and shown again when the drag
                    // stops.
                    item.setVisibility(View.INVISIBLE);
                }

                public void onStopDrag(View item) {
                    item.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDrag(int x, int y, ListView listView) {
                }
            };

    /**
     * Registered only between onResume and onPause; every broadcast reloads the whole list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reload bookmarks
            loadBookmarks();
        }
    };
}
