/*
 * Records that a content item was opened or printed by requesting a tracking path built from its
 * id and version. Both actions share one helper that starts the request and, when the caller gave
 * a listener, calls its success method once the task reports back.
 */
package com.dalroto.audit;

import android.content.Context;

import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.interfaces.WebsiteAuditListener;
import com.dalroto.model.Content;

import java.lang.ref.WeakReference;

public class ContentAudit {

    public static void logOpen(Context context, Content content) {
        logOpen(context, content, null);
    }

    public static void logOpen(Context context, Content content, WebsiteAuditListener callback) {
        MHLURLRequest request = new MHLURLRequest(context);
        // Content id 12 at version 3 yields the path t/c/12/3; the print variant appends /Print.
        request.setPath(String.format("t/c/%s/%s", content.contentId, content.version));

        log(context, request, callback);
    }

    public static void logPrint(Context context, Content content) {
        logPrint(context, content, null);
    }

    public static void logPrint(Context context, Content content, WebsiteAuditListener callback) {
        MHLURLRequest request = new MHLURLRequest(context);
        request.setPath(String.format("t/c/%s/%s/Print", content.contentId, content.version));

        log(context, request, callback);
    }

    // Private Helpers
    private static void log(Context context, MHLURLRequest request, final WebsiteAuditListener callback) {
        MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask(new WeakReference<>(context), new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {
            @Override
            public void onCallback(String result) {
                // The one-argument overloads pass null, so they skip notification; the result text
                // is ignored either way.
                if (callback != null) {
                    callback.success();
                }
            }
        });

        requestTask.execute(request);
    }
}
