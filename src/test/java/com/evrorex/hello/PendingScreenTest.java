/*
 * Tests the screen shown for a pending purchase: a 30-second countdown that gives way to the order
 * details and a support mail link. It also checks the mail body for guest and signed-in users, and
 * TextViewClickMovement on a linkified TextView. Touches are made by press, which turns a text
 * offset into view coordinates and holds the touch for a given time on the paused main clock.
 */
package com.evrorex.hello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evrorex.googleinapp.billing.TextViewClickMovement;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics give the TextView real text measurement, which press relies on to hit the
 * intended characters.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendingScreenTest extends HostTest {
    private CustomAlertDialog dialog;
    private View view;

    @Before
    public void openPendingScreen() throws Exception {
        // The order id GPA.5678 comes back in the pending description and in the mail body.
        Purchase pending = new Purchase("{\"orderId\":\"GPA.5678\",\"purchaseState\":" + Purchase.PurchaseState.PENDING + "}", "signature");
        dialog = new CustomAlertDialog(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(pending), false, activity);
        view = open(dialog);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void press(TextView textView, int offset, long millis) {
        Layout layout = textView.getLayout();
        // The +1 on each axis lands the touch inside the character and its line rather than on
        // their edges.
        float x = layout.getPrimaryHorizontal(offset) + textView.getTotalPaddingLeft() + 1;
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + textView.getTotalPaddingTop() + 1;
        long down = SystemClock.uptimeMillis();
        textView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold of 0 ms makes a tap; 1000 ms passes the long-press timeout, so onLongPress fires
        // before the up event and no tap is reported.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        textView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void countdownEndsInTheOrderDetailsAndAMailLinkThatOpensTheMailChooser() {
        assertEquals("0:30", text(R.id.countdownText));
        // After 29 of 30 seconds one second remains, shown as 0:01 and as progress 1.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals("0:01", text(R.id.countdownText));
        assertEquals(1, ((ProgressBar) view.findViewById(R.id.progressBar)).getProgress());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, view.findViewById(R.id.timerLayout).getVisibility());
        assertTrue(text(R.id.txtPendingDesc).contains("Order ID-GPA.5678 is pending."));
        assertEquals(activity.getString(R.string.payment_pending), text(R.id.txtPaymentState));
        TextView mail = view.findViewById(R.id.txtPendingMail);
        assertEquals(View.VISIBLE, mail.getVisibility());

        // Offset 2 lies inside the mail address, so the tap hits its link.
        press(mail, 2, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{mail.getText().toString()}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Without signIn the user table is empty, so DbHelper returns empty details and the mail
        // names a Guest.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("OrderId:GPA.5678\nEmail: Guest\n"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void mailNamesTheSignedInUser() {
        signIn();

        // Called directly, skipping the countdown and the tap.
        dialog.sentMail("support@example.com");
        String body = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Email joins the email and user id, and Store carries the store id, all from the row
        // signIn inserted.
        assertTrue(body.contains("Email: reader@example.com - u42\nStore:7\n"));
    }

    @Test
    public void linkMovementReportsEachLinkTypeAndLongPresses() {
        List<String> seen = new ArrayList<>();
        TextView links = new TextView(activity);
        // The phone number spans offsets 5 to 14 and the URL 23 to 41, so offsets 7 and 28 hit
        // them and offset 1 falls in the plain word call.
        links.setText("call 5551234567 or see https://example.com now");
        Linkify.addLinks(links, Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
        links.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
            @Override
            public void onLinkClicked(String linkText, TextViewClickMovement.LinkType type) {
                seen.add(type + " " + linkText);
            }

            @Override
            public void onLongClick(String url) {
                seen.add("long " + url);
            }
        }, activity));
        // The view must be attached and laid out for getLayout to return a layout.
        activity.setContentView(links);
        ShadowLooper.idleMainLooper();

        press(links, 7, 0);
        press(links, 28, 0);
        press(links, 1, 0);
        press(links, 28, 1000);
        // The tap on plain text still reports, as NONE with empty text, while the long press
        // reports the span's URL.
        assertEquals(List.of("PHONE 5551234567", "WEB_URL https://example.com", "NONE ", "long https://example.com"), seen);
    }
}
