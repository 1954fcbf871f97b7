/*
 * Builds requests for two back ends, a portal and a diary service, and hands every request to one
 * lazily created Volley queue. Most methods POST a JSON body whose "action" field names the server
 * operation, usually with the patient user name and site id. The constructor instead issues a GET,
 * and the timestamp call posts with no body and reads plain text. Each request's success and error
 * callbacks forward to a caller-supplied listener, so results arrive asynchronously after the
 * method returns. A separate connectivity check reports whether a Wi-Fi or mobile network is
 * connected.
 */
package com.dalroto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalroto.model.Brand;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class containing reusable methods for accessing the questionnaire web service.
 */
public class GenericWebRequestUtil {
    /**
     * Sent as the mobileClientPW field only by getCompletedFormsRequest,
     * getMSDiaryCompletedFormsRequest and postUserFormInputsString; the other request bodies omit
     * it.
     */
    private static final String CLINICAL_ANDROID_TOKEN = "MOBILE_CLIENT_PW_PLACEHOLDER";
    /**
     * Portal questionnaire endpoint. These URL fields are public and not final, and each method
     * reads them when it builds its request, so reassigning one redirects every later call that
     * uses it.
     */
    public static String action_url = "https://portal.example/mhl/questionnaire";
    /**
     * Portal timestamp endpoint, read only by clinicalTimestampRequest.
     */
    public static String timeStamp_url =  "https://portal.example/timeStamp";
    public static String msdiary_timeStamp_url = "https://diary.example/timeStamp";
    /**
     * Diary questionnaire endpoint, used by the MS diary methods and also by
     * getQuestionnaireAnswers and getMSISChartData.
     */
    public static String msdiary_action_url = "https://diary.example/mhl/questionnaire";

    /**
     * One queue shared by every method. getRequestQueue creates it on first use with whatever
     * Context that first caller passes, and nothing here resets it.
     */
    private static RequestQueue queue;

    /**
     * Method for making webservice requests. Simple JSON Object based pattern.
     * @param url
     * @param act
     * @param mpListener
     */
    public GenericWebRequestUtil(String url, Context act,
                                 final WebServiceListener mpListener){
        // Constructing the object is what sends the request: a GET to the given url is queued
        // immediately, and the instance keeps no state afterwards. Volley delivers the callbacks
        // on the main thread by default, after this constructor has returned.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, "", new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mpListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the error's toString text reaches the listener, so status codes and
                        // response bodies are dropped. Every method except
                        // postUserFormInputsString handles errors this way.
                        mpListener.onFailure(error.toString());
                    }
                });

        // Access the RequestQueue through your singleton class.
        getRequestQueue(act).add(jsObjRequest);
    }
    /**
     * Posts to the timestamp endpoint with no parameters and hands the raw response text to the
     * string listener, unparsed, instead of treating it as JSON.
     */
    public static void clinicalTimestampRequest(Context act, final WebServiceStringListener mpListener){
        StringRequest postRequest = new StringRequest(Request.Method.POST, timeStamp_url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        mpListener.onSuccess(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mpListener.onFailure(error.toString());
                    }

                }
        );
        getRequestQueue(act).add(postRequest);
    }

    /**
     * Builds the same body as startDateRequest, including the studyStartDate action and the -1
     * rule, but sends it to the diary endpoint instead of the portal.
     */
    public static void startMSDiaryDateRequest(Context con, final String patientUserName, final String studyId, final long startDate, final WebServiceListener mpListener){
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("action", "studyStartDate");
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("siteId", studyId);

            // -1 means no date. With startDate = -1 the body carries only action, patientUserName
            // and siteId, so the server sees no startDate key. Any other value, including 0, is
            // sent as a JSON number.
            if(startDate != (-1)){
                jsonBody.put("startDate", startDate);
            }
        } catch (Exception e){}
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mpListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mpListener.onFailure(error.toString());
                    }
                });

        // Access the RequestQueue through your singleton class.
        getRequestQueue(con).add(jsObjRequest);
    }



    /**
     * The webservice request to get the start date.
     * @param con
     * @param mpListener
     */
    public static void startDateRequest(Context con, final String patientUserName, final String studyId, final long startDate, final WebServiceListener mpListener){
        // Body and the -1 rule for startDate match startMSDiaryDateRequest; only the target
        // differs, here the portal action_url.
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("action", "studyStartDate");
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("siteId", studyId);

            if(startDate != (-1)){
                jsonBody.put("startDate", startDate);
            }
        } catch (Exception e){}
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mpListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mpListener.onFailure(error.toString());
                    }
                });

        // Access the RequestQueue through your singleton class.
        getRequestQueue(con).add(jsObjRequest);
    }








    /**
     * Sends only the createMSDIARYPatient action to the diary endpoint. Unlike MSDIARYReEnable,
     * the body names no patient or site.
     */
    public static void MSDiaryEnable(Context con, final WebServiceListener mpListener){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "createMSDIARYPatient");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mpListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mpListener.onFailure(error.toString());
                    }
                });

        // Access the RequestQueue through your singleton class.
        getRequestQueue(con).add(jsObjRequest);
    }


    /**
     * Asks the diary endpoint to enable the patient named by patientUserName at siteId, with the
     * same callback handling as the other JSON methods.
     */
    public static void MSDIARYReEnable(Context ctx, String patientUserName, String siteId, final WebServiceListener mpListener){
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("action", "enableMSDIARYPatient");
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("siteId", siteId);

        } catch (Exception e){}
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mpListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mpListener.onFailure(error.toString());
                    }
                });

        // Access the RequestQueue through your singleton class.
        getRequestQueue(ctx).add(jsObjRequest);
    }

    /**
     * Web service request to let the server know that a relapse has been marked
     * @param con
     * @param mpListener
     */
    public static void relapseWebRequest(Context con, final String patientUserName, final String studyId, Brand brand, final WebServiceListener mpListener) {
        // Posts postRelapse with the patient and site to the portal endpoint, not the diary one;
        // no relapse details beyond these identifiers are included.
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("action", "postRelapse");
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("siteId", studyId);

        } catch (Exception e){}
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mpListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mpListener.onFailure(error.toString());
                    }
                });

        // Access the RequestQueue through your singleton class.
        getRequestQueue(con).add(jsObjRequest);
    }

    /**
     * Method to retrieve comleted surveys and diary entries with server side data if avaliable.
     * Used to display read only forms once the user has completed them and resync supported
     * @param con
     * @param mtListener
     */
    public static void getCompletedFormsRequest(Context con, final String patientUserName, final String studyId, @Nullable Brand brand, final WebServiceListener mtListener) {
        // Fetches answered questionnaires from the portal. The body also carries mobileClientPW
        // and device "android", and the listener receives the whole response object to extract the
        // forms itself.
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("action", "getAnsweredQuestionnaires");
            jsonBody.put("mobileClientPW", CLINICAL_ANDROID_TOKEN);
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("device", "android");
            jsonBody.put("siteId", studyId);

        } catch (Exception e){}

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mtListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mtListener.onFailure(error.toString());
                    }
                });
        // Access the RequestQueue through your singleton class.
        getRequestQueue(con).add(jsObjRequest);
    }


    public static void getMSDiaryCompletedFormsRequest(Context con, final String patientUserName, final String studyId, @Nullable Brand brand, final WebServiceListener mtListener) {
        // Same body as getCompletedFormsRequest; only the endpoint differs, so the two results
        // come from different back ends for the same patient and site.
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("action", "getAnsweredQuestionnaires");
            jsonBody.put("mobileClientPW", CLINICAL_ANDROID_TOKEN);
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("device", "android");
            jsonBody.put("siteId", studyId);

        } catch (Exception e){}

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mtListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mtListener.onFailure(error.toString());
                    }
                });
        // Access the RequestQueue through your singleton class.
        getRequestQueue(con).add(jsObjRequest);
    }

    /**
     * Method to retrieve single completed form answers. Response is used to pre populate any
     * previous entered data and to display human response not the resulting score
     * @param con
     * @param mtListener
     */
    public static void getQuestionnaireAnswers(Context con, final String patientUserName, final String studyId, final long id, final WebServiceListener mtListener){
        // Requests one answered questionnaire by id from the diary endpoint, not the portal.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "getAnsweredQuestionnaire");
            jsonBody.put("patientUserName", patientUserName);

            jsonBody.put("siteId", studyId);
            // The id goes out as a JSON string, so id 42 is sent as "42". deleteMSDiary, by
            // contrast, sends its id as a JSON number.
            jsonBody.put("id", String.valueOf(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mtListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mtListener.onFailure(error.toString());
                    }
                });
        // Access the RequestQueue through your singleton class.
        getRequestQueue(con).add(jsObjRequest);
    }





    /**
     * Requests getMSISData for the patient and site from the diary endpoint and passes the raw
     * response object to the listener.
     */
    public static void getMSISChartData(Context ctx, String patientUserName, String siteId, final WebServiceListener mtListener){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "getMSISData");
            jsonBody.put("patientUserName", patientUserName);

            jsonBody.put("siteId", siteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mtListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mtListener.onFailure(error.toString());
                    }
                });
        // Access the RequestQueue through your singleton class.
        getRequestQueue(ctx).add(jsObjRequest);
    }










    /**
     * Method to delete a single diary entry from a few different places in the app.
     * @param con
     * @param id
     * @param mtListener
     */
    public static void deleteMSDiary(Context con, final String patientUserName, final String studyId, final long id, final WebServiceListener mtListener){
        // Deletes one diary entry, identified by a numeric id, on the diary endpoint; the body
        // also sets device to "android".
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "deleteMSDiary");
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("siteId", studyId);
            jsonBody.put("device", "android");
            jsonBody.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mtListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mtListener.onFailure(error.toString());
                    }
                });
        // Access the RequestQueue through your singleton class.

        getRequestQueue(con).add(jsObjRequest);
    }

    /**
     * Same body as deleteMSDiary without an id, sending the deleteAllMSDiaries action for this
     * patient and site.
     */
    public static void deleteAllMSDiaries(Context con, final String patientUserName, final String studyId, final WebServiceListener mtListener){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("action", "deleteAllMSDiaries");
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("siteId", studyId);
            jsonBody.put("device", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, msdiary_action_url, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mtListener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mtListener.onFailure(error.toString());
                    }
                });
        // Access the RequestQueue through your singleton class.

        getRequestQueue(con).add(jsObjRequest);
    }

    /**
     * This is the main method used to post answers to the webservice. So for a form, or
     * diary entry the answers Hashmap is formed so that the key and value correspond to
     * the webservices expectation for which answer it is and it's value.
     *
     * @param context
     * @param brand         Currently unused
     * @param postListener
     * @param answers
     * @param surveyType
     */
    public static void postUserFormInputsString(Context context,
                                                Brand brand,
                                                final WebServiceListener postListener,
                                                HashMap<String, Object> answers,
                                                String patientUserName, String siteId,
                                                String surveyType) {

        // Identification fields sit at the top level and the answers go into a nested object. For
        // example, surveyType "12" and answers {q1=3, q2="yes"} yield formId 12 and
        // "answers":{"q1":3,"q2":"yes"}.
        JSONObject jsonBody = new JSONObject();
        JSONObject surveyAnswers = new JSONObject();


        try {
            jsonBody.put("action", "postAnswers");
            jsonBody.put("mobileClientPW", CLINICAL_ANDROID_TOKEN);
            jsonBody.put("patientUserName", patientUserName);
            jsonBody.put("siteId", siteId);
            jsonBody.put("device", "android");
            // surveyType must parse as a long. If it does not, NumberFormatException is caught
            // below, reported to the listener, and no request is sent.
            jsonBody.put("formId", Long.valueOf(surveyType));

            // Values are copied as they are. JSONObject.put rejects non-finite doubles, and that
            // failure also stops the loop and is reported to the listener.
            for(String s : answers.keySet()){
                // JSONObject.put with a null value removes the key, so an answer mapped to null is
                // absent from the posted object rather than sent as null.
                surveyAnswers.put(s, answers.get(s));
            }
            jsonBody.put("answers", surveyAnswers);

        } catch (Exception e){
            // Any failure while building the body reaches the listener as its toString text, and
            // the return means no request is queued for it.
            postListener.onFailure(e.toString());
            return;
        }

        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, action_url, jsonBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        postListener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs under tag "ans". An HTTP error response is reported to the listener
                        // as just its status code, e.g. "404", unlike the other methods, which
                        // pass error.toString().
                        Log.e("ans",error.toString());
                        // Connection errors and timeouts carry no network response
                        postListener.onFailure(error.networkResponse != null
                                ? String.valueOf(error.networkResponse.statusCode) : error.toString());
                    }
                });

        getRequestQueue(context).add(postRequest);
    }




    /**
     * Creates the queue on the first call and returns the same one for every later call, so only
     * the first caller's Context is used and later ones are ignored.
     */
    private static RequestQueue getRequestQueue(Context con){
        if(queue != null){
            return queue;
        }
        return queue = Volley.newRequestQueue(con);
    }

    /**
     * Callback for the JSON requests: onSuccess gets the parsed response object and onFailure a
     * text description of the error.
     */
    public interface  WebServiceListener{
        void onSuccess(JSONObject response);
        void onFailure(String errorString);
    }
    /**
     * Callback for clinicalTimestampRequest, whose response arrives as plain text.
     */
    public interface  WebServiceStringListener{
        void onSuccess(String s);
        void onFailure(String errorString);
    }



    /**
     * Returns true when at least one network whose type name is WIFI or MOBILE (case-insensitive)
     * is connected. Connected networks of other types, such as Ethernet, do not count, so a device
     * on Ethernet alone gets false.
     */
    public static boolean isInternetConnectionAvailable(Context c){
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();

        boolean WIFI = false;
        boolean MOBILE = false;
        // Both flags start false and are only read after the loop has checked every network, so
        // order does not matter. An empty array returns false.
        for (NetworkInfo ni : info) {
            if(ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    WIFI = true;
            if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    MOBILE = true;
        }


        if(WIFI || MOBILE){
            return true;
        }
        return false;
    }
}
