/*
 * Robolectric tests of CustomAlertDialog's start-reading and close buttons. Before each test, a
 * BackendServer loaded with purchases.json listens on the port of R.string.server_url, signIn()
 * runs, and the purchases table is opened. Each test then checks the dialog, the table and the
 * host log. A dialog built with an empty second argument follows the subscription path, and one
 * built with "March 2026" follows the issue path.
 */
package com.evrorex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.newstand.db.DbHelper;
import com.newstand.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SuccessScreenTest extends HostTest {
    private BackendServer server;
    private SQLiteDatabase db;

    @Before
    public void startServerForSignedInUser() throws Exception {
        try (InputStream data = getClass().getResourceAsStream("/purchases.json")) {
            // The port comes from the app's own server URL, so the app's requests reach this
            // server.
            server = new BackendServer(Uri.parse(activity.getString(R.string.server_url)).getPort(), new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        signIn();
        db = new DbHelper(activity).getWritableDatabase();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Counts the rows in the purchases table whose kind column equals the given kind.
     */
    private long purchases(String kind) {
        return DatabaseUtils.queryNumEntries(db, DbHelper.TABLE_PURCHASES, "kind = ?", new String[]{kind});
    }

    @Test
    public void startReadingSyncsSubscriptions() throws Exception {
        CustomAlertDialog dialog = new CustomAlertDialog("Hello", "", true, activity);
        View view = open(dialog);
        assertTrue(((TextView) view.findViewById(R.id.txtMagName)).getText().toString().contains("Hello subscription"));

        click(view, R.id.btnStartReading);
        // These checks run while the sync is still in flight, before await.
        assertEquals(View.GONE, view.findViewById(R.id.btnStartReading).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress_bar).getVisibility());
        // The dialog removes itself only once the sync has finished, so this is the wait for
        // completion.
        await(() -> !dialog.isAdded());
        assertEquals(1, purchases("subscriptions"));
        assertEquals(0, purchases("issues"));
        assertTrue(hostLog().contains("onSubSyncCompleted isFromPopUp=false"));
    }

    @Test
    public void startReadingAnIssueReplacesOnlyTheIssues() throws Exception {
        // The same ContentValues is reused with only kind changed, so both seeded rows carry
        // item_id "stale".
        ContentValues row = new ContentValues();
        row.put("kind", "issues");
        row.put("item_id", "stale");
        db.insert(DbHelper.TABLE_PURCHASES, null, row);
        row.put("kind", "subscriptions");
        db.insert(DbHelper.TABLE_PURCHASES, null, row);

        CustomAlertDialog dialog = new CustomAlertDialog("Hello", "March 2026", true, activity);
        click(open(dialog), R.id.btnStartReading);
        await(() -> !dialog.isAdded());
        // The stale issue row is gone and the server's issues replace it. The seeded subscription
        // row survives, so the subscription count stays at 1.
        assertEquals(2, purchases("issues"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, DbHelper.TABLE_PURCHASES, "kind = 'issues' AND item_id = 'stale'"));
        assertEquals(1, purchases("subscriptions"));
        assertTrue(hostLog().contains("onIssueSyncCompleted isFromPopUp=false"));
    }

    @Test
    public void failedSyncLeavesTheScreenOpen() throws Exception {
        // Stopping the server before the click makes the sync request fail.
        server.stop();
        CustomAlertDialog dialog = new CustomAlertDialog("Hello", "", true, activity);
        click(open(dialog), R.id.btnStartReading);
        // No completion can be awaited here, so the test sleeps and then drains the main looper to
        // let any failure callback run before the checks.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isAdded());
        assertTrue(hostLog().isEmpty());
    }

    @Test
    public void closeTellsTheHostItCameFromThePopup() {
        CustomAlertDialog subscription = new CustomAlertDialog("Hello", "", true, activity);
        // Close performs no sync, yet the host is still told with isFromPopUp=true, as the last
        // two checks show.
        click(open(subscription), R.id.close);
        CustomAlertDialog issue = new CustomAlertDialog("Hello", "March 2026", true, activity);
        click(open(issue), R.id.close);
        assertFalse(subscription.isAdded() || issue.isAdded());
        assertTrue(hostLog().contains("onSubSyncCompleted isFromPopUp=true"));
        assertTrue(hostLog().contains("onIssueSyncCompleted isFromPopUp=true"));
    }
}
