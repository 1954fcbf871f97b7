/*
 * Shows one picture with pinch zoom. EXTRA_IMAGE_PATH is either a file path (a dose's downloaded
 * photo) or a URI string (the reminder's own photo, or the bundled default as an
 * android.resource URI).
 */
package com.dalroto.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalroto.BSBitmapFactory;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.utils.ToolbarUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewImageActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    ImageView imageView;
    PhotoViewAttacher attacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        ToolbarUtil.setupToolbar(this);

        imageView = (ImageView) findViewById(R.id.view_image_image);

        // Null when the extra is missing, which ends onCreate with the not-found toast.
        String imagePath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);

        if (imagePath == null) {
            Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        if (imagePath.contains("://")) {
            imageView.setImageURI(Uri.parse(imagePath));
        } else {
            Bitmap bitmap = BSBitmapFactory.decodeFile(this, imagePath, BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE);
            // A null from decodeFile means the file could not be read, so the screen shows the
            // toast and no zoom is attached.
            if (bitmap == null) {
                Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
                return;
            }
            imageView.setImageBitmap(bitmap);
        }

        // Reached only after an image was set, since both failure paths return earlier; in those
        // cases attacher stays null and onDestroy skips cleanup.
        attacher = new PhotoViewAttacher(imageView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (attacher != null) {
            attacher.cleanup();
        }
    }

    @Override
    public void onUserInteraction() {
        // Every user interaction here calls LockScreenTask.reset_start_Dynamic_Timer().
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
