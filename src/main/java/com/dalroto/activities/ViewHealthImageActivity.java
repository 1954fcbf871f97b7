/*
 * Shows a lock box picture with pinch zoom: a saved image (EXTRA_HEALTH_IMAGE_ID) with its
 * subtitle and card numbers, or a camera photo (EXTRA_HEALTH_CAMERA_IMAGE_ID). When the lock box
 * flagged the image (EXTRA_HEALTH_IMAGE_SHOW_IMAGE_ALERT: a copay card whose brand is no longer in
 * the recents), an alert says the offer has been updated.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.BSBitmapFactory;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.model.HealthCameraImage;
import com.dalroto.model.HealthImage;
import com.dalroto.utils.ToolbarUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Ids arrive as long extras where 0 means absent, and an image id wins over a camera image id when
 * both are set; the alert flag is read separately and shows even when no image could be loaded.
 */
public class ViewHealthImageActivity extends AppCompatActivity {

    public static final String EXTRA_HEALTH_IMAGE_ID = "EXTRA_HEALTH_IMAGE_ID";
    public static final String EXTRA_HEALTH_CAMERA_IMAGE_ID = "EXTRA_HEALTH_CAMERA_IMAGE_ID";
    public static final String EXTRA_HEALTH_IMAGE_SHOW_IMAGE_ALERT = "EXTRA_HEALTH_IMAGE_SHOW_IMAGE_ALERT";

    ImageView imageView;
    TextView subtitle;
    TextView cardNumbers;
    /**
     * Created only once a bitmap is displayed, so it stays null when the image is missing and
     * onDestroy has to check it.
     */
    PhotoViewAttacher attacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_health_image);
        ToolbarUtil.setupToolbar(this);

        imageView = (ImageView) findViewById(R.id.view_health_image_image);
        subtitle = (TextView) findViewById(R.id.view_health_image_subtitle);
        cardNumbers = (TextView) findViewById(R.id.view_health_image_card_numbers);

        Intent intent = getIntent();
        String localPath = null;

        // getLongExtra returns the default 0 for a missing extra, so an id of 0 counts as no id
        // and the else-if keeps the camera branch from running when a saved image id is present.
        long healthImageId = intent.getLongExtra(EXTRA_HEALTH_IMAGE_ID, 0);
        long healthCameraImageId = intent.getLongExtra(EXTRA_HEALTH_CAMERA_IMAGE_ID, 0);

        if (healthImageId != 0) {
            HealthImage healthImage = HealthImage.findById(HealthImage.class, healthImageId);
            if (healthImage != null) {
                localPath = healthImage.localPath;
                // Only saved images carry a subtitle and card numbers; a camera photo shows just
                // the picture.
                showTexts(healthImage);
            }
        } else if (healthCameraImageId != 0) {
            HealthCameraImage healthCameraImage = HealthCameraImage.findById(HealthCameraImage.class, healthCameraImageId);
            if (healthCameraImage != null) {
                localPath = healthCameraImage.localPath;
            }
        }

        // localPath is still null when neither id was given or the record was not found, so
        // decoding is skipped and the not-found toast appears; a null from decodeFile leads to the
        // same toast.
        Bitmap bitmap = localPath != null ? BSBitmapFactory.decodeFile(this, localPath, BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            attacher = new PhotoViewAttacher(imageView);
        } else {
            Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
        }

        // savedInstanceState is null only on the first creation, so the alert is not shown again
        // when the activity is recreated, for example after a rotation.
        if (intent.getBooleanExtra(EXTRA_HEALTH_IMAGE_SHOW_IMAGE_ALERT, false) && savedInstanceState == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.health_image_offer_updated_title)
                    .setMessage(R.string.health_image_offer_updated_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Each text view is made visible only when it has content; otherwise it keeps the visibility
     * the layout gives it.
     */
    private void showTexts(HealthImage healthImage) {
        if (healthImage.subTitle != null) {
            subtitle.setText(healthImage.subTitle);
            subtitle.setVisibility(View.VISIBLE);
        }

        // One view holds both numbers: it appears if either is set, and a missing one is passed as
        // "", so a group number with no card number fills the second argument with nothing.
        if (healthImage.groupNumber != null || healthImage.cardNumber != null) {
            cardNumbers.setText(getString(R.string.health_image_card_numbers,
                    healthImage.groupNumber != null ? healthImage.groupNumber : "",
                    healthImage.cardNumber != null ? healthImage.cardNumber : ""));
            cardNumbers.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the zoom attacher when one was created; it is null when no bitmap loaded.
        if (attacher != null) {
            attacher.cleanup();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
