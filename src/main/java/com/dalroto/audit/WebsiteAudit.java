/*
 * Logs the sharing or saving of a content item by kind, posting the device UUID, the content id
 * and a type word to the website audit path. Each public method only picks its type word, such as
 * email, print or lockbox, and delegates to one helper. A listener that is not null has its
 * success method called from the task's callback, which receives the result but does not inspect
 * it.
 */
package com.dalroto.audit;

import android.content.Context;

import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.interfaces.WebsiteAuditListener;
import com.dalroto.model.Content;
import com.dalroto.push.DeviceService;

import java.lang.ref.WeakReference;

public class WebsiteAudit {
    public static void logEmailForContent(Context context, Content content, final WebsiteAuditListener listener) {
        log(context, "email", content, listener);
    }

    public static void logBlindEmailForContent(Context context, Content content, final WebsiteAuditListener listener) {
        log(context, "blindemail", content, listener);
    }

    public static void logPrintForContent(Context context, Content content, final WebsiteAuditListener listener) {
        log(context, "print", content, listener);
    }

    public static void logTextForContent(Context context, Content content, final WebsiteAuditListener listener) {
        log(context, "text", content, listener);
    }

    public static void logTwitterForContent(Context context, Content content, final WebsiteAuditListener listener) {
        log(context, "twitter", content, listener);
    }

    public static void logLockBoxForContent(Context context, Content content, final WebsiteAuditListener listener) {
        log(context, "lockbox", content, listener);
    }

    public static void logPhotoLibraryForContent(Context context, Content content, final WebsiteAuditListener listener) {
        log(context, "photolibrary", content, listener);
    }

    // Private Helpers
    private static void log(Context context, String type, Content content, final WebsiteAuditListener listener) {
        MHLURLRequest request = new MHLURLRequest(context);
        request.setPath("c/website_audit/");
        // Each event carries the device UUID that DeviceService yields for this context, alongside
        // the content id.
        request.addPostData("device_uuid", DeviceService.getDeviceUUID(context));
        request.addPostData("content_id", String.valueOf(content.contentId));
        request.addPostData("type", type);

        // The task receives the context wrapped in a WeakReference rather than as a strong
        // reference.
        MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask(new WeakReference<>(context), new MHLHTTPRequestTask.MHLHTTPRequestTaskCallback() {
            @Override
            public void onCallback(String result) {
                if (listener != null) {
                    listener.success();
                }
            }
        });

        requestTask.execute(request);
    }
}
