/*
 * Talks to a REST backend through one lazily built Volley queue. A home request reads the
 * authenticate, register, reset-password and sign-out URLs from "_links", so getAvailable must
 * succeed before registerUser, authenticateUser, resetPassword or signOut run. Login stores a
 * token in a static field, then repeats the home request with an Authorization header; that
 * request fills the static user, labels, patients, patient and photosLink from "_embedded". The
 * photo methods list, fetch, mark and upload images with that header. showError turns server error
 * bodies into toasts, and results reach callers through the nested callback interfaces.
 */
package com.dalroto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalroto.model.KerydinLabel;
import com.dalroto.model.KerydinPatient;
import com.dalroto.model.KerydinPhoto;
import com.dalroto.model.KerydinUser;
import com.dalroto.model.WhiteListEntry;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KerydinAPINetworking {
    /**
     * Used to build the queue, read the site URL and show toasts and the AlertDialog, so it must
     * be a context that can host a dialog.
     */
    Context mContext;
    /**
     * Set true when a home response holds "me", and false again after sign-out.
     */
    Boolean isLoggedIn = false;
    /**
     * True when the role in "me" is "prescriber"; setPatients and postPhoto both read it.
     */
    Boolean isDoctor = false;

    /**
     * Created on the first getVolleyRequestQueue call and reused for every later request of this
     * instance.
     */
    private RequestQueue requestQueue;
    /**
     * This URL and the next three are read from the home response's "_links" and stay null until
     * getAvailable succeeds; signout is set only when that response also holds "me".
     */
    private String authenticate;
    private String register;
    private String reset_password;
    private String signout;
    /**
     * These fields are static, so the token and session data are shared by every instance; a new
     * instance sees what an earlier one loaded.
     */
    public static KerydinUser user;
    public static ArrayList<KerydinLabel> labels = new ArrayList<>();
    public static ArrayList<KerydinPatient> patients = new ArrayList<>();
    public static String photosLink;
    public static KerydinPatient patient;
    /**
     * Holds the last "_embedded" object read by getAvailable; setLabels, setPatients and
     * setKerydinUser all parse it.
     */
    private JSONObject embedded;

    /**
     * Set by authenticateUser and cleared by signOut; setHeader sends it on each authorized
     * request.
     */
    public static String token;

    public KerydinAPINetworking(Context mContext) {
        this.mContext = mContext;
    }

    public RequestQueue getVolleyRequestQueue() {
        if(requestQueue == null){
            // OkHttpStack is passed as the HTTP stack, so every request here goes through it.
            requestQueue = Volley.newRequestQueue(mContext, new OkHttpStack());
        }
        return requestQueue;
    }

    public KerydinUser getUser() {
        return user;
    }

    /**
     * Replaces the locally saved WhiteListEntry records with the server's list. The request has no
     * Authorization header, so it can run before login.
     */
    public void setWhitelist() {
        String url = MHLURLRequest.getSiteURL(mContext) + "photo-portal/i/whitelist";
        StringRequest whitelistRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body is parsed before anything is deleted, so invalid JSON keeps the old
                    // entries. A missing key in element i still aborts after the old entries are
                    // gone and elements 0 to i-1 are saved.
                    JSONArray jsonArray = new JSONArray(response);
                    for (WhiteListEntry entry : WhiteListEntry.findAll(WhiteListEntry.class)) {
                        entry.delete();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject element = jsonArray.getJSONObject(i);
                        WhiteListEntry entry = new WhiteListEntry();
                        entry.setUrl(element.getString("url"));
                        entry.setAlertBody(element.getString("alert_body"));
                        entry.setBaseurl(element.getString("baseurl"));
                        entry.setAlertTitle(element.getString("alert_title"));
                        entry.save();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
            }
        });

        // The request runs asynchronously; the saved list changes only after this method returns.
        getVolleyRequestQueue().add(whitelistRequest);
    }

    /**
     * Loads the home document, then updates the endpoint URLs, labels, role and user from it
     * before calling the callback.
     */
    public void getAvailable(VolleyCallback callback) {
        String url = MHLURLRequest.getSiteURL(mContext) + "photo-api/api/v1/home/";

        StringRequest homeRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject authResponse = new JSONObject(response);
                    JSONObject linksObjects = authResponse.getJSONObject("_links");
                    // If any of these three links is missing, getString throws, the rest is
                    // skipped and the callback gets onFailure.
                    authenticate = linksObjects.getString("authenticate");
                    register = linksObjects.getString("register");
                    reset_password = linksObjects.getString("reset_password");
                    // Labels are replaced on each call with labels present.
                    if(authResponse.has("_embedded")){
                        embedded = authResponse.getJSONObject("_embedded");
                        if(embedded.has("labels")){
                            setLabels();
                        }
                    }
                    // The user, role and links are read only when "_embedded" holds "me".
                    if(authResponse.has("_embedded") && embedded.has("me")) {
                        // For role "prescriber", isDoctor turns true and the patients list is
                        // refilled. For "patient", photosLink and patient come from me's own
                        // "_links". Any other role leaves both unchanged, but the user, signout
                        // and login flag are still set.
                        String role = embedded.getJSONObject("me").getString("role");
                        if (role.equals("prescriber")) {
                            isDoctor = true;
                            setPatients();
                        } else if (role.equals("patient")) {
                            isDoctor = false;
                            JSONObject me = embedded.getJSONObject("me");
                            JSONObject patientLinks = me.getJSONObject("_links");
                            photosLink = patientLinks.getString("photos");
                            // The patient is built from me's links and names, so photosLink and
                            // patient.getPhotosLink() read the same "photos" value.
                            patient = new KerydinPatient(patientLinks.getString("self"), patientLinks.getString("prescriber"), patientLinks.getString("photos"), me.getString("first_name"), me.getString("last_name"), me.getString("role"));
                        }
                        // The sign-out URL comes from the top-level "_links", not from me's links.
                        signout = linksObjects.getString("invalidate");
                        user = setKerydinUser();
                        isLoggedIn = true;
                    }
                    // A JSON error reaches the callback as a failure.
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> myHeaders = new HashMap<>();
                // Before login the map stays empty, so the home request goes out without
                // Authorization and the server answers without "me".
                if (token != null) {
                    myHeaders = (HashMap<String, String>) setHeader();
                }
                return myHeaders;
            }
        };
        getVolleyRequestQueue().add(homeRequest);
    }

    /**
     * Posts the user's fields as form parameters to the register URL. The KerydinUser handed to
     * the callback is rebuilt from the response with an empty password, and prescriber_id becomes
     * "" when the response lacks it.
     */
    public void registerUser(final KerydinUser user, final RegisterCallback callback) {
        // register is null until getAvailable has succeeded.
        StringRequest registerRequest = new StringRequest(Request.Method.POST, register, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject registerResponse = new JSONObject(response);
                    KerydinUser kerydinUser;
                    String prescriber = "";
                    if(registerResponse.has("prescriber_id")){
                        prescriber = registerResponse.getString("prescriber_id");
                    }
                    kerydinUser = new KerydinUser(registerResponse.getString("first_name"), registerResponse.getString("last_name"), registerResponse.getString("role"), prescriber, registerResponse.getString("email"), "");
                    if (callback!=null){
                        callback.onRegisterSuccess(kerydinUser);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // A parse error is wrapped in a VolleyError, so callers always get the
                        // same failure type.
                        callback.onRegisterFail(new VolleyError(e));
                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are shown to the user and passed to the callback's fail method.
                showError(error);
                if (callback != null) {
                    callback.onRegisterFail(error);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("first_name", user.getFirst_name());
                params.put("last_name", user.getLast_name());
                params.put("role", user.getRole());
                params.put("email", user.getEmail());
                params.put("password", user.getPassword());
                // prescriber_id is sent only when it is not null; the other fields are always put
                // in the map.
                if (user.getPrescriber_id() != null) {
                    params.put("prescriber_id", user.getPrescriber_id());
                }
                return params;
            }
        };
        getVolleyRequestQueue().add(registerRequest);
    }

    /**
     * Posts email and password to the authenticate URL. When the response holds a token, it chains
     * getAvailable, so onloginSuccess fires only after the user and links are loaded.
     */
    public void authenticateUser(final String username, final String password, final LoginCallback loginCallback) {

        StringRequest authenticationRequest = new StringRequest(Request.Method.POST, authenticate, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The token is stored before getAvailable runs, so that request's getHeaders
                    // adds it.
                    token = jsonObject.getString("token");
                    Log.v("api", "token received");
                    getAvailable(new VolleyCallback() {
                        @Override
                        public void onSuccess() {
                            if (loginCallback != null) {
                                loginCallback.onloginSuccess();
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (loginCallback != null) {
                                loginCallback.onloginFail();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // If the response has no "token" field, neither loginCallback method is
                    // called.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The callback runs before the error toast is shown.
                if (loginCallback != null) {
                    loginCallback.onloginFail();
                }
                showError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("email", username);
                params.put("password", password);
                return params;
            }
        };
        getVolleyRequestQueue().add(authenticationRequest);
    }

    /**
     * Posts to the sign-out URL with the token header. Local session data is cleared only after
     * the server answers with success; labels are kept.
     */
    public void signOut() {
        StringRequest signOutRequest = new StringRequest(Request.Method.POST, signout,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("VolleyResponse", response);
                        // The flag, token, user and patient data are cleared.
                        isLoggedIn = false;
                        token = null;
                        user = null;
                        patient = null;
                        // patients becomes null, not empty; setPatients builds a new list on the
                        // next prescriber login.
                        patients = null;
                        photosLink = null;

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(error);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                return setHeader();
            }
        };
        getVolleyRequestQueue().add(signOutRequest);
    }


    /**
     * Builds the user from "me", with a null password and "" for a missing prescriber_id. It
     * returns null if no "_embedded" was ever read; getAvailable calls it only when "me" is
     * present.
     */
    private KerydinUser setKerydinUser() throws JSONException {
        if (embedded == null) {
            return null;
        }
        KerydinUser kerydinUser;
        JSONObject userjson = embedded.getJSONObject("me");
        String firstname = userjson.getString("first_name");
        String lastname = userjson.getString("last_name");
        String role = userjson.getString("role");
        String prescriber = "";
        if (userjson.has("prescriber_id")) {
            prescriber = userjson.getString("prescriber_id");
        }
        String email = userjson.getString("email");
        kerydinUser = new KerydinUser(firstname, lastname, role, prescriber, email, null);
        return kerydinUser;
    }

    /**
     * Clears the shared list first, so a parse error partway through leaves only the labels read
     * before it.
     */
    private void setLabels() throws JSONException {

        labels.clear();
        JSONArray labelarray = embedded.getJSONArray("labels");
        for (int i = 0; i < labelarray.length(); i++) {
            JSONObject labelobject = labelarray.getJSONObject(i);
            String link = (labelobject.getJSONObject("_links")).getString("self");
            String abbr = labelobject.getString("abbreviation");
            String text = labelobject.getString("description");
            KerydinLabel kerydinLabel = new KerydinLabel(link, abbr, text);
            labels.add(kerydinLabel);

        }
    }

    /**
     * Refills the shared list from "patients". If the key is absent or the user is not a
     * prescriber, the field is set to null rather than left empty, so readers must handle null.
     */
    private void setPatients() throws JSONException {
        // signOut sets patients to null, so the list is rebuilt before clear is called.
        if (patients == null) {
            patients = new ArrayList<>();
        }
        patients.clear();
        if (embedded.has("patients") && isDoctor) {
            JSONArray patientsarray = embedded.getJSONArray("patients");
            for (int i = 0; i < patientsarray.length(); i++) {
                JSONObject patientobject = patientsarray.getJSONObject(i);
                JSONObject linksObj = patientobject.getJSONObject("_links");
                String selflink = linksObj.getString("self");
                String prescriberlink = linksObj.getString("prescriber");
                String photoslink = linksObj.getString("photos");
                String firstname = patientobject.getString("first_name");
                String lastname = patientobject.getString("last_name");
                String patienttype = patientobject.getString("role");
                KerydinPatient kerydinPatient = new KerydinPatient(selflink, prescriberlink, photoslink, firstname, lastname, patienttype);
                patients.add(kerydinPatient);
            }
        } else {
            patients = null;
        }
    }

    /**
     * Lists photos for the given patient, or for the logged-in patient's own photosLink when
     * patient is null, and turns each array element into a KerydinPhoto.
     */
    public void getPhotos(KerydinPatient patient, final ImageVolleyCallback volleyCallback) {
        String link;
        // When user is null, this short-circuits and the dialog is shown without reading the
        // token.
        if (user == null || token.isEmpty()) {
            networkErrorDialog().show();
        } else {
            if (patient == null) {
                link = photosLink;
            } else {
                link = patient.getPhotosLink();
            }
            StringRequest imageRequest = new StringRequest(Request.Method.GET, link,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONArray multipleImg = new JSONArray(response);
                                ArrayList<KerydinPhoto> kerydinPhotos = new ArrayList<>();
                                // A JSONException on any element drops the whole list, and
                                // volleyCallback is not called.
                                for (int i = 0; i < multipleImg.length(); i++) {
                                    JSONObject singleImage = multipleImg.getJSONObject(i);
                                    JSONObject linksObj = singleImage.getJSONObject("_links");
                                    KerydinPhoto photo = createPhotoObject(singleImage, linksObj);
                                    kerydinPhotos.add(photo);
                                }
                                Log.e("jsonResponse", multipleImg.toString());
                                volleyCallback.images(kerydinPhotos);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(error);
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return setHeader();
                }
            };
            getVolleyRequestQueue().add(imageRequest);
        }
    }

    /**
     * Fetches one image with the token header. A url that does not match Patterns.WEB_URL is
     * skipped, and the callback is never called for it.
     */
    public void loadPhoto(String url, final VolleySingleImageCallback callback) {
        if (Patterns.WEB_URL.matcher(url).matches()) {
            ImageRequest loadImageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    callback.image(response);
                }
            }, 0, 0, null, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showError(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return setHeader();
                }
            };
            getVolleyRequestQueue().add(loadImageRequest);
        }
    }

    /**
     * label, accelerometer_x, accelerometer_y and created are required and throw if missing. image
     * and self are optional and stay null when absent.
     */
    private KerydinPhoto createPhotoObject(JSONObject singleImage, JSONObject linksObj) throws JSONException {
        String labellink = linksObj.getString("label");
        String imagelink = null;
        String selflink = null;
        try {
            imagelink = linksObj.getString("image");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            selflink = linksObj.getString("self");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int x = singleImage.getInt("accelerometer_x");
        int y = singleImage.getInt("accelerometer_y");
        String timeStamp = singleImage.getString("created");
        KerydinPhoto photo;
        // isNull is true for a missing key and for JSON null, so mark is set only when the server
        // sends a real value.
        if (!singleImage.isNull("mark")) {
            int mark = singleImage.getInt("mark");
            photo = new KerydinPhoto(imagelink, x, labellink, y, timeStamp);
            photo.setMark(mark);
            photo.setSelflink(selflink);
        } else {
            photo = new KerydinPhoto(imagelink, x, labellink, y, timeStamp);
            photo.setSelflink(selflink);
        }
        return photo;

    }

    /**
     * Posts the email to the reset_password URL. The response body is ignored, and errors go to
     * the callback without a toast.
     */
    public void resetPassword(final String email, final VolleyCallback callback) {
        StringRequest resetRequest = new StringRequest(Request.Method.POST, reset_password, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onSuccess();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onFailure();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                return params;
            }
        };
        getVolleyRequestQueue().add(resetRequest);
    }

    /**
     * Sends mark as a form parameter in a PATCH to the given link, with the token header.
     */
    public void updatePhoto(final int mark, String link, final VolleyCallback callback) {
        // The dialog shows when there is no token or no user is set.
        if (token == null || token.isEmpty() || user == null) {
            networkErrorDialog().show();
        } else {
            StringRequest markRequest = new StringRequest(Request.Method.PATCH, link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (callback != null) {
                        callback.onSuccess();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only logged here, with no toast, so the caller's onFailure must
                    // tell the user.
                    Log.v("updatephoto", "error: " + error.getMessage());
                    if (callback != null) {
                        callback.onFailure();
                    }

                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return setHeader();
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("mark", String.valueOf(mark));
                    return params;
                }
            };
            getVolleyRequestQueue().add(markRequest);
        }
    }

    /**
     * Uploads a photo as Base64 JPEG text, with its accelerometer values, creation time and label
     * link, to photosLink, which only a patient login sets.
     */
    public void postPhoto(Bitmap original, final int accelerometer_x, final int accelerometer_y,
                          final Date timestamp, final KerydinLabel label, final VolleyCallback callback) {
        // The dialog shows when there is no token, or when the token is empty and there is no
        // user or the user is a prescriber.
        if (token == null || (token.isEmpty() && (user == null || isDoctor))) {
            networkErrorDialog().show();
        } else {
            // The bitmap is compressed and encoded on the calling thread before the request is
            // queued.
            final String encodedPhoto = encodePhoto(original);
            StringRequest uploadRequest = new StringRequest(Request.Method.POST, photosLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("response", response);
                    callback.onSuccess();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showError(error);

                    Log.e("error", error.toString());
                    callback.onFailure();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return setHeader();
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("image", encodedPhoto);
                    params.put("accelerometer_x", accelerometer_x + "");
                    params.put("accelerometer_y", accelerometer_y + "");
                    // The time is sent in Date.toString's default text form, in the device's time
                    // zone.
                    params.put("created", timestamp.toString());
                    // The form key holds the dot as written; label must not be null.
                    params.put("_links.label", label.getLink());
                    return params;
                }
            };
            getVolleyRequestQueue().add(uploadRequest);
        }
    }

    /**
     * Returns the builder unshown; each caller calls show() itself.
     */
    private AlertDialog.Builder networkErrorDialog() {
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.connectivity_issue)
                .setMessage(R.string.network_auth_error)
                .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private String encodePhoto(Bitmap original) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 trades some detail for a smaller upload.
        original.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Base64.DEFAULT wraps its output with line breaks, and these are sent as part of the
        // image field.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }


    /**
     * Builds a fresh single-entry map each time, so the header always carries the token's current
     * value.
     */
    private Map<String, String> setHeader() {
        HashMap<String, String> myHeaders = new HashMap<String, String>();
        myHeaders.put("Authorization", "Token " + token);
        return myHeaders;
    }

    /**
     * Shows a toast for only the first key found, in this order: "detail", "email",
     * "prescriber_id". "detail" gets a long toast; the other two show the first array entry
     * briefly. Errors with no response, such as timeouts, and bodies that are not JSON objects
     * show nothing.
     */
    private void showError(VolleyError error) {
        if (error.networkResponse != null) {
            try {
                String responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject errors = new JSONObject(responseBody);
                if (errors.has("detail")) {
                    Toast.makeText(mContext, errors.getString("detail"), Toast.LENGTH_LONG).show();
                } else if (errors.has("email")) {
                    Toast.makeText(mContext, errors.getJSONArray("email").get(0).toString(), Toast.LENGTH_SHORT).show();
                } else if (errors.has("prescriber_id")) {
                    Toast.makeText(mContext, errors.getJSONArray("prescriber_id").get(0).toString(), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by getAvailable, resetPassword, updatePhoto and postPhoto; each calls exactly one of
     * these methods per response.
     */
    public interface VolleyCallback {
        void onSuccess();
        void onFailure();
    }

    public interface ImageVolleyCallback {
        /**
         * Receives the photos in the order the server's array lists them.
         */
        void images(ArrayList<KerydinPhoto> photos);
    }

    public interface VolleySingleImageCallback {
        void image(Bitmap bitmap);
    }

    public interface LoginCallback {
        /**
         * Called only after the follow-up home request has loaded the user and links.
         */
        void onloginSuccess();
        void onloginFail();
    }

    public interface RegisterCallback {
        void onRegisterSuccess(KerydinUser user);
        /**
         * Receives either Volley's own error or a VolleyError that wraps a JSON parse failure.
         */
        void onRegisterFail(VolleyError error);
    }

}
