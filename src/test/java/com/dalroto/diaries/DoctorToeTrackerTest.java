/*
 * Drives the doctors' photo diary end to end under Robolectric against the stub server. One test
 * covers the portal's sign-in, password reset, sign-out and registration dialogs. Another adds a
 * local patient, takes a toe photo, then crops, draws, rates and views it. A third lists the
 * signed-in doctor's portal patient and sends a mark for that patient's photo back to the portal.
 * `markCoverage` walks the preview fragment through its keep presses, `fill` types into dialog
 * inputs in order, and `stroke` sends one touch gesture. `portalAnswers` and `portalMark` query
 * the portal over HTTP with the session token in `KerydinAPINetworking.token`, so the server's own
 * state is checked and not only the screen.
 */
package com.dalroto.diaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalroto.DrawingView;
import com.dalroto.KerydinAPINetworking;
import com.dalroto.R;
import com.dalroto.activities.ConfigureLockScreenActivity;
import com.dalroto.activities.PhotoDiaryHCPActivity;
import com.dalroto.activities.PhotoDiaryPatientPhotosActivity;
import com.dalroto.activities.PhotoDiaryPatientToesActivity;
import com.dalroto.activities.PhotoDiaryTake;
import com.dalroto.activities.PhotoDiaryViewPatientPhotoActivity;
import com.dalroto.activities.ToeSelectionActivity;
import com.dalroto.fragments.PhotoDiaryToePreview;
import com.dalroto.fragments.PhotoTakeApi21Fragment;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.model.PhotoDiaryHCPPatient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DoctorToeTrackerTest extends DiariesTestBase {

    @Test
    public void atThePortalAWrongPasswordIsRefusedAndTheDoctorSignsInResetsSignsOutAndRegisters() throws Exception {
        PhotoDiaryHCPActivity hcp = openContent(8, "Patient photos", PhotoDiaryHCPActivity.class).get();
        TextView status = hcp.findViewById(R.id.hcp_portal_status_tv);
        Button signIn = hcp.findViewById(R.id.hcp_sign_in_btn);
        assertTrue(waitFor(signIn::isEnabled)); // the portal's links are loaded

        signIn.performClick();
        // Two values fill the dialog's first two inputs in order: e-mail, then password.
        fill(dialog(), "dana@example.org", "wrong-pass");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "Unable to log in with the given e-mail and password.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(hcp.getString(R.string.photo_portal_signed_out), status.getText().toString());

        signIn.performClick();
        // An empty password with the neutral button asks for a reset; a known address gets the
        // sent toast, an unknown one the failed toast.
        fill(dialog(), "dana@example.org", "");
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(waitFor(() -> hcp.getString(R.string.photo_portal_password_reset_sent).equals(ShadowToast.getTextOfLatestToast())));
        signIn.performClick();
        fill(dialog(), "nobody@example.org", "");
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(waitFor(() -> hcp.getString(R.string.photo_portal_password_reset_failed).equals(ShadowToast.getTextOfLatestToast())));

        signIn.performClick();
        fill(dialog(), "dana@example.org", "doctor-pass");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> status.getText().toString().equals("Signed in as Dana Whitfield")));
        assertEquals(View.VISIBLE, hcp.findViewById(R.id.hcp_sign_out_btn).getVisibility());
        // The token is saved before signing out so the portal can be asked afterwards whether the
        // session still works; a 401 shows it was dropped on the server.
        String token = KerydinAPINetworking.token;
        hcp.findViewById(R.id.hcp_sign_out_btn).performClick();
        assertEquals(hcp.getString(R.string.photo_portal_signed_out), status.getText().toString());
        assertTrue(waitFor(() -> portalAnswers(hcp, token) == 401)); // the portal forgot the session
        assertTrue(waitFor(() -> KerydinAPINetworking.token == null && KerydinAPINetworking.user == null)); // and so did the app

        // `nanoTime` makes the e-mail unique per run so the first registration succeeds; the
        // second uses the same e-mail with a different third value and is refused as a duplicate.
        String email = "lee." + System.nanoTime() + "@example.org";
        hcp.findViewById(R.id.hcp_register_btn).performClick();
        fill(dialog(), "Lee", "Chan", "PR-" + System.nanoTime(), email, "lee-pass-1");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> status.getText().toString().equals("Signed in as Lee Chan")));
        hcp.findViewById(R.id.hcp_sign_out_btn).performClick();
        hcp.findViewById(R.id.hcp_register_btn).performClick();
        fill(dialog(), "Lee", "Chan", "PR-2", email, "lee-pass-1");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "A user with this e-mail already exists.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aPatientsToePhotoIsRatedWithTheDrawingAndItsMarkShownWithThePhoto() throws Exception {
        PhotoDiaryHCPActivity hcp = openContent(8, "Patient photos", PhotoDiaryHCPActivity.class).get();
        // The first dialog asks for a lock password; its positive button starts the configure
        // screen, whose result is handed back to `hcp`.
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // set a password first
        configureThroughScreen(hcp, next(hcp, ConfigureLockScreenActivity.class));
        assertEquals(View.VISIBLE, hcp.findViewById(R.id.hcp_no_patients_tv).getVisibility());
        hcp.findViewById(R.id.hcp_add_patient_btn).performClick();
        fill(dialog(), "Sam", "Ortega");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        View patientRow = row(hcp.findViewById(R.id.hcp_patients_rv), 0);
        assertTrue(withText(patientRow, "Sam") != null);
        patientRow.performClick();
        ActivityController<PhotoDiaryPatientToesActivity> toesScreen = build(next(hcp, PhotoDiaryPatientToesActivity.class), PhotoDiaryPatientToesActivity.class);
        PhotoDiaryPatientToesActivity toes = toesScreen.get();

        // The camera (camera2 on this host; its shadows give no picture) with the toe chosen.
        shadowOf(toes.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission is granted just before, so selecting the menu item starts the take
        // screen instead of asking.
        select(toes, R.id.menu_photo_take);
        PhotoDiaryTake take = build(next(toes, PhotoDiaryTake.class), PhotoDiaryTake.class).get();
        PhotoTakeApi21Fragment camera = (PhotoTakeApi21Fragment) take.getSupportFragmentManager().findFragmentById(R.id.container);
        camera.getView().findViewById(R.id.toe_select_btn).performClick();
        Intent choose = next(take, ToeSelectionActivity.class);
        ToeSelectionActivity chooser = build(choose, ToeSelectionActivity.class).get();
        ((RadioButton) chooser.findViewById(R.id.l1_toe)).setChecked(true);
        chooser.findViewById(R.id.select_btn).performClick();
        // Hands the chooser's result to the take screen as the system would, which updates the toe
        // button's label.
        shadowOf(take).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        String toe = ((TextView) camera.getView().findViewById(R.id.toe_select_btn)).getText().toString();
        assertEquals("Right big toe", toe); // the doctor's view of the feet
        // Writes the JPEG the camera would give, under the diary content id from `hcp`'s intent,
        // defaulting to 0 when the extra is absent.
        File shot = cameraDelivers(take, hcp.getIntent().getLongExtra(com.dalroto.activities.PhotoDiaryActivity.EXTRA_DIARY_CONTENT_ID, 0));
        // Calls the capture callback directly with the written file and the chosen toe, skipping
        // the camera hardware.
        take.onTake(shot.getAbsolutePath(), 0, 0, toe);
        // Runs work posted by the capture before the preview fragment is looked up in
        // `markCoverage`.
        ShadowLooper.idleMainLooper();

        markCoverage(take, 40);

        // `get(0)` relies on Sam being the only stored patient; the single entry must hold the
        // mark and the toe label.
        List<PhotoDiaryEntry> entries = PhotoDiaryHCPPatient.findAll(PhotoDiaryHCPPatient.class).get(0).entries;
        assertEquals(1, entries.size());
        assertEquals(40, entries.get(0).mark);
        assertEquals(toe, entries.get(0).toe_type);
        Intent photosIntent = next(take, PhotoDiaryPatientPhotosActivity.class);
        PhotoDiaryPatientPhotosActivity photos = build(photosIntent, PhotoDiaryPatientPhotosActivity.class).get();
        // The thumbnail is the first `ImageView` found in the laid-out first row.
        ImageView thumb = (ImageView) find(row(photos.findViewById(R.id.patient_photos_rv), 0), ImageView.class::isInstance);
        assertTrue(waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable));
        thumb.performClick();
        PhotoDiaryViewPatientPhotoActivity view = build(next(photos, PhotoDiaryViewPatientPhotoActivity.class), PhotoDiaryViewPatientPhotoActivity.class).get();
        assertEquals("Involvement: 40%", ((TextView) view.findViewById(R.id.involv_tv)).getText().toString());
        ImageView shown = view.findViewById(R.id.preview_iv);
        assertTrue(waitFor(() -> shown.getDrawable() instanceof BitmapDrawable)); // decrypted

        // Pausing and resuming the toes screen makes it show the newly stored toe photo in its
        // first row.
        toesScreen.pause().resume(); // back on the patient's toes: the toe with its photo
        assertTrue(withText(row(toes.findViewById(R.id.toe_types_rv), 0), toe) != null);
    }

    @Test
    public void theSignedInDoctorsPortalPatientIsListedAndThePortalKeepsTheMarkSetOnTheirPhoto() throws Exception {
        PhotoDiaryHCPActivity hcp = openContent(8, "Patient photos", PhotoDiaryHCPActivity.class).get();
        click(dialog(), DialogInterface.BUTTON_POSITIVE); // set a password first
        configureThroughScreen(hcp, next(hcp, ConfigureLockScreenActivity.class));
        Button signIn = hcp.findViewById(R.id.hcp_sign_in_btn);
        assertTrue(waitFor(signIn::isEnabled));
        signIn.performClick();
        fill(dialog(), "dana@example.org", "doctor-pass");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The empty-list label disappears once the portal's patients have loaded after sign-in.
        assertTrue(waitFor(() -> hcp.findViewById(R.id.hcp_no_patients_tv).getVisibility() == View.GONE));
        View patientRow = row(hcp.findViewById(R.id.hcp_patients_rv), 0);
        assertTrue(withText(patientRow, "Sam") != null); // the portal's patient of this doctor
        patientRow.performClick();

        PhotoDiaryPatientPhotosActivity photos = build(next(hcp, PhotoDiaryPatientPhotosActivity.class), PhotoDiaryPatientPhotosActivity.class).get();
        RecyclerView grid = photos.findViewById(R.id.patient_photos_rv);
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() == 1)); // the patient's photo at the portal
        ImageView thumb = (ImageView) find(row(grid, 0), ImageView.class::isInstance);
        assertTrue(waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable));
        // The row label is the toe name followed by the photo's date.
        assertTrue(withText(row(grid, 0), "Left big toe Mar 04, 2024") != null); // its label and date
        thumb.performClick();
        Intent marking = next(photos, PhotoDiaryTake.class);
        // The photo's own portal URL is kept so its stored mark can be read back once the marking
        // is done.
        String photo = marking.getStringExtra(PhotoDiaryHCPActivity.PHOTO_SELF_LINK_EXTRA);
        PhotoDiaryTake take = build(marking, PhotoDiaryTake.class).get();
        markCoverage(take, 55);
        assertTrue(waitFor(() -> shadowOf(take).peekNextStartedActivity() != null)); // once the portal has answered
        // Afterwards the photos screen is reopened for the portal patient, marked by
        // `KERYDIN_PATIENT_EXTRA`.
        assertTrue(next(take, PhotoDiaryPatientPhotosActivity.class).hasExtra(PhotoDiaryHCPActivity.KERYDIN_PATIENT_EXTRA));
        assertEquals(55, portalMark(photo, KerydinAPINetworking.token)); // the portal keeps the mark
    }

    /** The preview: crop (the dotted outline), draw the coverage, rate it, set the mark and confirm it. */
    static void markCoverage(PhotoDiaryTake take, int mark) {
        // Makes AsyncTasks run at once on the calling thread, so each keep press finishes its work
        // before the next check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhotoDiaryToePreview preview = (PhotoDiaryToePreview) take.getSupportFragmentManager().findFragmentById(R.id.container);
        View page = preview.getView();
        Button keep = page.findViewById(R.id.keep_btn);
        keep.performClick();
        // After the first keep, the half circle's clip level is 5000 of `ClipDrawable`'s 10000, so
        // half of it shows.
        assertEquals(5000, ((ClipDrawable) page.findViewById(R.id.half_circle).getBackground()).getLevel());
        // The second keep shows the drawing view where the coverage is traced.
        keep.performClick();
        DrawingView drawing = page.findViewById(R.id.drawview);
        assertEquals(View.VISIBLE, drawing.getVisibility());
        stroke(drawing);
        // The third keep sends the drawing to be rated; idling the looper delivers the rating.
        keep.performClick();
        ShadowLooper.idleMainLooper(); // the rating arrives
        assertEquals(View.VISIBLE, page.findViewById(R.id.rating_sb).getVisibility());
        String rated = ((TextView) page.findViewById(R.id.rating_tv)).getText().toString();
        // The label must match the seek bar's current progress, e.g. progress 40 gives "Set
        // involvement: 40%"; the message argument shows the actual text on failure.
        assertTrue(rated, rated.equals("Set involvement: " + ((SeekBar) page.findViewById(R.id.rating_sb)).getProgress() + "%"));
        for (int id : new int[]{R.id.title_tv, R.id.rating_tv}) {
            assertEquals(Color.WHITE, ((TextView) page.findViewById(id)).getCurrentTextColor()); // readable on the black background
        }
        ((SeekBar) page.findViewById(R.id.rating_sb)).setProgress(mark);
        // The fourth keep confirms the set mark, and the dialog's positive button accepts it.
        keep.performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Restores the default thread pool so later AsyncTasks run in the background again.
        ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Types the values into the dialog's inputs, in order. */
    static void fill(AlertDialog dialog, String... values) {
        // `k` counts the values used and advances only on `EditText` children, so labels in
        // between are skipped. For children [TextView, EditText, EditText] and values ("Sam",
        // "Ortega"), the first input gets "Sam" and the second "Ortega". Typing stops when either
        // the children or the values run out.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        int k = 0;
        for (int i = 0; i < form.getChildCount() && k < values.length; i++) {
            if (form.getChildAt(i) instanceof EditText) ((EditText) form.getChildAt(i)).setText(values[k++]);
        }
    }

    static void stroke(View view) {
        // The points are fractions of the view's size, so the stroke lands inside at any layout; a
        // view with zero size would get all three points at its origin.
        float w = view.getWidth(), h = view.getHeight();
        float[][] points = {{w * 0.3f, h * 0.5f}, {w * 0.5f, h * 0.6f}, {w * 0.7f, h * 0.7f}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Down, move and up come 10 ms apart, all with down time 0, forming one continuous
            // gesture.
            MotionEvent e = MotionEvent.obtain(0, i * 10, actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The portal's answer to its home page with the given session token. */
    static int portalAnswers(PhotoDiaryHCPActivity hcp, String token) throws Exception {
        // The home page is addressed from the app's `site_url` resource, so it hits the same
        // server the app uses.
        HttpURLConnection c = (HttpURLConnection) new URL(hcp.getString(R.string.site_url) + "photo-api/api/v1/home/").openConnection();
        c.setRequestProperty("Authorization", "Token " + token);
        // `getResponseCode` sends the request; the code is returned without reading the body.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /** The mark the portal keeps for its photo (-1 for none). */
    static int portalMark(String photo, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(photo).openConnection();
        c.setRequestProperty("Authorization", "Token " + token);
        // The `\A` delimiter makes `next()` return the whole response as one token.
        try (java.util.Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            // `optInt` returns -1 when the JSON has no `mark`.
            return new JSONObject(in.next()).optInt("mark", -1);
        } finally {
            c.disconnect();
        }
    }
}
