/*
 * Checks the questionnaires list for two brands and the server timestamp request, under
 * Robolectric. For brand 7, opening questionnaires creates a diary patient whose weekly form opens
 * in a web view and leaves the list once answered. For brand 6, the enrollment form is listed
 * until answered, after which the screen shows the no_forms text. Each test turns networking on
 * first.
 */
package com.dalroto.clinical;

import static com.dalroto.clinical.Clinic.PATIENT;
import static com.dalroto.clinical.Clinic.SITE;
import static com.dalroto.clinical.Clinic.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalroto.MHLURLRequest;
import com.dalroto.R;
import com.dalroto.ServerTest;
import com.dalroto.activities.FormsActivity;
import com.dalroto.activities.ViewBrandActivity;
import com.dalroto.activities.ViewWebsiteActivity;
import com.dalroto.model.Brand;
import com.dalroto.utils.GenericWebRequestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnairesTest extends ServerTest {

    @Before
    public void setUp() {
        Clinic.deviceNetworks(true);
    }

    @Test
    public void enablingTheMsDiaryCreatesThePatientAndOpensItsWeeklyForm() throws Exception {
        ViewBrandActivity brand = Clinic.openBrand(7);
        FormsActivity forms = Clinic.questionnaires(brand);
        SharedPreferences prefs = app().getSharedPreferences("Dravine MS Diary", 0);
        String user = prefs.getString(FormsActivity.MSDIARY_USERNAME, "");
        // The created user name starts with "MSD", and brand 7's token becomes "MSDIARY", the site
        // id used for its forms.
        assertTrue(user.startsWith("MSD"));
        assertEquals("MSDIARY", Brand.findByBrandId(7).token);

        // forms open strictly after the study's start second; the weekly one repeats every week
        RecyclerView list = forms.findViewById(R.id.formsRV);
        // The weekly diary is the last row, so its index is the item count minus one.
        int weekly = list.getAdapter().getItemCount() - 1;
        assertTrue(Clinic.rowText(list, weekly).startsWith("Weekly MS Diary "));
        list.getChildAt(weekly).performClick();
        ViewWebsiteActivity page = Clinic.next(forms, ViewWebsiteActivity.class).get();
        // The web page receives the patient and site as intent extras and loads diary/form/2 under
        // the site URL.
        assertEquals(user, page.getIntent().getStringExtra("EXTRA_PATIENT_ID"));
        assertEquals("MSDIARY", page.getIntent().getStringExtra("EXTRA_SITE_ID"));
        WebView web = page.findViewById(R.id.view_website_webview);
        assertEquals(MHLURLRequest.getSiteURL(app()) + "diary/form/2", shadowOf(web).getLastLoadedUrl());

        // once this week's diary is answered only the monthly check-in is due
        Thread.sleep(1100);
        Clinic.answerWebForm("diary", "2", user, "MSDIARY", "pis=30&pyis=12&comments=tired");
        forms = Clinic.questionnaires(brand);
        list = forms.findViewById(R.id.formsRV);
        // After answering, one row remains: the monthly check-in for days 1 to 30.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Monthly Check-in Days 1 to 30", Clinic.rowText(list, 0));
    }

    @Test
    public void agpatFormsFollowTheScheduleAndSayWhenNoneIsDue() throws Exception {
        // the patient record is shared with the diary service, which can clear it
        Clinic.service("diary", "{\"action\":\"deleteAllMSDiaries\",\"patientUserName\":\"" + PATIENT + "\",\"siteId\":\"" + SITE + "\"}");
        ViewBrandActivity brand = Clinic.openBrand(6);
        // Sleeping 1100 ms guarantees a full second passes, so the enrollment form is already open
        // when the list loads.
        Thread.sleep(1100);
        FormsActivity forms = Clinic.tapRow(brand, "Questionnaires", FormsActivity.class).get();
        Clinic.waitForList(forms);
        RecyclerView list = forms.findViewById(R.id.formsRV);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Week 1 Survey Enrollment", Clinic.rowText(list, 0));

        Clinic.answerWebForm("portal", "11", PATIENT, SITE, "energy=7&comments=fine");
        forms = Clinic.tapRow(brand, "Questionnaires", FormsActivity.class).get();
        Clinic.waitForList(forms);
        // With nothing due, the list has no adapter at all and the text view shows no_forms.
        assertNull(((RecyclerView) forms.findViewById(R.id.formsRV)).getAdapter());
        assertEquals(app().getString(R.string.no_forms), ((TextView) forms.findViewById(R.id.formstv)).getText().toString());
    }

    @Test
    public void theAppGetsTheClinicalTimestampFromTheServer() throws Exception {
        // A one-element array lets the anonymous listener store a result. Both callbacks write to
        // it, so the wait ends on success or failure alike.
        final String[] answer = new String[1];
        GenericWebRequestUtil.clinicalTimestampRequest(app(), new GenericWebRequestUtil.WebServiceStringListener() {
            @Override
            public void onSuccess(String s) {
                answer[0] = s;
            }

            @Override
            public void onFailure(String errorString) {
                answer[0] = errorString;
            }
        });
        assertTrue(waitFor(() -> answer[0] != null));
        // The reply is in epoch seconds and must be within 60 seconds of the device clock; a
        // non-numeric failure message makes parseLong throw.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(answer[0]), 60);
    }
}
