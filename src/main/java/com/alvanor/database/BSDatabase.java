/*
 * Opens the app's SQLite database through the orman mapper and brings an older stored schema up to
 * the current entity definitions. initialize reads the database name and version from the manifest
 * meta-data, builds the connection, registers the model classes and starts the mapping session.
 * The connection's upgrade callback only records that an upgrade is due and the version it came
 * from. Once the session has started, initialize passes that version to upgrade, whose switch
 * falls through from the stored version's case to the last one, issuing ALTER TABLE statements
 * built from each entity's generated table and column names.
 */
package com.alvanor.database;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.dalroto.LockScreen;
import com.dalroto.model.AvailabilityCondition;
import com.dalroto.model.Bookmark;
import com.dalroto.model.Brand;
import com.dalroto.model.ClinicalDiary;
import com.dalroto.model.ClinicalDiaryEntry;
import com.dalroto.model.ClinicalDiaryEntryAnswer;
import com.dalroto.model.ClinicalReminder;
import com.dalroto.model.ClinicalReminderSet;
import com.dalroto.model.Content;
import com.dalroto.model.Diary;
import com.dalroto.model.DiaryEntry;
import com.dalroto.model.DiaryType;
import com.dalroto.model.DiaryTypeLabel;
import com.dalroto.model.DoseImage;
import com.dalroto.model.DoseImageLog;
import com.dalroto.model.EncryptInfo;
import com.dalroto.model.Field;
import com.dalroto.model.FieldOption;
import com.dalroto.model.FormData;
import com.dalroto.model.FormDescription;
import com.dalroto.model.GenericDiaryNotifications;
import com.dalroto.model.GenericReminder;
import com.dalroto.model.GenericReminderDate;
import com.dalroto.model.GenericReminderDayOfWeek;
import com.dalroto.model.GenericReminderDose;
import com.dalroto.model.GenericReminderIntentAction;
import com.dalroto.model.GenericReminderInterval;
import com.dalroto.model.HealthCameraImage;
import com.dalroto.model.HealthImage;
import com.dalroto.model.HealthNote;
import com.dalroto.model.HealthWebsite;
import com.dalroto.model.LockBoxItemTracker;
import com.dalroto.model.PDF;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryHCPPatient;
import com.dalroto.model.Recent;
import com.dalroto.model.Reminder;
import com.dalroto.model.ReminderData;
import com.dalroto.model.ReminderDose;
import com.dalroto.model.ReminderInt;
import com.dalroto.model.ReminderIntentAction;
import com.dalroto.model.RequestLog;
import com.dalroto.model.RxPrescription;
import com.dalroto.model.WhiteListEntry;

import org.orman.dbms.sqliteandroid.SQLiteAndroid;
import org.orman.mapper.Entity;
import org.orman.mapper.MappingSession;
import org.orman.mapper.PhysicalNamingPolicy;
import org.orman.sql.Query;

/**
 * Holds the process-wide connection and the upgrade state in static members; callers reach it only
 * through the static initialize method.
 */
public class BSDatabase {

    /**
     * The connection passed to MappingSession.registerDatabase; it is assigned each time the
     * constructor below runs and stays null if reading the manifest meta-data throws first.
     */
    static SQLiteAndroid _db;
    /**
     * Set to true only by the onUpgrade override below; initialize reads it after
     * MappingSession.start to decide whether to run the column migrations, and nothing in this
     * class sets it back to false.
     */
    static boolean _shouldUpgrade;
    /**
     * The version the stored database had before the open-helper upgrade, as passed to onUpgrade;
     * upgrade switches on it, so a value of 9 runs the steps for versions 9 through 16.
     */
    static int _oldVersion;

    /**
     * Must run before any entity class is queried or saved. The order inside is fixed: construct
     * the connection, register the entities, register the database, set the naming policy, start
     * the session, then run upgrade, because upgrade looks up entity metadata that exists only
     * once the session has started. Errors are not rethrown: a missing package or absent meta-data
     * leaves the session unstarted and only prints a stack trace.
     */
    public static void initialize(Context context) {
        Log.i("DATABASE", "DATABASE INITIALIZED");
        try {
            // Android leaves metaData null when the application element declares no meta-data
            // entries; in that case the next line throws the NullPointerException that is caught
            // at the end of this method.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.getString returns null when the key is absent, and nothing here checks for
            // that, so a null name would go straight into the constructor.
            String name = metaData.getString("BS_DB_NAME");
            // Bundle.getInt returns 0 when the key is absent. This is the target schema version:
            // raising it in the manifest is what makes the stored database report an older version
            // through onUpgrade, and it is passed on to upgrade as newVersion.
            int version = metaData.getInt("BS_DB_VERSION");
            // The anonymous subclass exists only to catch the upgrade callback. The open-helper
            // calls onUpgrade when the version stored in the database file is lower than the
            // version given here, and the real schema changes are left for later.
            _db = new SQLiteAndroid(context, name, version) {
                // Remember the old version so upgrade() can add new columns once the mapping session has started
                @Override
                public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                    // The superclass's own upgrade handling runs first, so whatever it does to the
                    // schema has already happened before upgrade adds its columns.
                    super.onUpgrade(database, oldVersion, newVersion);
                    _shouldUpgrade = true;
                    // Only oldVersion is kept; initialize already holds the new version from the
                    // manifest and passes it on itself.
                    _oldVersion = oldVersion;
                }
            };
            // Register entities
            MappingSession.registerEntity(Bookmark.class);
            // Each model class is registered before registerDatabase and start. The getEntity
            // lookups in upgrade for Brand, Content, Reminder and the other altered classes depend
            // on those classes being in this list.
            MappingSession.registerEntity(Brand.class);
            MappingSession.registerEntity(Content.class);
            MappingSession.registerEntity(Recent.class);
            MappingSession.registerEntity(Reminder.class);
            MappingSession.registerEntity(ReminderDose.class);
            MappingSession.registerEntity(ReminderInt.class);
            MappingSession.registerEntity(ReminderIntentAction.class);
            MappingSession.registerEntity(ReminderData.class);
            MappingSession.registerEntity(RequestLog.class);
            MappingSession.registerEntity(HealthNote.class);
            MappingSession.registerEntity(HealthImage.class);
            MappingSession.registerEntity(HealthCameraImage.class);
            MappingSession.registerEntity(HealthWebsite.class);
            MappingSession.registerEntity(ClinicalReminder.class);
            MappingSession.registerEntity(ClinicalReminderSet.class);
            MappingSession.registerEntity(PDF.class);
            MappingSession.registerEntity(Diary.class);
            MappingSession.registerEntity(DiaryEntry.class);
            MappingSession.registerEntity(DiaryType.class);
            MappingSession.registerEntity(DiaryTypeLabel.class);
            MappingSession.registerEntity(GenericReminder.class);
            MappingSession.registerEntity(GenericReminderDate.class);
            MappingSession.registerEntity(GenericReminderDayOfWeek.class);
            MappingSession.registerEntity(GenericReminderInterval.class);
            MappingSession.registerEntity(GenericReminderIntentAction.class);
            MappingSession.registerEntity(LockBoxItemTracker.class);
            MappingSession.registerEntity(RxPrescription.class);
            MappingSession.registerEntity(DoseImageLog.class);
            MappingSession.registerEntity(DoseImage.class);
            MappingSession.registerEntity(ClinicalDiary.class);
            MappingSession.registerEntity(ClinicalDiaryEntry.class);
            MappingSession.registerEntity(FormData.class);
            MappingSession.registerEntity(FormDescription.class);
            MappingSession.registerEntity(EncryptInfo.class);
            MappingSession.registerEntity(WhiteListEntry.class);
            MappingSession.registerEntity(Field.class);
            MappingSession.registerEntity(AvailabilityCondition.class);
            MappingSession.registerEntity(FieldOption.class);
            MappingSession.registerEntity(ClinicalDiaryEntryAnswer.class);
            MappingSession.registerEntity(PhotoDiary.class);
            MappingSession.registerEntity(PhotoDiaryEntry.class);
            MappingSession.registerEntity(PhotoDiaryHCPPatient.class);
            MappingSession.registerEntity(GenericReminderDose.class);
            MappingSession.registerEntity(GenericDiaryNotifications.class);
            // Register database
            MappingSession.registerDatabase(_db);
            // Set table name policy
            PhysicalNamingPolicy policy = new PhysicalNamingPolicy().pluralize(true);
            // Table names are pluralized from the class names. The hand-written SQL in the
            // version-11 step names reminder_doses and reminders directly, so it depends on this
            // policy. The ALTER TABLE steps avoid that dependence by asking each entity for its
            // generated name.
            MappingSession.getConfiguration().setTableNamePolicy(policy);
            // Start
            MappingSession.start();

            // This is logged only after start returns, so it marks a started session; it says
            // nothing about the migrations that follow.
            Log.i("DATABASE","DATABASE INITIALIZED SUCCESSFULLY");

            // True only when onUpgrade fired during this run. With an unchanged version the flag
            // stays false and upgrade is skipped.
            if (_shouldUpgrade) {
                // Do any additional upgrade stuff
                upgrade(context, _oldVersion, version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // getApplicationInfo throws this when the package name is not found. The trace is
            // printed and initialize returns without starting the session.
            e.printStackTrace();
        } catch(NullPointerException e) {
            // Catches a null dereference anywhere in the try block, including inside upgrade after
            // the session has started. These are also only printed, so a failing migration step
            // skips the steps after it and the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Makes the changes each later schema version needs, starting from the stored version. Every
     * step depends on the entity lookups below, which need a started mapping session. context is
     * used only by the version-14 step.
     */
    private static void upgrade(Context context, int oldVersion, int newVersion) {
        // Metadata for each table that the steps alter is fetched once, up front. getGeneratedName
        // gives the physical table name under the pluralizing policy, and
        // getFieldByName(...).getGeneratedName() turns a Java field name into its physical column
        // name.
        Entity mrebrand = MappingSession.getEntity(Brand.class);
        Entity mrecontent = MappingSession.getEntity(Content.class);
        Entity mrereminder = MappingSession.getEntity(Reminder.class);
        Entity mrehealthimage = MappingSession.getEntity(HealthImage.class);
        Entity mrehealthwebsite = MappingSession.getEntity(HealthWebsite.class);
        Entity mreDiaryType = MappingSession.getEntity(DiaryType.class);
        Entity mreDiaryLabel = MappingSession.getEntity(DiaryTypeLabel.class);
        Entity mreDiary = MappingSession.getEntity(Diary.class);
        Entity mreReminderDose = MappingSession.getEntity(ReminderDose.class);
        Entity mreDoseImageLog = MappingSession.getEntity(DoseImageLog.class);
        Entity mreDoseImage = MappingSession.getEntity(DoseImage.class);
        MappingSession.getEntity(ClinicalDiary.class);
        Entity mreGenericReminder = MappingSession.getEntity(GenericReminder.class);
        Entity mrePhotoDiaryEntry = MappingSession.getEntity(PhotoDiaryEntry.class);

        // No case ends in break, so control enters at the stored version and falls through every
        // later case to the end. For example, an oldVersion of 14 runs case 14 (four generic
        // reminder columns, searchPlaceHolderText, and turning off recents and the lock box), then
        // case 15 (showBrandBanner), then case 16 (caption and photoURL). A stored version with no
        // matching case, such as 0 or anything above 16, runs nothing.
        switch (oldVersion) {
            // Entered only from version 1, the oldest schema handled here. It adds the Brand,
            // Content and Reminder columns and then falls into case 2 and every case after it.
            case 1:
            // UPGRADING FROM VERSION 1 =======================================================================
            {
                // Update brand definition to include new attributes
                {
                    // Add languageCode column
                    String f = "languageCode";
                    // Each step is a single ALTER TABLE ... ADD COLUMN that gives only a column
                    // name and no type. SQLite accepts this and fills the new column with NULL for
                    // existing rows. SQLite rejects a column name the table already has, so each
                    // name must be new to the table at this version.
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add shouldSaveLogin column
                    f = "shouldSaveLogin";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add isLoggedIn column
                    f = "isLoggedIn";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add country column
                    f = "country";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add isTimedRelease column
                    f = "isTimedRelease";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add timedActionsBegan column
                    f = "timedActionsBegan";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add notes column
                    f = "notes";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add timedReleaseImageURL column
                    f = "timedReleaseImageURL";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add loadAlertText column
                    f = "loadAlertText";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add shouldShowLoadAlertEveryLoad column
                    f = "shouldShowLoadAlertEveryLoad";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add hasShownLoadAlert column
                    f = "hasShownLoadAlert";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                    // Add areRemindersTiedToTimedRelease column
                    f = "areRemindersTiedToTimedRelease";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                }
                // Update Content definition
                {
                    // Add timeShownAfter column
                    String f = "timeShownAfter";
                    // The Content steps follow the same pattern, building the statement from the
                    // Content entity's names and running it through the Content class.
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add isShown column
                    f = "isShown";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add isLockBoxEnabled column
                    f = "isLockBoxEnabled";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add canSaveToImages column
                    f = "canSaveToImages";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add showFirstLoadHighlight column
                    f = "showFirstLoadHighlight";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add isCopay column
                    f = "isCopay";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add pdfEmailAddresses column
                    f = "pdfEmailAddresses";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                }
                // Update reminder definition to include new attributes
                {
                    // Add label1 column
                    String f = "label1";
                    // Reminder gains sixteen columns in this step, from label1 through
                    // measurement. Each string given to getFieldByName is looked up as a Java
                    // field name on Reminder, not as a column name.
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add label2 column
                    f = "label2";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add label3 column
                    f = "label3";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add label4 column
                    f = "label4";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add notes column
                    f = "notes";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add selectedDoseId column
                    f = "selectedDoseId";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add doseLabel column
                    f = "doseLabel";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add datePickerType column
                    f = "datePickerType";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add supplementalDosingHeader column
                    f = "supplementalDosingHeader";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add supplementalDosingDetailLabel column
                    f = "supplementalDosingDetailLabel";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add supplementalDosingLabel column
                    f = "supplementalDosingLabel";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add supplementalDosingUrl column
                    f = "supplementalDosingUrl";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add supplementalDosingFooter column
                    f = "supplementalDosingFooter";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add supplementalBrand column
                    f = "supplementalBrand";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add supplementalParent column
                    f = "supplementalParent";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                    // Add measurement column
                    f = "measurement";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
            }
            // Reached from version 2, or by falling through from case 1; it adds one Brand column
            // and one Content column.
            case 2:
            // UPGRADE FROM VERSION 2 =======================================================================
            {
                // Update brand definition
                {
                    // Add diaryIntroText column
                    String f = "diaryIntroText";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                }

                // Update Content definition
                {
                    // Add isForm column
                    String f = "isForm";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                }
            }

            // Reached from version 3 or by fall-through. canShareBlindEmail is added to both the
            // Brand and the Content tables, each through its own entity's names, and health images
            // gain isCopay and isDiscount.
            case 3:
            {
                // update brand definition
                {
                    // Add canShareBlindEmail column
                    String f = "canShareBlindEmail";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(), mrebrand.getFieldByName(f).getGeneratedName());
                    Brand.execute(new Query(script));
                }
                // update content definition
                {
                    // Add isDiscount column
                    String f = "isDiscount";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add canShareBlindEmail column
                    f = "canShareBlindEmail";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add canShareEmail column
                    f = "canShareEmail";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add canShareText column
                    f = "canShareText";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // Add canShareTwitter column
                    f = "canShareTwitter";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));

                }
                // update healthimage definition
                {
                    // Add isCopay column
                    String f = "isCopay";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthimage.getGeneratedName(), mrehealthimage.getFieldByName(f).getGeneratedName());
                    HealthImage.execute(new Query(script));
                    // Add isDiscount column
                    f = "isDiscount";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthimage.getGeneratedName(), mrehealthimage.getFieldByName(f).getGeneratedName());
                    HealthImage.execute(new Query(script));
                }
            }
            // Reached from version 4 or by fall-through. The second block adds drugPhotoUri to the
            // reminder table, not to the diary type table.
            case 4:
            // UPGRADE FROM VERSION 4 =======================================================================
            {
                // update DiaryType definition
                {
                    // Add title column
                    String f = "title";
                    // In every step, the class that executes the statement is the same entity the
                    // table and column names were taken from, here DiaryType.
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mreDiaryType.getGeneratedName(), mreDiaryType.getFieldByName(f).getGeneratedName());
                    DiaryType.execute(new Query(script));
                }
                {
                    // Add drugPhotoUri column
                    String f = "drugPhotoUri";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(), mrereminder.getFieldByName(f).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
            }
            // Adds diaryNotificationsEnabled to Brand for any stored version from 1 to 5.
            case 5: {
                // Update brand entity
                {
                    String f = "diaryNotificationsEnabled";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(),
                                    mrebrand.getFieldByName(f).getGeneratedName()
                            );
                    Brand.execute(new Query(script));
                }
            }
            // Adds contentId to health images for any stored version up to 6.
            case 6: {
                // Update health image
                {
                    // Add contentId column
                    String f = "contentId";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthimage.getGeneratedName(), mrehealthimage.getFieldByName(f).getGeneratedName());
                    HealthImage.execute(new Query(script));
                }
            }
            // The version-7 step touches four tables: three DiaryType columns, cardNumber and
            // groupNumber on both health images and health websites, and pdfPage plus
            // passCredentials on Content.
            case 7: {
                // update diary type def
                {
                    String f = "diaryTypeId";
                    // SQLite appends each added column at the end of the table, so diaryTypeId,
                    // chartTitle and maxPickerValue land in that physical order.
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mreDiaryType.getGeneratedName(), mreDiaryType.getFieldByName(f).getGeneratedName());
                    DiaryType.execute(new Query(script));
                    f = "chartTitle";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mreDiaryType.getGeneratedName(), mreDiaryType.getFieldByName(f).getGeneratedName());
                    DiaryType.execute(new Query(script));
                    f = "maxPickerValue";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mreDiaryType.getGeneratedName(), mreDiaryType.getFieldByName(f).getGeneratedName());
                    DiaryType.execute(new Query(script));
                }
                // Update health image
                {
                    // Add cardNumber column
                    String f = "cardNumber";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthimage.getGeneratedName(), mrehealthimage.getFieldByName(f).getGeneratedName());
                    HealthImage.execute(new Query(script));
                    // Add groupNumber column
                    f = "groupNumber";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthimage.getGeneratedName(), mrehealthimage.getFieldByName(f).getGeneratedName());
                    HealthImage.execute(new Query(script));
                }
                // Update health websites
                {
                    // Add cardNumber column
                    String f = "cardNumber";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthwebsite.getGeneratedName(), mrehealthwebsite.getFieldByName(f).getGeneratedName());
                    HealthWebsite.execute(new Query(script));
                    // Add groupNumber column
                    f = "groupNumber";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthwebsite.getGeneratedName(), mrehealthwebsite.getFieldByName(f).getGeneratedName());
                    HealthWebsite.execute(new Query(script));
                }
                // Update Content
                {
                    // add pdfPage variable
                    String f = "pdfPage";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    f = "passCredentials";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                }
            }

            // Adds didRate and didUnderstand to Content.
            case 8:
            {
                // add content variables
                {
                    // did rate
                    String f = "didRate";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                    // did understand
                    f = "didUnderstand";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                }
            }
            // Adds notificationType to Diary, notice to Reminder and seq to ReminderDose. The
            // reminder_doses rebuild in case 11 copies columns by position, so the column set left
            // by this step is what that copy receives.
            case 9:
            {
                // update to add notification type
                {
                    String f = "notificationType";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mreDiary.getGeneratedName(),
                                    mreDiary.getFieldByName(f).getGeneratedName());
                    Diary.execute(new Query(script));
                }
                // update to add reminder.notice
                {
                    String field = "notice";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
                // reminderDose
                {
                    String field = "seq";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mreReminderDose.getGeneratedName(),
                                    mreReminderDose.getFieldByName(field).getGeneratedName());
                    ReminderDose.execute(new Query(script));
                }
            }
            // Adds four Reminder columns, each in its own block so the local names field and
            // script can be declared again.
            case 10:
            {
                // reminders update

                {
                    String field = "showDosingImages";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
                {
                    String field = "showInstructions";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
                {
                    String field = "drugImageLabel";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }

                {
                    String field = "instructions";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
            }
            // The version-11 step mixes ALTER TABLE additions with a full rebuild of the reminder
            // dose table.
            case 11:
            {
                // diary
                {
                    // label updates
                    String field = "sortNumber";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mreDiaryLabel.getGeneratedName(),
                                    mreDiaryLabel.getFieldByName(field).getGeneratedName());
                    DiaryTypeLabel.execute(new Query(script));
                }
                {
                    // Rebuild the reminder_doses table, copying the existing rows back from a temporary table
                    String[] scripts = {
                            "CREATE TABLE temp_table AS SELECT * FROM reminder_doses;",
                            "DROP TABLE reminder_doses;",
                            "CREATE TABLE reminder_doses (amount TEXT, reminder INTEGER, photo_local_path TEXT, photo_url TEXT, seq INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, FOREIGN KEY (reminder) REFERENCES reminders (id));",
                            "INSERT INTO reminder_doses SELECT * FROM temp_table;",
                            "DROP TABLE temp_table;"
                    };
                    // Each statement is passed as its own query, because a single query runs
                    // only its first statement.
                    for (String script : scripts) {
                        // The five statements run strictly in order: copy the rows to temp_table,
                        // drop the original, recreate it with an id primary key and a foreign key
                        // to reminders, copy the rows back with INSERT ... SELECT *, then drop the
                        // copy. The copy-back matches columns by position, so the existing table
                        // must have exactly six columns in the order amount, reminder,
                        // photo_local_path, photo_url, seq, id. These names are written into the
                        // SQL rather than taken from the entity.
                        ReminderDose.execute(new Query(script));
                    }
                }
                {
                    // dose image log updates
                    String field = "enabled";
                    // After the rebuild, DoseImageLog gains enabled, and DoseImage gains visible,
                    // data_id and dose_strength in the blocks that follow.
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mreDoseImageLog.getGeneratedName(),
                                    mreDoseImageLog.getFieldByName(field).getGeneratedName());
                    DoseImageLog.execute(new Query(script));
                }
                {
                    // dose image updates
                    String field = "visible";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mreDoseImage.getGeneratedName(),
                                    mreDoseImage.getFieldByName(field).getGeneratedName());
                    DoseImage.execute(new Query(script));
                }
                {
                    // data_id and dose_strength are passed to getFieldByName exactly as written;
                    // the column name comes from the entity's generated name.
                    String field = "data_id";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mreDoseImage.getGeneratedName(),
                                    mreDoseImage.getFieldByName(field).getGeneratedName());
                    DoseImage.execute(new Query(script));
                }
                {
                    String field = "dose_strength";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mreDoseImage.getGeneratedName(),
                                    mreDoseImage.getFieldByName(field).getGeneratedName());
                    DoseImage.execute(new Query(script));
                }

            }
            // Adds preContentPersist to Brand, rxNumber, pharmacistName and phoneNumber to
            // Reminder, and timeReleasePinned plus availableForBornOn to Content.
            case 12:
            {
                // brand updates
                {
                    String field = "preContentPersist";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(),
                                    mrebrand.getFieldByName(field).getGeneratedName());
                    Brand.execute(new Query(script));
                }
                // reminders
                {
                    String field = "rxNumber";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
                {
                    String field = "pharmacistName";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
                {
                    String field = "phoneNumber";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }
                // content
                {
                    String field = "timeReleasePinned";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(),
                                    mrecontent.getFieldByName(field).getGeneratedName());
                    Content.execute(new Query(script));
                }
                {
                    String field = "availableForBornOn";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(),
                                    mrecontent.getFieldByName(field).getGeneratedName());
                    Content.execute(new Query(script));
                }
            }
            // Adds two Brand columns and a content_id column to health websites. Health images
            // received their contentId column earlier, in case 6, through their own entity.
            case 13:
            {
                // brand
                {
                    // is_clinical_flag and clinical_data_url are passed in this form to
                    // getFieldByName.
                    String field = "is_clinical_flag";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(),
                                    mrebrand.getFieldByName(field).getGeneratedName());
                    Brand.execute(new Query(script));
                }
                {
                    String field = "clinical_data_url";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrebrand.getGeneratedName(),
                                    mrebrand.getFieldByName(field).getGeneratedName());
                    Brand.execute(new Query(script));
                }
                // health_websites
                {
                    String field = "content_id";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrehealthwebsite.getGeneratedName(),
                                    mrehealthwebsite.getFieldByName(field).getGeneratedName());
                    HealthWebsite.execute(new Query(script));
                }
            }
            // Besides four generic reminder columns and one Content column, this step changes app
            // settings through LockScreen rather than the database, which is why upgrade takes a
            // Context.
            case 14:
            {
                // generic reminder
                {
                    {
                        String field = "pharmacyName";
                        String script =
                                String.format("ALTER TABLE %s ADD COLUMN %s", mreGenericReminder.getGeneratedName(),
                                        mreGenericReminder.getFieldByName(field).getGeneratedName());
                        GenericReminder.execute(new Query(script));
                    }
                    {
                        String field = "pharmacyPhone";
                        String script =
                                String.format("ALTER TABLE %s ADD COLUMN %s", mreGenericReminder.getGeneratedName(),
                                        mreGenericReminder.getFieldByName(field).getGeneratedName());
                        GenericReminder.execute(new Query(script));
                    }
                    {
                        String field = "rxNumber";
                        String script =
                                String.format("ALTER TABLE %s ADD COLUMN %s", mreGenericReminder.getGeneratedName(),
                                        mreGenericReminder.getFieldByName(field).getGeneratedName());
                        GenericReminder.execute(new Query(script));
                    }
                    {
                        String field = "genericReminderDose";
                        String script =
                                String.format("ALTER TABLE %s ADD COLUMN %s", mreGenericReminder.getGeneratedName(),
                                        mreGenericReminder.getFieldByName(field).getGeneratedName());
                        GenericReminder.execute(new Query(script));
                    }
                }
                // content
                {
                    String f = "searchPlaceHolderText";
                    String script = String.format("ALTER TABLE %s ADD COLUMN %s", mrecontent.getGeneratedName(), mrecontent.getFieldByName(f).getGeneratedName());
                    Content.execute(new Query(script));
                }
                {
                    // Disable recents/bookmarks and the lock box
                    LockScreen.setRecentsAndBookmarksEnabled(context, false);
                    // Both settings are written with the Context passed down from initialize.
                    // Because lower versions fall through to this case, they are turned off on
                    // every upgrade from version 14 or earlier.
                    LockScreen.setLockboxEnabled(context, false);
                }
            }
            // Adds showBrandBanner to Reminder.
            case 15:
            {
                // reminder
                {
                    String field = "showBrandBanner";
                    String script =
                            String.format("ALTER TABLE %s ADD COLUMN %s", mrereminder.getGeneratedName(),
                                    mrereminder.getFieldByName(field).getGeneratedName());
                    Reminder.execute(new Query(script));
                }

            }
            // The last case: every upgrade ends here, whatever version it started from, by adding
            // caption and photoURL to photo diary entries. The next schema version's case goes
            // after this block, also without a break.
            case 16:
            {
                // photo diary entries
                {
                    // Both are declared once and reassigned for each column, unlike the earlier
                    // cases, which scope them to each block.
                    String script;
                    String field;
                    field = "caption";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrePhotoDiaryEntry.getGeneratedName(), mrePhotoDiaryEntry.getFieldByName(field).getGeneratedName());
                    PhotoDiaryEntry.execute(new Query(script));
                    // photoURL is added after caption, so it becomes the table's last column.
                    field = "photoURL";
                    script = String.format("ALTER TABLE %s ADD COLUMN %s", mrePhotoDiaryEntry.getGeneratedName(), mrePhotoDiaryEntry.getFieldByName(field).getGeneratedName());
                    PhotoDiaryEntry.execute(new Query(script));
                }
            }

        }
    }
}
