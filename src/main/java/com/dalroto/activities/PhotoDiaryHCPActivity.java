/*
 * The doctor's toe tracker for the content id in the starting intent. Its patients are kept in
 * the PhotoDiary of that content (created on first use) and listed by PhotoDiaryPatientsAdapter,
 * followed by the signed-in doctor's patients at the photo portal (KerydinAPINetworking.patients);
 * tapping a device patient opens PhotoDiaryPatientToesActivity, a portal patient their portal
 * photos in PhotoDiaryPatientPhotosActivity, and Add Patient creates one. The photos are
 * encrypted, so the patients are shown only behind the lock screen: without a password the user is
 * first asked to set one. The top of the screen is the doctor's account at the photo portal,
 * reached through KerydinAPINetworking: getAvailable loads the portal's links (and, with a token,
 * the signed-in user), after which the doctor can sign in (with a password reset from the sign-in
 * dialog), register as a prescriber, and sign out.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dalroto.KerydinAPINetworking;
import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.adapters.PhotoDiaryPatientsAdapter;
import com.dalroto.model.KerydinPatient;
import com.dalroto.model.KerydinUser;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryHCPPatient;
import com.dalroto.utils.EncryptionUtils;
import com.dalroto.utils.ToolbarUtil;

import java.util.ArrayList;

public class PhotoDiaryHCPActivity extends AppCompatActivity implements PhotoDiaryPatientsAdapter.PatientTapListener {

    /**
     * Intent key telling the photo screens that the photos are a doctor's photos of a patient.
     */
    public static final String IS_HCP_EXTRA = "IS_HCP_EXTRA";
    /**
     * Intent key for the long id of a PhotoDiaryHCPPatient.
     */
    public static final String PATIENT_ID_EXTRA = "PATIENT_ID_EXTRA";
    /**
     * Intent key for the KerydinPatient of a patient at the photo portal.
     */
    public static final String KERYDIN_PATIENT_EXTRA = "KERYDIN_PATIENT_EXTRA";
    /**
     * Intent key for the portal's self link of the photo whose mark the doctor sets.
     */
    public static final String PHOTO_SELF_LINK_EXTRA = "PHOTO_SELF_LINK_EXTRA";

    TextView portalStatusTV;
    Button signInButton;
    Button registerButton;
    Button signOutButton;
    Button addPatientButton;
    RecyclerView patientsRV;
    TextView noPatientsTV;

    long content_id;
    long brandid;
    String lockpass;
    PhotoDiary photoDiary;
    ArrayList<PhotoDiaryHCPPatient> patients;
    ArrayList<KerydinPatient> portalPatients;
    KerydinAPINetworking api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_diary_hcp);
        ToolbarUtil.setupToolbar(this);

        content_id = getIntent().getLongExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0);
        brandid = getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0);

        portalStatusTV = (TextView) findViewById(R.id.hcp_portal_status_tv);
        signInButton = (Button) findViewById(R.id.hcp_sign_in_btn);
        registerButton = (Button) findViewById(R.id.hcp_register_btn);
        signOutButton = (Button) findViewById(R.id.hcp_sign_out_btn);
        addPatientButton = (Button) findViewById(R.id.hcp_add_patient_btn);
        noPatientsTV = (TextView) findViewById(R.id.hcp_no_patients_tv);
        patientsRV = (RecyclerView) findViewById(R.id.hcp_patients_rv);
        patientsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInDialog().show();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDialog().show();
            }
        });
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });
        addPatientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPatientDialog().show();
            }
        });

        api = new KerydinAPINetworking(this);
        // A token left without a user belongs to a session that was signed out here.
        if (KerydinAPINetworking.user == null) {
            KerydinAPINetworking.token = null;
        }
        updatePortalViews();
        // The portal's links must be loaded before signing in or registering.
        api.getAvailable(new KerydinAPINetworking.VolleyCallback() {
            @Override
            public void onSuccess() {
                signInButton.setEnabled(true);
                registerButton.setEnabled(true);
                updatePortalViews();
            }

            @Override
            public void onFailure() {
            }
        });

        // Without a password the user is asked to set one; with one, the patients show at once
        // only while the lock does not apply and the photo key is present.
        if (!LockScreen.isRecentsAndBookmarksEnabled(this)) {
            setLockScreenDialog().show();
        } else if (!LockScreen.shouldShow(this, LockScreen.LOCK_TYPE_RECENTS_BOOKMARKS) && EncryptionUtils.isKeyPresent()) {
            showPatients();
        } else {
            LockScreen.showLockScreen(this, PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PhotoDiaryActivity.PHOTO_DIARY_CONFIG_SCREEN_REQUEST_CODE
                || requestCode == PhotoDiaryActivity.PHOTO_DIARY_LOCK_SCREEN_REQUEST_CODE) {
            // Leaving the password or lock screen without success closes the tracker.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    lockpass = data.getStringExtra(LockScreenActivity.LOCK_SCREEN_PASS);
                }
                showPatients();
            } else {
                finish();
            }
        }
    }

    /**
     * Loads the content's diary, creating it on first use, and lists its patients, then the
     * portal's patients of the signed-in doctor (a row each, by first name).
     */
    private void showPatients() {
        photoDiary = PhotoDiary.findByContentId(content_id, this);
        if (photoDiary == null) {
            photoDiary = new PhotoDiary(true, content_id);
            photoDiary.brand_id = brandid;
            photoDiary.reminderHour = 12;
            photoDiary.reminderMinute = 0;
            photoDiary.save();
        }

        patients = new ArrayList<>();
        for (PhotoDiaryHCPPatient patient : photoDiary.patiententries) {
            patients.add(patient);
        }
        portalPatients = new ArrayList<>();
        if (api.getUser() != null && KerydinAPINetworking.token != null && KerydinAPINetworking.patients != null) {
            portalPatients.addAll(KerydinAPINetworking.patients);
        }
        for (KerydinPatient portalPatient : portalPatients) {
            PhotoDiaryHCPPatient row = new PhotoDiaryHCPPatient();
            row.setFirst_name(portalPatient.getFirst_name());
            patients.add(row);
        }
        PhotoDiaryPatientsAdapter adapter = new PhotoDiaryPatientsAdapter(patients, this);
        adapter.setListener(this);
        patientsRV.setAdapter(adapter);
        noPatientsTV.setVisibility(patients.isEmpty() ? View.VISIBLE : View.GONE);
        addPatientButton.setEnabled(true);
    }

    @Override
    public void onTap(int position) {
        int devicePatients = patients.size() - portalPatients.size();
        if (position >= devicePatients) {
            Intent intent = new Intent(this, PhotoDiaryPatientPhotosActivity.class);
            intent.putExtra(KERYDIN_PATIENT_EXTRA, portalPatients.get(position - devicePatients));
            intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
            intent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(this, PhotoDiaryPatientToesActivity.class);
        intent.putExtra(PATIENT_ID_EXTRA, patients.get(position).id);
        intent.putExtra(PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, content_id);
        intent.putExtra(LockScreenActivity.LOCK_SCREEN_PASS, lockpass);
        startActivity(intent);
    }

    private AlertDialog.Builder addPatientDialog() {
        LinearLayout form = newForm();
        final EditText firstName = addField(form, R.string.hcp_first_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText lastName = addField(form, R.string.hcp_last_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.hcp_add_patient)
                .setView(form)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PhotoDiaryHCPPatient patient = new PhotoDiaryHCPPatient();
                        patient.setFirst_name(firstName.getText().toString());
                        patient.last_name = lastName.getText().toString();
                        patient.photodiary = photoDiary;
                        patient.save();
                        showPatients();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
    }

    /**
     * Shows who is signed in at the portal, and the buttons that fit.
     */
    private void updatePortalViews() {
        KerydinUser user = api.getUser();
        boolean signedIn = user != null && KerydinAPINetworking.token != null;
        if (signedIn) {
            portalStatusTV.setText(getString(R.string.photo_portal_signed_in, user.getFirst_name() + " " + user.getLast_name()));
        } else {
            portalStatusTV.setText(R.string.photo_portal_signed_out);
        }
        signInButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        registerButton.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signOutButton.setVisibility(signedIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Errors of the portal are shown by KerydinAPINetworking itself. The neutral button asks the
     * portal to reset the password of the email typed in.
     */
    private AlertDialog.Builder signInDialog() {
        LinearLayout form = newForm();
        final EditText email = addField(form, R.string.photo_portal_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = addField(form, R.string.photo_portal_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.photo_portal)
                .setView(form)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signIn(email.getText().toString(), password.getText().toString());
                    }
                })
                .setNeutralButton(R.string.reset_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetPassword(email.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
    }

    private void signIn(String email, String password) {
        api.authenticateUser(email, password, new KerydinAPINetworking.LoginCallback() {
            @Override
            public void onloginSuccess() {
                updatePortalViews();
                // Once the patients show (the lock passed), the portal's join them.
                if (photoDiary != null) {
                    showPatients();
                }
            }

            @Override
            public void onloginFail() {
            }
        });
    }

    private void resetPassword(String email) {
        api.resetPassword(email, new KerydinAPINetworking.VolleyCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(PhotoDiaryHCPActivity.this, R.string.photo_portal_password_reset_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure() {
                Toast.makeText(PhotoDiaryHCPActivity.this, R.string.photo_portal_password_reset_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Registers the doctor as a prescriber and signs in with the same email and password.
     */
    private AlertDialog.Builder registerDialog() {
        LinearLayout form = newForm();
        final EditText firstName = addField(form, R.string.hcp_first_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText lastName = addField(form, R.string.hcp_last_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText prescriberId = addField(form, R.string.photo_portal_prescriber_id, InputType.TYPE_CLASS_TEXT);
        final EditText email = addField(form, R.string.photo_portal_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = addField(form, R.string.photo_portal_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.photo_portal_register)
                .setView(form)
                .setPositiveButton(R.string.photo_portal_register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final KerydinUser newUser = new KerydinUser(firstName.getText().toString(), lastName.getText().toString(),
                                "prescriber", prescriberId.getText().toString(), email.getText().toString(), password.getText().toString());
                        api.registerUser(newUser, new KerydinAPINetworking.RegisterCallback() {
                            @Override
                            public void onRegisterSuccess(KerydinUser user) {
                                Toast.makeText(PhotoDiaryHCPActivity.this, R.string.photo_portal_registration_complete, Toast.LENGTH_SHORT).show();
                                signIn(newUser.getEmail(), newUser.getPassword());
                            }

                            @Override
                            public void onRegisterFail(VolleyError error) {
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.button_cancel, null);
    }

    /**
     * The sign-out request still carries the token; the user is forgotten at once, and the token
     * with it the next time the portal is loaded.
     */
    private void signOut() {
        api.signOut();
        KerydinAPINetworking.user = null;
        updatePortalViews();
        if (photoDiary != null) {
            showPatients();
        }
    }

    private LinearLayout newForm() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding / 2, padding, 0);
        return form;
    }

    private EditText addField(LinearLayout form, int hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Its positive button opens lock
     * configuration for the photo diary; cancel closes the tracker.
     */
    private AlertDialog.Builder setLockScreenDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.reminder_set_password_title)
                .setMessage(R.string.reminder_set_password_text)
                .setCancelable(false)
                .setPositiveButton(R.string.set_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LockScreen.showConfigureLockScreenForPhotoDiary(PhotoDiaryHCPActivity.this, LockScreen.LOCK_TYPE_RECENTS_BOOKMARKS);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        LockScreenTask.reset_start_Dynamic_Timer();
    }
}
