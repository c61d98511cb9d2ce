/*
 * Checks what MainActivity and the dialogs it hosts show. This covers the offer opened on resume
 * by the stored flag, the offer's close rules, and the failure screen's retry button. It also
 * covers showing a dialog after the host has saved its state.
 */
package com.evrorex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.newstand.utils.SharedPreferenceUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class MainActivityTest extends HostTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsTheOfferWithItsThumbnailWhenTheFlagIsSet() throws Exception {
        File thumb = folder.newFile("thumb.png");
        // A 10 by 20 image, whose width of 10 later identifies it in the logo.
        ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", thumb);
        // Written straight into the newstand_prefs file that SharedPreferenceUtility uses, under
        // the key the offer reads its thumbnail path from.
        activity.getSharedPreferences("newstand_prefs", 0).edit().putString("latest_issue_thumb", thumb.getPath()).commit();
        SharedPreferenceUtility.getInstance(activity).setBoolean("show_offer_popup", true);

        // A second activity is needed because the one from HostTest resumed before the flag was
        // set.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomAlertDialog offer = (CustomAlertDialog) host.getSupportFragmentManager().findFragmentByTag("offer");
        assertNotNull(offer);
        View view = offer.getView();
        assertEquals("Get a 1-year Hello Subscription", ((TextView) view.findViewById(R.id.txtOffer)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtPayVia).getVisibility());
        // The offer window is stretched to the full screen width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, offer.getDialog().getWindow().getAttributes().width);
        // Showing the offer consumes the flag, so it is not shown again on the next resume.
        assertFalse(SharedPreferenceUtility.getInstance(host).getBoolean("show_offer_popup", true));

        ImageView logo = view.findViewById(R.id.imgMagzLogo);
        // Before the thumbnail loads, the logo holds a 48-pixel wide bitmap; the file's image
        // replaces it only after work handed back to the main looper.
        assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        await(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 10);
        assertEquals(10, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void offerForALaterReasonHasNoPayViaLineAndOnlyItsCloseClosesIt() {
        CustomAlertDialog offer = new CustomAlertDialog("Hello", true, 1, activity);
        View view = open(offer);
        assertEquals(View.GONE, view.findViewById(R.id.txtPayVia).getVisibility());

        // Back does not dismiss the offer; only txtClose does.
        offer.getDialog().onBackPressed();
        assertTrue(offer.getDialog().isShowing());
        click(view, R.id.txtClose);
        assertFalse(offer.isAdded());
    }

    @Test
    public void failureScreenOffersRetryOnlyWithABillingResult() {
        CustomAlertDialog failure = new CustomAlertDialog(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build(), "sku", "subs", false, activity);
        View view = open(failure);
        assertEquals(activity.getString(R.string.payment_failure), ((TextView) view.findViewById(R.id.failureText)).getText().toString());
        click(view, R.id.btnRetry);
        // The retry button ends in MainActivity.retryPayment, which shows up in hostLog, and
        // dismisses the failure screen.
        assertTrue(hostLog().contains("retryPayment"));
        assertFalse(failure.isAdded());

        // Without a billing result there is no retry button, and the text asks the user to try
        // again.
        view = open(new CustomAlertDialog(false, activity));
        assertEquals(View.GONE, view.findViewById(R.id.btnRetry).getVisibility());
        assertEquals(activity.getString(R.string.payment_tryagain), ((TextView) view.findViewById(R.id.failureText)).getText().toString());
    }

    @Test
    public void showAddsTheDialogEvenAfterTheHostSavedItsState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Stopping saves the host's state, after which a plain FragmentTransaction.commit throws;
        // the test expects show to add the dialog anyway.
        controller.pause().stop();
        CustomAlertDialog failure = new CustomAlertDialog(false, controller.get());
        failure.show(controller.get().getSupportFragmentManager(), "failure");
        // show only schedules its transaction, so it is run here before isAdded is checked.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        assertTrue(failure.isAdded());
    }
}
