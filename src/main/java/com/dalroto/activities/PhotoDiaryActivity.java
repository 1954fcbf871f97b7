/*
 * Shows the photos of one photo diary, picked by the content id in the starting intent, oldest
 * first in a grid. A TOE diary shows the photos of the toe named by TOE_TYPE_EXTRA (all photos
 * when none is named), each labelled with its toe and date; a GENERIC diary shows all its photos
 * with their date and time, and its camera menu item takes new ones through PhotoDiaryTake, which
 * receives the diary information this screen was given. Tapping a photo shows it decrypted, with
 * its caption; a long press offers to delete it. The list is read again on every resume, so photos
 * saved on the camera screen appear on return.
 */
package com.dalroto.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalroto.GetPhotoToDisplayTask;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.PhotoDiaryAdapter;
import com.dalroto.interfaces.OnGetPhotoListener;
import com.dalroto.model.GenericPhotoDiaryInformation;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class PhotoDiaryActivity extends AppCompatActivity implements PhotoDiaryAdapter.PhotoTapListener {

    /**
     * Intent key for the diary's content id, the key PhotoDiary.findByContentId is looked up by.
     */
    public static final String EXTRA_DIARY_CONTENT_ID = "EXTRA_DIARY_CONTENT_ID";
    /**
     * Intent key for a DiaryType, sent as a Serializable.
     */
    public static final String EXTRA_DIARY_TYPE = "EXTRA_DIARY_TYPE";
    public static final String EXTRA_FROM_LOCK_BOX = "EXTRA_FROM_LOCK_BOX";
    /**
     * The title the photos are shown under, e.g. "Photo Diary" or "Progress Tracker".
     */
    public static final String EXTRA_PDF_TITLE = "EXTRA_PDF_TITLE";
    public static final String EXTRA_PHOTO_DIARY_INFORMATION = "EXTRA_PHOTO_DIARY_INFORMATION";
    public static final String EXTRA_PHOTO_PATH = "EXTRA_PHOTO_PATH";
    /**
     * Request codes of the lock configuration and lock screens opened for a photo diary; they
     * differ from the codes used beside them (7483 and 15536 for the other lock screens, 56 for
     * the camera permission, 44249 for the diary reminder).
     */
    public static final int PHOTO_DIARY_CONFIG_SCREEN_REQUEST_CODE = 9341;
    public static final int PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE = 9342;

    /**
     * A TOE diary holds photos of toes, each labelled with its toe type; a GENERIC diary holds
     * captioned photos.
     */
    public enum DiaryType {
        TOE, GENERIC
    }

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    RecyclerView photosRV;
    TextView emptyTV;
    PhotoDiaryAdapter adapter;

    long content_id;
    DiaryType diaryType;
    String toe_type;
    String lockpass;
    GenericPhotoDiaryInformation information;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_diary);
        ToolbarUtil.setupToolbar(this);

        content_id = getIntent().getLongExtra(EXTRA_DIARY_CONTENT_ID, 0);
        diaryType = (DiaryType) getIntent().getSerializableExtra(EXTRA_DIARY_TYPE);
        toe_type = getIntent().getStringExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA);
        lockpass = getIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS);
        information = (GenericPhotoDiaryInformation) getIntent().getSerializableExtra(EXTRA_PHOTO_DIARY_INFORMATION);

        ((TextView) findViewById(R.id.photo_diary_title_tv)).setText(getIntent().getStringExtra(EXTRA_PDF_TITLE));
        emptyTV = (TextView) findViewById(R.id.photo_diary_empty_tv);
        photosRV = (RecyclerView) findViewById(R.id.photo_diary_rv);
        photosRV.setLayoutManager(new GridLayoutManager(this, 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchEntries();
    }

    private void fetchEntries() {
        ArrayList<PhotoDiaryEntry> entries = new ArrayList<>();
        PhotoDiary photoDiary = PhotoDiary.findByContentId(content_id, this);
        if (photoDiary != null) {
            for (PhotoDiaryEntry entry : photoDiary.entries) {
                if (diaryType != DiaryType.TOE || toe_type == null || toe_type.equals(entry.toe_type)) {
                    entries.add(entry);
                }
            }
        }
        // Oldest first, by datestamp.
        Collections.sort(entries);

        adapter = new PhotoDiaryAdapter(entries, this, content_id, false);
        adapter.setListener(this);
        photosRV.setAdapter(adapter);
        emptyTV.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toe photos are taken from the toe diary screen; only a generic diary takes them here.
        if (diaryType == DiaryType.GENERIC) {
            getMenuInflater().inflate(R.menu.photo_diary_local_patient, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_photo_take) {
            startCameraActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startCameraActivity() {
        // Without camera permission the request goes out with code 56, and
        // onRequestPermissionsResult calls this again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 56);
        } else {
            Intent intent = new Intent(this, PhotoDiaryTake.class);
            intent.putExtra(EXTRA_DIARY_CONTENT_ID, content_id);
            intent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
            intent.putExtra(PhotoDiaryHCPActivity.IS_HCP_EXTRA, false);
            intent.putExtra(EXTRA_DIARY_TYPE, diaryType);
            intent.putExtra(EXTRA_PHOTO_DIARY_INFORMATION, information);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 56 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraActivity();
        }
    }

    /**
     * The file of an entry: a toe photo's file path, or a generic photo's URL, which is the path
     * of its encrypted file.
     */
    private static String getPhotoPath(PhotoDiaryEntry entry) {
        return entry.toe_image_file_path != null ? entry.toe_image_file_path : entry.getPhotoURL();
    }

    /**
     * Shows the photo in a dialog, titled with its toe type (if any) and date, with the caption of
     * a generic photo as its message. The image appears once it has been decrypted.
     */
    @Override
    public void onTap(int position) {
        PhotoDiaryEntry entry = adapter.getItem(position);
        final ImageView imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);

        String title = dateFormat.format(entry.datestamp);
        if (entry.toe_type != null) {
            title = entry.toe_type + " " + title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(imageView)
                .setPositiveButton(R.string.button_ok, null);
        if (entry.getCaption() != null && entry.getCaption().length() > 0) {
            builder.setMessage(entry.getCaption());
        }
        builder.show();

        new GetPhotoToDisplayTask(new WeakReference<Context>(this), position, new OnGetPhotoListener() {
            @Override
            public void onGetPhoto(Bitmap photo, int index) {
                if (photo != null) {
                    imageView.setImageBitmap(photo);
                }
            }
        }).execute(getPhotoPath(entry));
    }

    /**
     * Asks first; yes deletes the entry and its encrypted file and reloads the grid.
     */
    @Override
    public void onDelete(int position) {
        final PhotoDiaryEntry entry = adapter.getItem(position);
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_are_you_sure)
                .setMessage(R.string.photo_diary_delete_photo_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new File(getPhotoPath(entry)).delete();
                        entry.delete();
                        fetchEntries();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
