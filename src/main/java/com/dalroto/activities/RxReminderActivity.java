/*
 * Lets the user create or edit the refill reminder tied to one brand. It fills the form from a
 * stored prescription when one exists and writes the form back on save. onCreate picks the record
 * by prescription id or else by brand id, fills the boxes, and only then attaches listeners that
 * set hasChanged on any edit. While that flag is set, leaving by back or the toolbar home button
 * asks for confirmation. Saving parses the numeric boxes, derives the reminder date from remaining
 * quantity, daily dosage and lead days, stores the record and refreshes its notification.
 */
package com.dalroto.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.dalroto.LockScreen;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.URLImageViewHelper;
import com.dalroto.model.Brand;
import com.dalroto.model.RxPrescription;
import com.dalroto.utils.DateUtils;
import com.dalroto.utils.ToolbarUtil;

import java.util.Calendar;
import java.util.Date;

import org.orman.mapper.C;

public class RxReminderActivity extends AppCompatActivity {
   public static final String EXTRA_BRAND_ID = "EXTRA_BRAND_ID";
   public static final String EXTRA_RX_PRESCRIPTION_ID = "EXTRA_RX_PRESCRIPTION_ID";

   private EditText rxNameBox;
   private EditText rxNumberBox;
   private EditText rxQuantityBox;
   private EditText rxDosageBox;
   private EditText rxQuantityRemainingBox;
   private EditText rxDaysAheadBox;
   private EditText rxPharmacyBox;
   private EditText rxPhoneBox;
   private Switch rxEnabledSwitch;

   private Toast savedToast;
   private Toast invalidEntryToast;

   private RxPrescription prescription;

   /**
    * Set by any text or switch change once the listeners are attached, and cleared only by a save
    * press.
    */
   private boolean hasChanged = false;
   /**
    * One watcher is shared by all eight text boxes; any of its three callbacks marks the form as
    * changed.
    */
   private TextWatcher inputChangeWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         hasChanged = true;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         hasChanged = true;
      }

      @Override
      public void afterTextChanged(Editable s) {
         hasChanged = true;
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.rx_reminder);
      ToolbarUtil.setupToolbar(this);


      rxNameBox = (EditText) findViewById(R.id.rx_name);
      rxNumberBox = (EditText) findViewById(R.id.rx_number);
      rxQuantityBox = (EditText) findViewById(R.id.rx_quantity);
      rxDosageBox = (EditText) findViewById(R.id.rx_dosage);
      rxQuantityRemainingBox = (EditText) findViewById(R.id.rx_quantity_remaining);
      rxDaysAheadBox = (EditText) findViewById(R.id.days_ahead);
      rxPharmacyBox = (EditText) findViewById(R.id.pharmacy);
      rxPhoneBox = (EditText) findViewById(R.id.phone);
      rxEnabledSwitch = (Switch) findViewById(R.id.enabled);
      savedToast = Toast.makeText(this, R.string.save_reminder, Toast.LENGTH_SHORT);
      invalidEntryToast = Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT);

      Intent intent = getIntent();

      // Zero is the default when the extra is absent, so it means no prescription id was passed.
      long rxId = intent.getLongExtra(EXTRA_RX_PRESCRIPTION_ID, 0);

      // A prescription id takes priority; without one the brand id is used to find that brand's
      // prescription.
      if (rxId != 0) {
         prescription = RxPrescription.findById(RxPrescription.class, rxId);
         loadFromSavedPrescription(prescription);
      } else {
         long brandId = intent.getLongExtra(EXTRA_BRAND_ID, 0);

         // With neither id there is no record to edit, so the activity closes before the banner or
         // listeners are set up.
         if (brandId == 0) {
            finish();
            return;
         }

         // If the brand has no saved prescription, a new one bound to the brand is used, so the
         // form starts empty and the first save creates the record.
         prescription = RxPrescription.find(RxPrescription.class, C.eq("brand", brandId));
         if (prescription == null) {
            prescription = new RxPrescription();
            prescription.brand = Brand.findById(Brand.class, brandId);
         } else {
            loadFromSavedPrescription(prescription);
         }
      }

      ImageView logo = (ImageView) findViewById(R.id.logo_view);
      // Every path above leaves prescription.brand set; the banner image comes from the brand's
      // alphaParent.
      URLImageViewHelper.setUrlDrawable(logo, prescription.brand.alphaParent().getBannerImageURL(this));

      // Attached after the form is filled, so the setText and setChecked calls in
      // loadFromSavedPrescription do not count as user changes.
      rxNameBox.addTextChangedListener(inputChangeWatcher);
      rxNumberBox.addTextChangedListener(inputChangeWatcher);
      rxQuantityBox.addTextChangedListener(inputChangeWatcher);
      rxDosageBox.addTextChangedListener(inputChangeWatcher);
      rxQuantityRemainingBox.addTextChangedListener(inputChangeWatcher);
      rxDaysAheadBox.addTextChangedListener(inputChangeWatcher);
      rxPharmacyBox.addTextChangedListener(inputChangeWatcher);
      rxPhoneBox.addTextChangedListener(inputChangeWatcher);
      rxEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            hasChanged = true;
         }
      });

      // lock screen if launching from notification
      if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) &&
              LockScreen.isRecentsAndBookmarksEnabled(this)) {
         LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // setIntent is needed so the getIntent call below reads the extras of this new launch rather
      // than the one from onCreate.
      setIntent(intent);

      // lock screen if launching from notification
      if (getIntent().getBooleanExtra(ReminderActivity.EXTRA_LAUNCH_FROM_NOTIFICATION, false) &&
              LockScreen.isRecentsAndBookmarksEnabled(this)) {
         LockScreen.showLockScreen(this, ViewBrandActivity.authRequestCode);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            if (hasChanged) {
               displayExitConfirmDialog();
            }
            else {
               finish();
            }
            // Returns false even after handling home, so the event is not reported as consumed.
            return false;
      }
      return false;
   }

   @Override
   public void onUserInteraction() {
      super.onUserInteraction();
      // Any touch or key restarts the lock screen's inactivity timer.
      LockScreenTask.reset_start_Dynamic_Timer();
   }

   @Override
   public void onBackPressed() {
      if (hasChanged) {
         displayExitConfirmDialog();
      }
      else {
         super.onBackPressed();
      }
   }

   private void loadFromSavedPrescription(RxPrescription prescription) {
      // updateQuantities runs on the model before its values are copied into the boxes.
      prescription.updateQuantities();
      rxNameBox.setText(prescription.name);
      rxNumberBox.setText(String.valueOf(prescription.number));
      rxQuantityBox.setText(String.valueOf(prescription.quantity));
      rxDosageBox.setText(String.valueOf(prescription.dosagePerDay));
      rxQuantityRemainingBox.setText(String.valueOf(prescription.quantityRemaining));
      rxDaysAheadBox.setText(String.valueOf(prescription.daysAhead));
      rxPharmacyBox.setText(prescription.pharmacy);
      rxPhoneBox.setText(prescription.phone);
      rxEnabledSwitch.setChecked(prescription.enabled);
   }

   public void onSavePress(View card) {
      // The change flag is cleared in savePrescription, and only once the record is stored.
      savePrescription();
   }

   private void savePrescription() {
      // Fields are assigned in order, so if a later number fails to parse, the earlier values are
      // already written to the in-memory prescription, but save and the notification update are
      // skipped and the invalid-entry toast is shown.
      try {
         prescription.name = rxNameBox.getText().toString();
         prescription.pharmacy = rxPharmacyBox.getText().toString();
         prescription.phone = rxPhoneBox.getText().toString();
         prescription.number = Integer.parseInt(rxNumberBox.getText().toString());
         prescription.quantity = Integer.parseInt(rxQuantityBox.getText().toString());
         prescription.dosagePerDay = Integer.parseInt(rxDosageBox.getText().toString());
         prescription.quantityRemaining = Integer.parseInt(rxQuantityRemainingBox.getText().toString());
         prescription.daysAhead = Integer.parseInt(rxDaysAheadBox.getText().toString());
         prescription.enabled = rxEnabledSwitch.isChecked();
         // Records today's date at midnight, so all changes on the same day get the same value.
         prescription.lastChanged = DateUtils.dateAtMidnight(new Date(System.currentTimeMillis()));
         // Built from the values just parsed, so the date follows what the user typed.
         prescription.reminderDate = calculateReminderDate(prescription.quantityRemaining, prescription.dosagePerDay, prescription.daysAhead);
         prescription.save();
         hasChanged = false;

         // Runs only after save succeeds and uses the application context rather than the
         // activity.
         prescription.updateNotification(getApplicationContext());

         savedToast.show();
      } catch (NumberFormatException e) {
         Log.d("RxReminderActivity", "Invalid Rx Inputs");
         invalidEntryToast.show();
      } catch (ArithmeticException e) {
         Log.d("RxReminderActivity", "Invalid Rx Inputs");
         invalidEntryToast.show();
      }
   }

   /**
    * Adds whole days of supply left, minus the lead days, to the current time. For example, 30
    * remaining at 2 per day with 5 days ahead gives 15 - 5 = 10 days from now. Integer division
    * drops partial days, so 7 at 2 per day counts as 3. A negative result gives a past date, and
    * the time of day stays the current one.
    */
   private Date calculateReminderDate(int quantityRemaining, int dosagePerDay, int daysAhead) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(System.currentTimeMillis());
      cal.add(Calendar.DATE, quantityRemaining/dosagePerDay - daysAhead);
      return cal.getTime();
   }

   /**
    * The dialog cannot be cancelled, so the user must pick a button. The button labelled yes
    * leaves through the superclass back handling, skipping this class's onBackPressed so the
    * prompt is not shown again. The other button only dismisses the dialog.
    */
   private void displayExitConfirmDialog() {
      AlertDialog confirmDialog = new AlertDialog.Builder(this)
              .setTitle(R.string.rx_reminder_act_exit_confirm_title)
              .setMessage(R.string.rx_reminder_act_exit_confirm)
              .setCancelable(false)
              .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    RxReminderActivity.super.onBackPressed();
                 }
              })
              .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                 }
              })
              .create();
      confirmDialog.show();
   }
}
