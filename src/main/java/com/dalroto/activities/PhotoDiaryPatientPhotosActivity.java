/*
 * Shows one HCP patient's photos of one toe type in a grid, ordered by date with the earliest
 * first, the same order PhotoDiaryViewPatientPhotoActivity uses. Tapping a photo opens that screen
 * at the photo's position; a long press offers to delete it. The patient id, toe type, diary
 * content id and lock-screen string arrive as intent extras, and the photos are read again on
 * every resume. For a patient at the photo portal (a KerydinPatient extra) the grid shows all of
 * the patient's portal photos, fetched with getPhotos and loadPhoto and kept encrypted like the
 * device's; tapping one opens it in PhotoDiaryTake's preview, where the doctor's mark is set and
 * sent to the photo's self link.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalroto.KerydinAPINetworking;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.PhotoDiaryAdapter;
import com.dalroto.model.KerydinLabel;
import com.dalroto.model.KerydinPatient;
import com.dalroto.model.KerydinPhoto;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryHCPPatient;
import com.dalroto.utils.EncryptionUtils;
import com.dalroto.utils.FileUtils;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class PhotoDiaryPatientPhotosActivity extends AppCompatActivity implements PhotoDiaryAdapter.PhotoTapListener {

    /**
     * Intent key for the tapped photo's index into the date-ordered photos of the toe type.
     */
    public static final String PATIENT_PHOTO_POSITION_EXTRA = "PATIENT_PHOTO_POSITION_EXTRA";

    RecyclerView photosRV;
    TextView emptyTV;
    PhotoDiaryAdapter adapter;

    long content_id;
    long patient_id;
    String toe_type;
    KerydinPatient kerydinPatient;
    KerydinAPINetworking api;
    ArrayList<PhotoDiaryEntry> portalEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_diary_patient_photos);
        ToolbarUtil.setupToolbar(this);

        content_id = getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);
        patient_id = getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, 0);
        toe_type = getIntent().getStringExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA);
        kerydinPatient = (KerydinPatient) getIntent().getSerializableExtra(PhotoDiaryHCPActivity.KERYDIN_PATIENT_EXTRA);
        api = new KerydinAPINetworking(this);

        ((TextView) findViewById(R.id.patient_photos_title_tv)).setText(kerydinPatient == null ? toe_type : kerydinPatient.getFirst_name() + " " + kerydinPatient.getLast_name());
        emptyTV = (TextView) findViewById(R.id.patient_photos_empty_tv);
        photosRV = (RecyclerView) findViewById(R.id.patient_photos_rv);
        photosRV.setLayoutManager(new GridLayoutManager(this, 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchEntries();
    }

    private void fetchEntries() {
        if (kerydinPatient != null) {
            fetchPortalEntries();
            return;
        }
        ArrayList<PhotoDiaryEntry> entries = new ArrayList<>();
        PhotoDiaryHCPPatient patient = PhotoDiaryHCPPatient.findById(PhotoDiaryHCPPatient.class, patient_id);
        if (patient != null) {
            for (PhotoDiaryEntry entry : patient.entries) {
                if (entry.toe_type != null && entry.toe_type.equals(toe_type)) {
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries);
        showEntries(entries);
    }

    private void showEntries(ArrayList<PhotoDiaryEntry> entries) {
        adapter = new PhotoDiaryAdapter(entries, this, content_id, true);
        adapter.setListener(this);
        photosRV.setAdapter(adapter);
        emptyTV.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The portal patient's photos: each is listed once its image has loaded, as an unsaved entry
     * with the photo's label, date, mark and self link.
     */
    private void fetchPortalEntries() {
        final ArrayList<PhotoDiaryEntry> entries = new ArrayList<>();
        portalEntries = entries;
        showEntries(entries);
        api.getPhotos(kerydinPatient, new KerydinAPINetworking.ImageVolleyCallback() {
            @Override
            public void images(ArrayList<KerydinPhoto> photos) {
                for (final KerydinPhoto photo : photos) {
                    api.loadPhoto(photo.getImageLink(), new KerydinAPINetworking.VolleySingleImageCallback() {
                        @Override
                        public void image(Bitmap bitmap) {
                            if (entries != portalEntries) {
                                return;
                            }
                            try {
                                File plain = plainFile(bitmap, "IMG_PhotoDiaryEntry_load_" + photo.getSelflink().hashCode() + ".jpg");
                                File kept = new File(plain.getParentFile(), "IMG_PhotoDiaryEntry_" + photo.getSelflink().hashCode() + ".jpg");
                                new EncryptionUtils().encryptFile(plain, kept);
                                plain.delete();
                                PhotoDiaryEntry entry = new PhotoDiaryEntry(created(photo), kept.getAbsolutePath(), label(photo), photo.getAccelerometer_x(), photo.getAccelerometer_y());
                                entry.selflink = photo.getSelflink();
                                entry.mark = photo.getMark();
                                entry.uploaded = true;
                                entries.add(entry);
                                Collections.sort(entries);
                                showEntries(entries);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The bitmap as the plain JPEG the camera leaves in the content's folder, which the preview
     * reads and overwrites with its crop.
     */
    private File plainFile(Bitmap bitmap) throws IOException {
        return plainFile(bitmap, "IMG_PhotoDiaryEntry_temp.jpg");
    }

    private File plainFile(Bitmap bitmap, String name) throws IOException {
        File plain = new File(FileUtils.getOutputMediaFile(content_id, this).getParentFile(), name);
        OutputStream os = new FileOutputStream(plain);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        return plain;
    }

    /**
     * The portal sends the created time as the app posts it, Date.toString().
     */
    private static Date created(KerydinPhoto photo) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(photo.getCreated());
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    private static String label(KerydinPhoto photo) {
        for (KerydinLabel label : KerydinAPINetworking.labels) {
            if (label.getLink().equals(photo.getLabel())) {
                return label.getDescription();
            }
        }
        return null;
    }

    @Override
    public void onTap(int position) {
        if (kerydinPatient != null) {
            markPortalPhoto(adapter.getItem(position));
            return;
        }
        Intent intent = new Intent(this, PhotoDiaryViewPatientPhotoActivity.class);
        intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
        intent.putExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, patient_id);
        intent.putExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA, toe_type);
        intent.putExtra(PATIENT_PHOTO_POSITION_EXTRA, position);
        intent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, getIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS));
        startActivity(intent);
    }

    /**
     * Opens the portal photo, decrypted, in the doctor's preview to draw, rate and send its mark.
     */
    private void markPortalPhoto(PhotoDiaryEntry entry) {
        try {
            Intent intent = new Intent(this, PhotoDiaryTake.class);
            intent.putExtra(PhotoDiaryActivity.EXTRA_PHOTO_PATH, plainFile(new EncryptionUtils().unEncrypttoBitmap(new File(entry.toe_image_file_path))).getAbsolutePath());
            intent.putExtra(PhotoDiaryHCPActivity.PHOTO_SELF_LINK_EXTRA, entry.selflink);
            intent.putExtra(PhotoDiaryHCPActivity.KERYDIN_PATIENT_EXTRA, kerydinPatient);
            intent.putExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA, entry.toe_type);
            intent.putExtra(PhotoDiaryHCPActivity.IS_HCP_EXTRA, true);
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_TYPE, PhotoDiaryActivity.DiaryType.TOE);
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
            intent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, getIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS));
            startActivity(intent);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks first; yes deletes the entry and its encrypted file and reloads the grid. The portal
     * offers no deletion, so its photos stay.
     */
    @Override
    public void onDelete(int position) {
        if (kerydinPatient != null) {
            return;
        }
        final PhotoDiaryEntry entry = adapter.getItem(position);
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_are_you_sure)
                .setMessage(R.string.photo_diary_delete_photo_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new File(entry.toe_image_file_path).delete();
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
