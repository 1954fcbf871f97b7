/*
 * Shows one toe photo diary, picked by the content id in the launch intent, and keeps it behind a
 * lock screen. onCreate either shows the toe fragment, shows the lock screen, or offers the enable
 * fragment when no PhotoDiary record exists yet. After a config or unlock result comes back,
 * onActivityResult creates the record if it is missing and swaps in the toe fragment. Any result
 * other than RESULT_OK closes the screen. Menu actions (camera, reminder time, clear, pause,
 * resume, delete) look up the same record by content_id, and every reminder PendingIntent uses
 * remindeRequestCode as its request code.
 */
package com.dalroto.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalroto.AlarmReceiver;
import com.dalroto.AlarmReceiverService;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.audit.AppFeatureAudit;
import com.dalroto.fragments.PhotoDiaryEnableFragment;
import com.dalroto.fragments.PhotoDiaryToeFragment;
import com.dalroto.model.Brand;
import com.dalroto.model.PhotoDiary;
import com.dalroto.utils.EncryptionUtils;
import com.dalroto.utils.ToolbarUtil;

import java.util.Calendar;

public class PhotoDiaryToesActivity extends AppCompatActivity implements PhotoDiaryEnableFragment.PhotoDiaryEnableListener
{

    /**
     * Stays null until showToes runs, so the pause and resume menu actions check it before telling
     * the fragment.
     */
    PhotoDiaryEnableFragment photoDiaryEnableFragment;
    PhotoDiaryToeFragment photoDiaryToeFragment;

    /**
     * These three values come from launch extras and default to 0 or false when absent; every
     * record lookup and audit call depends on them.
     */
    long content_id ;
    long brandid;
    boolean fromLockBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_photo_diary_toes );


        ToolbarUtil.setupToolbar(this);

        fromLockBox = getIntent().getBooleanExtra( PhotoDiaryActivity.EXTRA_FROM_LOCK_BOX, false);

        content_id = getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);
        brandid = getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0);


        // Whether a diary record already exists decides between the unlock or display path and the
        // enable path below.
        if (PhotoDiary.findByContentId(content_id, this) != null)
        {
            if(fromLockBox)
            {
                // Coming from the lock box, the toes show at once only when an encryption key is
                // already present; otherwise the user must unlock first.
                if(!EncryptionUtils.isKeyPresent())
                {
                    LockScreen.showLockScreen(this, PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE);
                }
                else
                {
                    try
                    {
                        // Any exception from building the fragment is printed and swallowed, so
                        // the container just stays without the toe fragment.
                        showToes();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (!LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS") && EncryptionUtils.isKeyPresent())
            {

                // Reached only when the recents/bookmarks lock does not apply and a key is
                // present; every other case falls through to the lock screen.
                try
                {
                    showToes();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                LockScreen.showLockScreen(this, PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE);
            }

        }
        else
        {
            // No record yet: the enable fragment calls back onEnable through this listener, and
            // the record itself is only created later in onActivityResult.
            photoDiaryEnableFragment = new PhotoDiaryEnableFragment();
            photoDiaryEnableFragment.setListener(this);
            AppFeatureAudit.logDiaryAccess(this, Brand.findByBrandId(brandid));
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace( R.id.container, photoDiaryEnableFragment )
                    .commit();
        }

        // Runs after either branch above, so a launch from a notification asks for the lock again
        // whenever the recents/bookmarks lock applies.
        if (getIntent().getBooleanExtra( ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) && LockScreen.shouldShow(this, "LOCK_TYPE_RECENTS_BOOKMARKS") )
        {
            LockScreen.showLockScreen( this, PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE );
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );

        // Replacing the stored intent makes later getIntent calls, such as the camera extras, read
        // the new launch's extras.
        setIntent( intent );
        if(getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false))
        {
            if (LockScreen.isRecentsAndBookmarksEnabled(this))
            {
                LockScreen.showLockScreen( this, PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE );
            }

        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Both request codes share this check, so cancelling either the config screen or the lock
        // screen finishes the activity at the else branch.
        if ( resultCode == RESULT_OK )
        {

            if(requestCode == PhotoDiaryActivity.PHOTO_DIARY_CONFIG_SCREEN_REQUEST_CODE)
            {
                try
                {
                    // The enable audit is logged only when no record existed before. A new
                    // PhotoDiary with a default reminder of 12:00 is saved either way.
                    if(PhotoDiary.findByContentId(content_id, this) == null)
                    {
                        AppFeatureAudit.logDiaryEnable(this, Brand.findByBrandId(brandid));
                    }
                    PhotoDiary photoDiary = new PhotoDiary( true, content_id );
                    photoDiary.reminderHour = 12;
                    photoDiary.reminderMinute = 0;
                    photoDiary.brand_id = brandid;
                    photoDiary.save();

                    showToes();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            else if(requestCode == PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE)
            {
                try
                {
                    // After an unlock, a record is created only if missing, so unlocking an
                    // existing diary just shows the toes.
                    if(PhotoDiary.findByContentId(content_id, this) == null)
                    {
                        PhotoDiary photoDiary = new PhotoDiary( true, content_id );
                        photoDiary.brand_id = brandid;
                        photoDiary.reminderHour = 12;
                        photoDiary.reminderMinute = 0;
                        photoDiary.save();

                        AppFeatureAudit.logDiaryEnable( this, Brand.findByBrandId( brandid ) );
                    }
                    showToes();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
        else
        {
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looked up once for every menu item; the clear, pause, resume and delete cases use it
        // directly, so they rely on a record existing.
        PhotoDiary photoDiary = PhotoDiary.findByContentId(content_id, this);
        switch (item.getItemId())
        {
            case R.id.menu_photo_take:
                startCameraActivity();
                break;
            case R.id.menu_reminder_time:
                createReminder();
                break;
            case R.id.menu_clear_entries:
                clearEntries(photoDiary);
                break;
            case R.id.menu_resume:
                // The resume case saves the flag, schedules the daily alarm again, and then lets
                // the fragment refresh its paused state.
                photoDiary.reminderPaused = false;
                photoDiary.save();
                resumeReminder();
                if ( photoDiaryToeFragment != null )
                {
                    photoDiaryToeFragment.pauseResume();
                }
                break;
            case R.id.menu_pause:
                photoDiary.reminderPaused = true;
                photoDiary.save();
                removeReminder();
                if ( photoDiaryToeFragment != null )
                {
                    photoDiaryToeFragment.pauseResume();
                }
                Toast.makeText( this, R.string.diary_paused, Toast.LENGTH_SHORT ).show();
                break;
            case R.id.menu_delete:
                // Deleting removes the record and its reminder, logs the disable audit, and closes
                // the screen.
                photoDiary.delete();
                removeReminder();

                AppFeatureAudit.logDiaryDisable(this, Brand.findByBrandId(brandid));

                finish();
                break;

        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    private void startCameraActivity()
    {
        // Without camera permission the request goes out with code 56. onRequestPermissionsResult
        // then calls this method again, and that second call takes the else branch once permission
        // is granted.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.CAMERA }, 56 );
        }
        else
        {
            Intent intent = new Intent(this, PhotoDiaryTake.class);
            // The content id and patient id are forwarded from the current intent, which
            // onNewIntent may have replaced.
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0));
            intent.putExtra(PhotoDiaryHCPActivity.IS_HCP_EXTRA, false);
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_TYPE, PhotoDiaryActivity.DiaryType.TOE);
            intent.putExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA, getIntent().getLongExtra(PhotoDiaryHCPActivity.PATIENT_ID_EXTRA,0));
            startActivity( intent );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        // Only the first grant result is checked, since one permission is requested. A denial or
        // an empty result array does nothing.
        if ( requestCode == 56 && grantResults.length > 0 )
        {
            if ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
                startCameraActivity();
            }
        }
    }

    private void showToes()
    {
        Bundle bundle = new Bundle();

        // A fresh fragment is built on every call, so clearing entries or unlocking again rebuilds
        // the view from the record.
        photoDiaryToeFragment = new PhotoDiaryToeFragment();
        bundle.putLong(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
        bundle.putBoolean(PhotoDiaryHCPActivity.IS_HCP_EXTRA, false);
        photoDiaryToeFragment.setArguments(bundle);
        swapFragment(photoDiaryToeFragment, bundle);
    }

    @Override
    public void onEnable()
    {
        // The stored password flag decides the path: with a password the user only unlocks;
        // without one, a dialog offers to set it up.
        SharedPreferences sharedPreferences = getSharedPreferences( MainActivity.FIRST_PREFERENCES_KEY, Context.MODE_PRIVATE );
        boolean isPasswordSet = sharedPreferences.getBoolean(EncryptionUtils.PREF_KEY_SETUP_ENCRYPT, false);

        if ( isPasswordSet )
        {
            LockScreen.showLockScreen( this, PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE );
        }
        else
        {
            setLockScreenDialog().show();
        }
    }

    /**
     * Asks for confirmation first. OK clears the entries list of the given record and rebuilds the
     * toe fragment; Cancel only closes the dialog.
     */
    private void clearEntries(final PhotoDiary photoDiary)
    {
        new AlertDialog.Builder( this )
                .setTitle( R.string.delete_are_you_sure )
                .setMessage( R.string.delete_are_you_sure_message )
                .setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                        photoDiary.entries.clear();
                        try
                        {
                            showToes();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                } )
                .setNegativeButton( R.string.button_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                    }
                } )
                .show();
    }

    /**
     * Request code shared by createReminder, removeReminder and resumeReminder for their
     * PendingIntents, and by AlarmReceiverService when it re-arms the reminder.
     */
    public static final int remindeRequestCode = 44249;


    /**
     * Opens a 12-hour time picker preset to the stored time. Choosing a time cancels any earlier
     * reminder, saves it and sets a single exact alarm for the next occurrence of that time. For
     * example, picking 9 and 30 stores 9/30 on the record and sets cal to the next 09:30:00.
     */
    private void createReminder()
    {
        final PhotoDiary photoDiary = PhotoDiary.findByContentId(content_id, this);

        final Calendar cal = Calendar.getInstance();
        cal.set( Calendar.HOUR_OF_DAY, photoDiary.reminderHour );
        cal.set( Calendar.MINUTE, photoDiary.reminderMinute );

        Dialog timePickerDialog = new TimePickerDialog( this, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet( TimePicker view, int reminder_hour, int reminder_minute )
            {
                removeReminder();
                cal.set( Calendar.HOUR_OF_DAY, reminder_hour );
                cal.set( Calendar.MINUTE, reminder_minute );
                cal.set( Calendar.SECOND, 0 );
                if ( cal.getTimeInMillis() <= System.currentTimeMillis() )
                {
                    cal.add( Calendar.DAY_OF_MONTH, 1 );
                }
                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService( Context.ALARM_SERVICE );
                Intent intent = new Intent( getApplicationContext(), AlarmReceiver.class );
                intent.putExtra( "EXTRA_DIARY_REMINDER", 10L );
                intent.putExtra( PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id );
                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras with
                // this intent's extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast( getApplicationContext(),
                        remindeRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
                photoDiary.reminderHour = reminder_hour;
                photoDiary.reminderMinute = reminder_minute;
                photoDiary.save();
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                Toast.makeText( PhotoDiaryToesActivity.this, R.string.reminder_set, Toast.LENGTH_SHORT ).show();

            }
        }, photoDiary.reminderHour, photoDiary.reminderMinute, false );

        timePickerDialog.setTitle( "Please Choose a time to be reminded" );
        timePickerDialog.show();

    }

    /**
     * Rebuilds a broadcast PendingIntent with the same target class and request code as
     * resumeReminder's. PendingIntent matching ignores extras, so this one matches that alarm and
     * cancels both the alarm and the PendingIntent.
     */
    private void removeReminder()
    {
        Intent alarmIntent = new Intent( getApplicationContext(), AlarmReceiver.class );

        PendingIntent schedulePI = PendingIntent.getBroadcast( getApplicationContext(), remindeRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager am = (AlarmManager) getSystemService( Context.ALARM_SERVICE );
        am.cancel( schedulePI );
        schedulePI.cancel();
    }

    /**
     * Uses the stored hour and minute to start a repeating alarm at the next occurrence of that
     * time, recurring every day. With the default 12:00 the first trigger is the next 12:00:00.
     */
    private void resumeReminder()
    {
        PhotoDiary photoDiary = PhotoDiary.findByContentId(content_id, this);

        final Calendar cal = Calendar.getInstance();
        cal.set( Calendar.HOUR_OF_DAY, photoDiary.reminderHour );
        cal.set( Calendar.MINUTE, photoDiary.reminderMinute );
        cal.set( Calendar.SECOND, 0 );
        if ( cal.getTimeInMillis() <= System.currentTimeMillis() )
        {
            cal.add( Calendar.DAY_OF_MONTH, 1 );
        }
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService( Context.ALARM_SERVICE );
        PendingIntent scheduleIntent = null;
        Intent intent = new Intent( getApplicationContext(), AlarmReceiver.class );
        intent.putExtra( "EXTRA_DIARY_REMINDER", 10L );
        intent.putExtra( PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id );
        scheduleIntent = PendingIntent.getBroadcast(
                getApplicationContext(), remindeRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        am.setRepeating( AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, scheduleIntent );
        Toast.makeText( this, R.string.diary_resumed, Toast.LENGTH_SHORT ).show();
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Its positive button opens lock
     * configuration for the photo diary, and the negative button only closes it.
     */
    private AlertDialog.Builder setLockScreenDialog()
    {
        return new AlertDialog.Builder( this )
                .setTitle( R.string.reminder_set_password_title )
                .setMessage( R.string.reminder_set_password_text_clinical )
                .setCancelable( false )
                .setPositiveButton( R.string.set_password, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        LockScreen.showConfigureLockScreenForPhotoDiary( PhotoDiaryToesActivity.this, "LOCK_TYPE_RECENTS_BOOKMARKS" );
                        dialog.dismiss();
                    }
                } )
                .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                    }
                } );
    }

    /**
     * The arguments are set again on the fragment here. commitAllowingStateLoss lets the replace
     * go through from onActivityResult or dialog callbacks even after state is saved, at the risk
     * of the change being lost if the activity is recreated.
     */
    private void swapFragment( final Fragment fragment, final Bundle bundle )
    {
        fragment.setArguments( bundle );
        getSupportFragmentManager().beginTransaction().replace( R.id.container, fragment ).commitAllowingStateLoss();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch restarts the inactivity timer of LockScreenTask.
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
