/*
 * Runs the photo capture flow. On creation it reads the content id, lock-screen string, HCP flag,
 * diary type and optional diary information from the intent and immediately shows a camera
 * fragment. A device test picks the camera fragment class, and the same test decides which
 * fragment receives forwarded activity results. After a shot the fragment calls onTake, which
 * shows an in-place toe preview for TOE diaries or starts PhotoDiaryGenericPreview for other
 * types. The preview answers through onRetake or onKeep, and tempfile holds the captured path
 * between onTake and onRetake.
 */
package com.dalroto.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.fragments.PhotoDiaryGenericPreview;
import com.dalroto.fragments.PhotoDiaryToePreview;
import com.dalroto.fragments.PhotoTakeApi14Fragment;
import com.dalroto.fragments.PhotoTakeApi21Fragment;
import com.dalroto.model.GenericPhotoDiaryInformation;

import java.io.File;

public class PhotoDiaryTake extends FragmentActivity implements PhotoDiaryToePreview.PhotoDiaryPreviewListener , PhotoTakeApi14Fragment.PhotoTakeListener , PhotoTakeApi21Fragment.PhotoTakeListener {

    private static final String TAG = "PhotoDiaryTake";
    public static String EXTRA_TOE_TYPE = "EXTRAS_TOE_TYPE";
    /**
     * Results with this code and RESULT_OK are passed on to whichever camera fragment takePhoto
     * created.
     */
    public static int  TOE_SELECTION_REQUEST_CODE = 7;


    long content_id;
    String lockpass;

    boolean isHCP;
    private GenericPhotoDiaryInformation information;

    PhotoDiaryActivity.DiaryType diaryType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_take);
        content_id = getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);
        lockpass = getIntent().getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS);
        isHCP=getIntent().getBooleanExtra(PhotoDiaryHCPActivity.IS_HCP_EXTRA,false);
        information= (GenericPhotoDiaryInformation)getIntent().getSerializableExtra(PhotoDiaryActivity.EXTRA_PHOTO_DIARY_INFORMATION);
        diaryType=(PhotoDiaryActivity.DiaryType)getIntent().getSerializableExtra(PhotoDiaryActivity.EXTRA_DIARY_TYPE);

        // A missing diary type is only logged and the flow continues; onTake then takes the
        // non-TOE branch, because null is not TOE.
        if(diaryType==null)
            Log.d("ERROR", "Make sure to set the diary type before launching this activity");

        // A portal photo to mark (EXTRA_PHOTO_PATH) goes straight to the preview. Otherwise the
        // first shot starts with an empty toe type; onRetake passes the type already chosen.
        if (getIntent().hasExtra(PhotoDiaryActivity.EXTRA_PHOTO_PATH))
            onTake(getIntent().getStringExtra(PhotoDiaryActivity.EXTRA_PHOTO_PATH), 0, 0, getIntent().getStringExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA));
        else
        takePhoto("");




    }

    File tempfile;

    /**
     * Each call builds a new fragment that replaces whatever is in R.id.container. The bundle
     * carries the ids, lock string, toe type, HCP flag and diary type as its arguments.
     */
    private void takePhoto(String toe_type) {
        int sdkVersion = Build.VERSION.SDK_INT;

        Bundle bundle = new Bundle();
        bundle.putLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
        bundle.putString(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
        bundle.putString(PhotoDiaryTake.EXTRA_TOE_TYPE, toe_type);
        String manufacturer = Build.MANUFACTURER;


        bundle.putBoolean(PhotoDiaryHCPActivity.IS_HCP_EXTRA, isHCP);
        bundle.putSerializable(PhotoDiaryActivity.EXTRA_DIARY_TYPE, diaryType);

        // Build.MANUFACTURER is matched case-sensitively with contains, so only lowercase forms of
        // these names select the API 14 fragment.
        if (manufacturer.contains("samsung")|| manufacturer.contains("asus") || sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            photoTakeApi14Fragment = new PhotoTakeApi14Fragment();
            photoTakeApi14Fragment.setListener(this);
            swapFragment(photoTakeApi14Fragment, bundle);
        } else {
            photoTakeApi21Fragment = new PhotoTakeApi21Fragment();
            photoTakeApi21Fragment.setListener(this);
            swapFragment(photoTakeApi21Fragment, bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( resultCode==RESULT_OK) {
            if (requestCode==TOE_SELECTION_REQUEST_CODE) {

                int sdkVersion = Build.VERSION.SDK_INT;

                String manufacturer = Build.MANUFACTURER;

                // Must repeat the test in takePhoto exactly, because only the fragment field
                // chosen there has been assigned.
                if (manufacturer.contains("samsung") || manufacturer.contains("asus") || sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                    photoTakeApi14Fragment.onActivityResult(requestCode, resultCode, data);

                } else {
                    photoTakeApi21Fragment.onActivityResult(requestCode, resultCode, data);

                }
            }
        }else if(requestCode ==PhotoDiaryGenericPreview.resultSaveCode){
            if(resultCode!= 2)
                finish();
        }
    }
    /**
     * Only the field matching the device test is assigned; the other stays null.
     */
    PhotoTakeApi14Fragment photoTakeApi14Fragment;
    PhotoTakeApi21Fragment photoTakeApi21Fragment;



    @Override
    public void onRetake(String toeType) {
        // Deletes the rejected photo file, then opens a fresh camera fragment that keeps the same
        // toe type; a portal photo is not retaken, its list shows again.
        tempfile.delete();
        if (getIntent().hasExtra(PhotoDiaryActivity.EXTRA_PHOTO_PATH)) {
            finish();
            return;
        }
        takePhoto(toeType);
    }

    @Override
    public void onKeep(String toe_type) {
        // HCP users go to the patient's photo list for the kept toe type; the patient id comes
        // from the intent, defaulting to 0.
        if(isHCP){
            Intent i = new Intent(this, PhotoDiaryPatientPhotosActivity.class);
            i.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
            i.putExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA,0));
            i.putExtra(PhotoDiaryHCPActivity.KERYDIN_PATIENT_EXTRA, getIntent().getSerializableExtra(PhotoDiaryHCPActivity.KERYDIN_PATIENT_EXTRA));
            i.putExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA,toe_type);
            i.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID,content_id);
            startActivity(i);

        }else {
            Intent i = new Intent(this, PhotoDiaryActivity.class);
            i.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
            i.putExtra(PhotoDiaryPatientToesActivity.TOE_TYPE_EXTRA, toe_type);
            i.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
            i.putExtra(PhotoDiaryActivity.EXTRA_DIARY_TYPE, PhotoDiaryActivity.DiaryType.TOE);
            // Started for a result so that onActivityResult can finish this activity when the
            // diary screen returns.
            startActivityForResult(i, PhotoDiaryGenericPreview.resultSaveCode);
        }
    }

    @Override
    public void onTake(String photo_path, int toe_type_index_selected, int orientation, String toeType) {


        // Kept so that onRetake can delete this file.
        tempfile = new File(photo_path);

        Bundle bundle = new Bundle();
        bundle.putString(PhotoDiaryTake.EXTRA_TOE_TYPE, toeType);
        bundle.putString(PhotoDiaryActivity.EXTRA_PHOTO_PATH, photo_path);
        bundle.putString(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
        bundle.putLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
        // The patient id is added only for HCP users.
        if(isHCP)
            bundle.putLong(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, 0));
        // A portal photo's self link, to which the preview sends the mark.
        bundle.putString(PhotoDiaryHCPActivity.PHOTO_SELF_LINK_EXTRA, getIntent().getStringExtra(PhotoDiaryHCPActivity.PHOTO_SELF_LINK_EXTRA));

        bundle.putBoolean(PhotoDiaryHCPActivity.IS_HCP_EXTRA, isHCP);

        // TOE diaries preview inside this activity, with the listener calls coming back here.
        // Other types use a separate activity whose result arrives under resultSaveCode.
        if(diaryType== PhotoDiaryActivity.DiaryType.TOE) {
            PhotoDiaryToePreview f = new PhotoDiaryToePreview();
            f.setListener(this);
            swapFragment(f, bundle);
        }else{
            Intent i = new Intent(this, PhotoDiaryGenericPreview.class);
            i.putExtra(PhotoDiaryGenericPreview.EXTRA_IMAGE, photo_path);
            i.putExtra(PhotoDiaryGenericPreview.EXTRA_CONTENT_ID, content_id);
            i.putExtra(PhotoDiaryActivity.EXTRA_PHOTO_DIARY_INFORMATION, information);
            startActivityForResult(i, PhotoDiaryGenericPreview.resultSaveCode);
        }
    }



    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }

    private void swapFragment(Fragment f, Bundle bundle) {
        f.setArguments(bundle);
        // commitAllowingStateLoss lets the replace go through even after the activity's state has
        // been saved, at the cost that this change may not be restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commitAllowingStateLoss();
    }

}
