/*
 * Adds one new item to the lock box. The item arrives as a new model under EXTRA_MODEL: a
 * HealthNote (the user types its text), a HealthCameraImage (the camera takes the photo into a
 * private file), or a HealthImage, HealthWebsite or PDF prepared by the screen it was saved from.
 * Saving needs the lock box lock: without one the user is asked to set a password first, with one
 * the password is asked before the item is stored. The server sync that follows gives the item its
 * LockBoxItemTracker; a web page also keeps the server id of its content (EXTRA_CONTENT_ID). The
 * outcome of each attempt goes through OnAddLockBoxItemListener.
 */
package com.dalroto.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.BSBitmapFactory;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.interfaces.OnAddLockBoxItemListener;
import com.dalroto.interfaces.OnLockScreenLoginListener;
import com.dalroto.model.Content;
import com.dalroto.model.HealthCameraImage;
import com.dalroto.model.HealthImage;
import com.dalroto.model.HealthNote;
import com.dalroto.model.HealthWebsite;
import com.dalroto.model.PDF;
import com.dalroto.push.DeviceService;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class AddLockBoxItemActivity extends AppCompatActivity {

    public static final String EXTRA_MODEL = "EXTRA_MODEL";
    public static final String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";

    /**
     * Request codes: 7483 is the one LockScreen.showConfigureLockScreenForResult always uses.
     */
    private static final int CONFIGURE_LOCK_SCREEN_REQUEST_CODE = 7483;
    private static final int TAKE_PHOTO_REQUEST_CODE = 3571;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 57;

    private static final String STATE_PHOTO_PATH = "STATE_PHOTO_PATH";
    private static final String STATE_MODEL = "STATE_MODEL";

    Serializable model;
    Content content;

    EditText noteText;
    ImageView imagePreview;
    TextView itemTitle;
    TextView itemSubtitle;
    Button saveButton;

    /**
     * Path of the file the camera writes into, kept across a recreation while the camera is open.
     */
    String photoPath;

    OnAddLockBoxItemListener addLockBoxItemListener = new OnAddLockBoxItemListener() {
        @Override
        public void onSuccess() {
            Toast.makeText(AddLockBoxItemActivity.this, R.string.lock_box_item_saved, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onCancel() {
            setResult(RESULT_CANCELED);
            finish();
        }

        @Override
        public void onShouldConfigureLockScreen() {
            new AlertDialog.Builder(AddLockBoxItemActivity.this)
                    .setTitle(R.string.reminder_set_password_title)
                    .setMessage(R.string.reminder_set_password_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LockScreen.showConfigureLockScreenForResult(AddLockBoxItemActivity.this, LockScreen.LOCK_TYPE_LOCKBOX);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addLockBoxItemListener.onCancel();
                        }
                    })
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lock_box_item);
        ToolbarUtil.setupToolbar(this);

        noteText = (EditText) findViewById(R.id.add_lock_box_item_note);
        imagePreview = (ImageView) findViewById(R.id.add_lock_box_item_image);
        itemTitle = (TextView) findViewById(R.id.add_lock_box_item_title);
        itemSubtitle = (TextView) findViewById(R.id.add_lock_box_item_subtitle);
        saveButton = (Button) findViewById(R.id.add_lock_box_item_save);

        model = getIntent().getSerializableExtra(EXTRA_MODEL);
        long contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, 0);
        if (contentId != 0) {
            content = Content.findById(Content.class, contentId);
        }

        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            if (savedInstanceState.containsKey(STATE_MODEL)) {
                model = savedInstanceState.getSerializable(STATE_MODEL);
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });

        showItem();

        // A new camera item starts with the camera; its photo is shown once taken.
        if (model instanceof HealthCameraImage && ((HealthCameraImage) model).localPath == null && savedInstanceState == null) {
            takePhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO_PATH, photoPath);
        outState.putSerializable(STATE_MODEL, model);
    }

    /**
     * Fills the screen for the kind of item: an editable text for a note, the picture for images,
     * and the title and address or brand label for web pages and PDFs.
     */
    protected void showItem() {
        noteText.setVisibility(View.GONE);
        imagePreview.setVisibility(View.GONE);
        itemTitle.setVisibility(View.GONE);
        itemSubtitle.setVisibility(View.GONE);

        if (model instanceof HealthNote) {
            noteText.setVisibility(View.VISIBLE);
            noteText.setText(((HealthNote) model).text);
        } else if (model instanceof HealthCameraImage) {
            showImage(((HealthCameraImage) model).localPath);
        } else if (model instanceof HealthImage) {
            HealthImage healthImage = (HealthImage) model;
            showImage(healthImage.localPath);
            showTexts(healthImage.title, healthImage.subTitle);
        } else if (model instanceof HealthWebsite) {
            HealthWebsite healthWebsite = (HealthWebsite) model;
            showTexts(healthWebsite.title, healthWebsite.url);
        } else if (model instanceof PDF) {
            PDF pdf = (PDF) model;
            showTexts(pdf.title, pdf.brandName + " > " + pdf.contentLabel);
        }

        saveButton.setEnabled(!(model instanceof HealthCameraImage) || ((HealthCameraImage) model).localPath != null);
    }

    private void showImage(String path) {
        if (path == null) return;

        Bitmap bitmap = BSBitmapFactory.decodeFile(this, path, BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE);
        if (bitmap != null) {
            imagePreview.setImageBitmap(bitmap);
            imagePreview.setVisibility(View.VISIBLE);
        }
    }

    private void showTexts(String title, String subtitle) {
        if (title != null) {
            itemTitle.setText(title);
            itemTitle.setVisibility(View.VISIBLE);
        }
        if (subtitle != null) {
            itemSubtitle.setText(subtitle);
            itemSubtitle.setVisibility(View.VISIBLE);
        }
    }

    //region - Camera
    protected void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }

        // The photo goes straight into a private file, which the camera app writes through the
        // app's FileProvider.
        File photoFile = new File(getFilesDir(), String.format("health_camera_image_%d.jpg", System.currentTimeMillis()));
        photoPath = photoFile.getAbsolutePath();
        Uri photoUri = FileProvider.getUriForFile(this, getString(R.string.file_provider), photoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_application_available, Toast.LENGTH_SHORT).show();
            addLockBoxItemListener.onCancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                addLockBoxItemListener.onCancel();
            }
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
            File photoFile = photoPath != null ? new File(photoPath) : null;

            if (resultCode == RESULT_OK && photoFile != null && photoFile.length() > 0) {
                ((HealthCameraImage) model).localPath = photoPath;
                showItem();
            } else {
                if (photoFile != null) photoFile.delete();
                addLockBoxItemListener.onCancel();
            }
        } else if (requestCode == CONFIGURE_LOCK_SCREEN_REQUEST_CODE) {
            // The password was just set, so the item is saved without asking for it again.
            if (resultCode == RESULT_OK && LockScreen.isLockboxEnabled(this)) {
                saveItem();
            }
        }
    }

    /**
     * Checks the item, then the lock box lock, then the password, and saves.
     */
    protected void addItem() {
        if (model instanceof HealthNote) {
            String text = noteText.getText().toString();
            if (text.trim().length() == 0) {
                Toast.makeText(this, R.string.health_note_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            ((HealthNote) model).text = text;
        }

        if (!LockScreen.isLockboxEnabled(this)) {
            addLockBoxItemListener.onShouldConfigureLockScreen();
            return;
        }

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_item_to_lock_box_password)
                .setView(input)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LockScreen.login(AddLockBoxItemActivity.this, input.getText().toString(), new OnLockScreenLoginListener() {
                            @Override
                            public void onLockScreenDidLogin() {
                                saveItem();
                            }

                            @Override
                            public void onLockScreenDidFailLogin() {
                                LockScreen.showIncorrectPasswordDialog(AddLockBoxItemActivity.this);
                            }
                        }, LockScreen.LOCK_TYPE_LOCKBOX);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Stores the item, then sends the lock box items to the server, whose answer gives the new item
     * its LockBoxItemTracker.
     */
    protected void saveItem() {
        if (model instanceof HealthNote) {
            ((HealthNote) model).save();
        } else if (model instanceof HealthCameraImage) {
            ((HealthCameraImage) model).save();
        } else if (model instanceof HealthImage) {
            ((HealthImage) model).save();
        } else if (model instanceof HealthWebsite) {
            HealthWebsite healthWebsite = (HealthWebsite) model;
            // hasAlreadyAddedToLockbox matches web pages on the content's server id.
            if (content != null) {
                healthWebsite.content_id = content.contentId;
            }
            healthWebsite.save();
        } else if (model instanceof PDF) {
            PDF pdf = (PDF) model;
            // The lock box keeps its own copy, because the reader's file is a download cache or the
            // filled form, which the next download or form replaces. Deleting the item deletes it.
            File copy = new File(getFilesDir(), String.format("lock_box_%d.pdf", System.currentTimeMillis()));
            if (!copyFile(new File(pdf.localPath), copy)) {
                Toast.makeText(this, R.string.lock_box_item_not_saved, Toast.LENGTH_SHORT).show();
                return;
            }
            pdf.localPath = copy.getAbsolutePath();
            pdf.save();
        } else {
            addLockBoxItemListener.onCancel();
            return;
        }

        // The server answers with the new item's server id, kept in its LockBoxItemTracker.
        DeviceService.getInstance().updateItemsOnServer(this);

        addLockBoxItemListener.onSuccess();
    }

    private static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
