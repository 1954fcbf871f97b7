/*
 * A brand's dose tracker: hosts DoseImageFragment with the brand's DoseImageLog. A tap on a logged
 * dose shows its photo, a long press offers to delete it. Opened from the dose tracker
 * notification, it shows the lock screen first when the lock applies.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.fragments.DoseImageFragment;
import com.dalroto.model.Brand;
import com.dalroto.model.DoseImage;
import com.dalroto.model.DoseImageLog;
import com.dalroto.utils.ToolbarUtil;

public class DoseImageLogActivity extends AppCompatActivity implements DoseImageFragment.OnFragmentInteractionListener {

    public static final String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
    public static final String EXTRA_ACCESSED_FROM_NOTIFICATION = "EXTRA_ACCESSED_FROM_NOTIFICATION";

    Brand brand;
    DoseImageLog doseImageLog;
    DoseImageFragment doseImageFragment;

    TextView title;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dose_image_log);
        ToolbarUtil.setupToolbar(this);

        title = (TextView) findViewById(R.id.dose_image_log_title);
        emptyText = (TextView) findViewById(R.id.dose_image_log_empty);

        long brandId = getIntent().getLongExtra(EXTRA_BRAND_ID, 0);
        brand = Brand.findById(Brand.class, brandId);

        if (brand != null) {
            title.setText(brand.name);
            doseImageLog = brand.getDoseImageLog();
            AppFeatureAudit.logDoseImageLogAccess(this, brand);
        }

        if (doseImageLog == null) {
            emptyText.setVisibility(View.VISIBLE);
        } else if (savedInstanceState == null) {
            doseImageFragment = DoseImageFragment.newInstance(doseImageLog);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.dose_image_log_container, doseImageFragment)
                    .commit();
        } else {
            doseImageFragment = (DoseImageFragment) getSupportFragmentManager().findFragmentById(R.id.dose_image_log_container);
        }

        showLockScreenIfLaunchedFromNotification();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        showLockScreenIfLaunchedFromNotification();
    }

    private void showLockScreenIfLaunchedFromNotification() {
        Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra(EXTRA_ACCESSED_FROM_NOTIFICATION, false)
                || intent.getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false);

        if (fromNotification && LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS")) {
            LockScreen.showLockScreen(this, 15536);
        }
    }

    @Override
    public void onDoseImageClicked(DoseImage image) {
        if (image.localPath == null || image.localPath.length() == 0) {
            Toast.makeText(this, R.string.item_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra(ViewImageActivity.EXTRA_IMAGE_PATH, image.localPath);
        startActivity(intent);
    }

    @Override
    public void onDoseImageLongClicked(final DoseImage image) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_dose_image)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        image.delete();
                        if (doseImageFragment != null) {
                            doseImageFragment.reloadScanImages();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
