/*
 * Drives the cancel-reason screen that a USER_CANCELED billing result opens, against a local
 * BackendServer on the port of server_url. The tests check that only one reason can be chosen, and
 * the offer flag each reason sets or clears. They also check what blocks sending, and the fields
 * the server receives through PurchaseFailureSendReasonTask.
 */
package com.evrorex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.newstand.server.BackendServer;
import com.newstand.utils.SharedPreferenceUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CancelScreenTest extends HostTest {
    private BackendServer server;
    private CustomAlertDialog dialog;
    private View view;

    @Before
    public void openCancelScreen() throws Exception {
        // The server listens on the port of server_url, where the dialog posts; it is stopped
        // after each test so the next one can bind the port again.
        server = new BackendServer(Uri.parse(activity.getString(R.string.server_url)).getPort(), "{}");
        // sku_yearly and subs come back to the server as the sku and purchase_type fields.
        dialog = new CustomAlertDialog(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), "sku_yearly", "subs", false, activity);
        view = open(dialog);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private CheckBox reason(int position) {
        RecyclerView reasons = view.findViewById(R.id.recyclerview_reasons);
        // The view holder only exists once the list has been laid out, which open ensures by
        // idling the looper.
        return (CheckBox) reasons.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void firstReasonGoesToTheServerAndAsksForTheOffer() throws Exception {
        reason(0).performClick();
        click(view, R.id.btn_continue);
        // Choosing the first reason sets the offer flag that MainActivity checks on resume.
        assertTrue(SharedPreferenceUtility.getInstance(activity).getBoolean("show_offer_popup", false));
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress_bar).getVisibility());

        // The reason is sent on another thread; until the answer is handed back, the dialog stays
        // shown with its progress bar.
        await(() -> !server.getReasons().isEmpty());
        Map<String, String> sent = server.getReasons().get(0);
        assertEquals("Preferred payment mode unavailable", sent.get("reason"));
        assertEquals("sku_yearly", sent.get("sku"));
        assertEquals("subs", sent.get("purchase_type"));
        assertTrue(dialog.isAdded());

        // Advancing the main clock by a second runs what follows the server's answer: the feedback
        // toast and the dismissal.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void laterReasonKeepsOneChoiceAndClearsTheOfferFlag() {
        SharedPreferenceUtility.getInstance(activity).setBoolean("show_offer_popup", true);
        reason(0).performClick();
        // Checking reason 2 unchecks reason 0, so only one reason is ever selected.
        reason(2).performClick();
        assertFalse(reason(0).isChecked());
        assertTrue(reason(2).isChecked());
        click(view, R.id.btn_continue);
        // The default is true here, so the assertion only passes if the flag is stored as false
        // rather than missing.
        assertFalse(SharedPreferenceUtility.getInstance(activity).getBoolean("show_offer_popup", true));
    }

    @Test
    public void continueWantsAReasonAndTextForOther() throws Exception {
        click(view, R.id.btn_continue);
        assertEquals(activity.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());

        // Position 4 is the free-text reason: it reveals the text field, and an empty field blocks
        // sending with the enter_feedback toast.
        reason(4).performClick();
        EditText text = view.findViewById(R.id.edit_text_reason);
        assertEquals(View.VISIBLE, text.getVisibility());
        click(view, R.id.btn_continue);
        assertEquals(activity.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getReasons().isEmpty());

        text.setText("Bought it elsewhere");
        click(view, R.id.btn_continue);
        await(() -> !server.getReasons().isEmpty());
        // For this reason the typed text is sent in place of a reason label.
        assertEquals("Bought it elsewhere", server.getReasons().get(0).get("reason"));
    }
}
