/*
 * Base for the dialog tests: each test gets a fully started MainActivity, plus helpers that show
 * dialogs, click and wait on Robolectric's paused main looper. hostLog reads what the activity
 * logged of the dialogs' callbacks. signIn and setNetworkWorking arrange the state the dialogs
 * read from the database and from ConnectivityManager.
 */
package com.evrorex.hello;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.newstand.db.DbHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the host that the dialogs under test are shown over. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected MainActivity activity;

    @Before
    public void startHost() {
        // setup runs the activity through resume, so onResume's offer check has already run before
        // each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected void signIn() {
        ContentValues user = new ContentValues();
        user.put("user_id", "u42");
        user.put("email", "reader@example.com");
        user.put("store_id", "7");
        // Writes straight to the user table, bypassing app code; these values show up in the mail
        // text checked by PendingScreenTest.
        new DbHelper(activity).getWritableDatabase().insert(DbHelper.TABLE_USER, null, user);
    }

    protected View open(CustomAlertDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // The looper is paused, so the show transaction and view creation only happen once it is
        // idled; without this, getView would return null.
        shadowOf(getMainLooper()).idle();
        return dialog.getView();
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** What MainActivity logged of the dialog's callbacks. */
    protected List<String> hostLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
            messages.add(item.msg);
        return messages;
    }

    protected void setNetworkWorking(boolean working) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Without the validated capability the network counts as not working.
        if (working)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; when it runs out it returns quietly and
        // the caller's next assertion fails instead.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling runs what worker threads posted to the main looper, such as SyncUserData's
            // success callbacks.
            shadowOf(getMainLooper()).idle();
        }
    }
}
