/*
 * Fetches a photo diary's settings from the web service and hands the parsed result to a caller
 * callback. getData stores the callback and starts a PhotoDiaryTask, which runs the HTTP request
 * in the background. The task passes the raw response back through onJSONResponse on the UI
 * thread, and that method parses it with GenericPhotoDiaryInformation.fromJson and calls
 * onComplete.
 */
package com.dalroto.model;

import android.content.Context;
import android.os.AsyncTask;

import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.RequestType;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class GenericPhotoDiaryInformationNetworking implements GenericPhotoDiaryResponseInterface {
    private static String VIEW_PATH = "i/photo_diaries";
    /**
     * Shared by all requests on this instance: if getData is called again before the first request
     * finishes, both results go to the newer callback.
     */
    public GenericPhotoDiaryDataCompletedInterface completedInterface;

    public void getData(final Context context, final long contentId, GenericPhotoDiaryDataCompletedInterface completedInterface) {
        this.completedInterface = completedInterface;
        PhotoDiaryTask photoDiaryTask = new PhotoDiaryTask(this, context, contentId);
        photoDiaryTask.execute();
    }

    @Override
    public void onJSONResponse(String response) {
        try {

            // A parse failure is only logged, so onComplete is never called for that response.
            completedInterface.onComplete(GenericPhotoDiaryInformation.fromJson(response));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public interface GenericPhotoDiaryDataCompletedInterface {
        public abstract void onComplete(GenericPhotoDiaryInformation genericPhotoDiaryInformation);
    }

    static class PhotoDiaryTask extends AsyncTask<Void, Void, String> {
        private GenericPhotoDiaryResponseInterface photoDiaryTaskInterface;
        /**
         * Held weakly so that a pending task does not keep the Context alive.
         */
        private WeakReference<Context> mContext;
        private Long itemId;

        PhotoDiaryTask(GenericPhotoDiaryResponseInterface photoDiaryTaskInterface, Context context, Long itemId) {
            this.photoDiaryTaskInterface = photoDiaryTaskInterface;
            this.mContext = new WeakReference<Context>(context);
            this.itemId = itemId;
        }

        @Override
        protected String doInBackground(Void... nothing) {
            return getExtraDataFromWebServiceSynchronously(mContext.get());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // A null response ends here, and the caller's callback is never invoked.
            if (response == null)
                return;

            photoDiaryTaskInterface.onJSONResponse(response);
        }

        private String getExtraDataFromWebServiceSynchronously(Context context) {
            // Construct the full url for the request.
            MHLURLRequest request = new MHLURLRequest(context, RequestType.PHOTO_DIARY);
            // For example, contentId 42 gives the path i/photo_diaries/42.
            request.setPath(String.format("%s/%s", VIEW_PATH, itemId));

            // Execute the request on the current thread.
            MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask();
            return requestTask.executeRequest(request, context);
        }
    }

}
