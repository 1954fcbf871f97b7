/*
 * Reports to the server that a brand was added or removed by posting its id and an action word to
 * the app audit path.
 */
package com.dalroto.audit;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalroto.MHLHTTPRequestTask;
import com.dalroto.MHLURLRequest;
import com.dalroto.model.Brand;

import java.lang.ref.WeakReference;

public class AppAudit {
    private static final String appAuditServerPath = "i/appaudit/";

    /**
     * Starts the request task without a callback, so the caller learns nothing of the outcome.
     */
    public static void log(@NonNull Context context, @NonNull Brand brand, @NonNull String action) {
        MHLURLRequest request = new MHLURLRequest(context);
        request.setPath(appAuditServerPath);

        request.addPostData("item_id", String.valueOf(brand.brandId));
        request.addPostData("action", action);

        MHLHTTPRequestTask requestTask = new MHLHTTPRequestTask(new WeakReference<>(context));
        requestTask.execute(request);
    }

    public static void logAdd(Context context, Brand brand) {
        log(context, brand, "add");
    }

    public static void logRemove(Context context, Brand brand) {
        log(context, brand, "remove");
    }
}
