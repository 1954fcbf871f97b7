/*
 * Previews a photo just taken for a generic photo diary and lets the user add a caption and save
 * it, or retake it. It is started by PhotoDiaryTake for a result under resultSaveCode (it is an
 * activity, kept in this package where PhotoDiaryTake imports it from). Saving writes the shown,
 * upright photo back over the camera file, encrypts it into the diary's media file and stores a
 * PhotoDiaryEntry with the caption, as PhotoDiaryToePreview does for toe photos. PhotoDiaryTake
 * stays on the camera for a retake (result 2) and closes for any other result but RESULT_OK, so a
 * save or back returns to the diary.
 */
package com.dalroto.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.utils.EncryptionUtils;
import com.dalroto.utils.FileUtils;
import com.dalroto.utils.PhotoDiaryUtil;
import com.dalroto.utils.ToolbarUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class PhotoDiaryGenericPreview extends AppCompatActivity {

    private static final String TAG = "PhotoDiaryGenericPreview";

    /**
     * Request code PhotoDiaryTake starts this screen (and the toe PhotoDiaryActivity) with; it
     * differs from PhotoDiaryTake.TOE_SELECTION_REQUEST_CODE.
     */
    public static final int resultSaveCode = 6203;
    public static final String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    /**
     * Intent key for the path of the photo file the camera wrote.
     */
    public static final String EXTRA_IMAGE = "EXTRA_IMAGE";

    /**
     * Result for a retake, on which PhotoDiaryTake keeps its camera open.
     */
    private static final int RESULT_RETAKE = 2;
    /**
     * Result after a save, on which PhotoDiaryTake closes.
     */
    private static final int RESULT_SAVED = RESULT_FIRST_USER;

    ImageView preview_iv;
    EditText caption_et;
    String photo_path;
    long content_id;
    Bitmap preview;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_diary_generic_preview);
        ToolbarUtil.setupToolbar(this);

        photo_path = getIntent().getStringExtra(EXTRA_IMAGE);
        content_id = getIntent().getLongExtra(EXTRA_CONTENT_ID, 0);

        preview_iv = (ImageView) findViewById(R.id.generic_preview_iv);
        caption_et = (EditText) findViewById(R.id.generic_caption_et);
        Button retake = (Button) findViewById(R.id.generic_retake_btn);
        Button save = (Button) findViewById(R.id.generic_save_btn);

        if (photo_path != null) {
            Bitmap original = BitmapFactory.decodeFile(photo_path);
            if (original != null) {
                // The camera writes the picture sideways, so it is shown turned upright, as in the
                // toe preview.
                preview = PhotoDiaryUtil.rotateBitmap90(original);
                original.recycle();
                preview_iv.setImageBitmap(preview);
            }
        }

        retake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rejected photo is deleted and the camera shows again.
                if (photo_path != null) {
                    new File(photo_path).delete();
                }
                setResult(RESULT_RETAKE);
                finish();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });
    }

    private void savePhoto() {
        if (preview == null) {
            return;
        }
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.photo_diary_saving_photo));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        new SaveGenericPhotoTask(this, preview, caption_et.getText().toString(), content_id,
                FileUtils.getOutputMediaFile(content_id, this)).execute(new File(photo_path));
    }

    /**
     * Called by the task when it is done and the photo has been stored.
     */
    void onPhotoSaved() {
        dialog.dismiss();
        setResult(RESULT_SAVED);
        finish();
    }

    private void onPhotoSaveFailed() {
        dialog.dismiss();
        Toast.makeText(this, "The photo could not be saved.", Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the upright photo over the camera file, encrypts it into pictureFile and builds the
     * entry in the background; the entry is saved when the task finishes. The activity is held
     * weakly, so the task does not keep it alive.
     */
    private static class SaveGenericPhotoTask extends AsyncTask<File, Void, PhotoDiaryEntry> {
        WeakReference<PhotoDiaryGenericPreview> activity;
        Context appContext;
        Bitmap photo;
        String caption;
        long content_id;
        File pictureFile;

        SaveGenericPhotoTask(PhotoDiaryGenericPreview activity, Bitmap photo, String caption, long content_id, File pictureFile) {
            this.activity = new WeakReference<>(activity);
            this.appContext = activity.getApplicationContext();
            this.photo = photo;
            this.caption = caption;
            this.content_id = content_id;
            this.pictureFile = pictureFile;
        }

        @Override
        protected PhotoDiaryEntry doInBackground(File... params) {
            if (pictureFile == null) {
                Log.d(TAG, "Error creating media file, check storage permissions");
                return null;
            }
            try {
                OutputStream os = new BufferedOutputStream(new FileOutputStream(params[0]));
                photo.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
                new EncryptionUtils().encryptFile(params[0], pictureFile);
                // The generic entry keeps the encrypted file's path as its photo URL and links to
                // the diary of the content id.
                return new PhotoDiaryEntry(caption, pictureFile.getAbsolutePath(), content_id, appContext);
            } catch (Exception e) {
                // An I/O or encryption failure leaves no entry.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(PhotoDiaryEntry entry) {
            if (entry != null) {
                entry.save();
            }
            if (activity.get() != null) {
                if (entry != null) {
                    activity.get().onPhotoSaved();
                } else {
                    activity.get().onPhotoSaveFailed();
                }
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
