/*
 * Builds a form-encoded body from the reason, purchase details, device id and user fields once, at
 * construction, then POSTs it on the task's background thread. The server's answer is only logged
 * and never reported back, and an IOException is logged the same way.
 */
package com.newstand.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.newstand.model.UserDetails;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the reason for a cancelled purchase to the server. It is started with the server's base
 * URL.
 */
public class PurchaseFailureSendReasonTask extends AsyncTask<String, Void, Void> {
    private final String body;

    public PurchaseFailureSendReasonTask(String reason, String purchaseType, String sku, String androidId, UserDetails userDetails) {
        // userDetails must not be null, since its three getters are called here.
        body = field("reason", reason) + "&" + field("purchase_type", purchaseType) + "&" + field("sku", sku)
                + "&" + field("device_id", androidId) + "&" + field("user_id", userDetails.getUserID())
                + "&" + field("email", userDetails.getUsrEmail()) + "&" + field("store_id", userDetails.getStoreID());
    }

    private static String field(String name, String value) {
        // A null value is sent as an empty field; others are percent-encoded, so Bought it
        // elsewhere becomes Bought%20it%20elsewhere.
        return name + "=" + Uri.encode(value == null ? "" : value);
    }

    @Override
    protected Void doInBackground(String... serverUrl) {
        try {
            // The endpoint is appended without a separator, so the base URL must end in a slash;
            // only the first argument is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl[0] + "purchase_failure_reason").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code waits for the server's answer; any status, even an error
            // one, only ends up in the log.
            Log.d("PurchaseFailureReason", "server answered " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Log.e("PurchaseFailureReason", "Error sending reason", e);
        }
        return null;
    }
}
