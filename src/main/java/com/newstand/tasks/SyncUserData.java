/*
 * Downloads the user's purchases of one kind and stores them through DbHelper. The request URL is
 * built on the calling thread, reading the user id from the database. The download, JSON parse and
 * table replacement then run on the AsyncTask thread pool. Only after the rows are replaced is the
 * kind's success callback posted to the main looper, so a listener there can touch views and read
 * the new rows.
 */
package com.newstand.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrorex.hello.R;
import com.newstand.db.DbHelper;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Replaces the locally stored subscriptions or single issues of the user with those the server
 * holds for the app, then tells the listener on the main thread. A failed request tells nobody.
 */
public class SyncUserData {
    private final Context context;
    private final ISyncUserPurchase listener;
    private final DbHelper dbHelper;
    private final String appId;

    public SyncUserData(Context context, ISyncUserPurchase listener, DbHelper dbHelper, String appId, boolean isSubs) {
        this.context = context;
        this.listener = listener;
        this.dbHelper = dbHelper;
        this.appId = appId;
    }

    public void startSyncingSubscriptions() {
        sync("subscriptions", new Runnable() {
            @Override
            public void run() {
                listener.onSubscriptionSyncSuccess();
            }
        });
    }

    public void startSyncingSingleIssue() {
        sync("issues", new Runnable() {
            @Override
            public void run() {
                listener.onSingleIssueSyncSuccess();
            }
        });
    }

    private void sync(final String kind, final Runnable onSuccess) {
        final String url = Uri.parse(context.getString(R.string.server_url)).buildUpon()
                .appendPath("user_purchases")
                .appendQueryParameter("user_id", dbHelper.getUserDetails().getUserID())
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("kind", kind)
                .build().toString();
        // Everything past building the URL runs on the shared AsyncTask pool, possibly alongside
        // another sync started at the same time.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status but 200 becomes an exception, so a failed answer never reaches
                    // the database.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("server answered " + connection.getResponseCode());
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        // Reads in 4 KB chunks until read returns -1, keeping the whole body in
                        // memory.
                        for (int n; (n = in.read(buffer)) != -1; )
                            body.write(buffer, 0, n);
                    }
                    // A body that is not a JSON array throws here, before replacePurchases,
                    // leaving the stored rows as they were.
                    dbHelper.replacePurchases(kind, new JSONArray(body.toString(StandardCharsets.UTF_8.name())));
                    // A Handler on the main looper makes the callback run on the main thread,
                    // after this worker's database write has finished.
                    new Handler(Looper.getMainLooper()).post(onSuccess);
                } catch (Exception e) {
                    Log.e("SyncUserData", "Error syncing " + kind, e);
                }
            }
        });
    }

    /**
     * Each method is called only after its own kind synced successfully, never on a failure.
     */
    public interface ISyncUserPurchase {
        void onSingleIssueSyncSuccess();

        void onSubscriptionSyncSuccess();
    }
}
