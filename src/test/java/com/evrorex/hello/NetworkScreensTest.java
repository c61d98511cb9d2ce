/*
 * Tests the no-network screen and the acknowledgement retry. The reported network is switched with
 * setNetworkWorking, and the host's callbacks are read from its log.
 */
package com.evrorex.hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.billingclient.api.Purchase;

import org.junit.Test;

public class NetworkScreensTest extends HostTest {

    private Purchase purchase() throws Exception {
        // A minimal purchase JSON; the constructor parses it and can throw, hence the throws
        // clause.
        return new Purchase("{\"orderId\":\"GPA.1234\",\"purchaseState\":1}", "signature");
    }

    @Test
    public void noNetworkRetryHandsThePurchaseBackOnlyOnAWorkingNetwork() throws Exception {
        CustomAlertDialog dialog = new CustomAlertDialog(purchase(), false, true, activity);
        View view = open(dialog);
        setNetworkWorking(false);
        // Retry on a dead network keeps the dialog, hides the progress bar and calls nothing on
        // the host.
        click(view, R.id.btnRetry);
        assertTrue(dialog.isAdded());
        assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(hostLog().isEmpty());

        setNetworkWorking(true);
        click(view, R.id.btnRetry);
        assertFalse(dialog.isAdded());
        // On a working network the purchase goes back through MainActivity.onInternetConnected and
        // the dialog closes.
        assertTrue(hostLog().get(0).startsWith("onInternetConnected"));
    }

    @Test
    public void acknowledgementRetryWithoutNetworkLeadsToTheNoNetworkScreen() throws Exception {
        CustomAlertDialog dialog = new CustomAlertDialog(false, activity, true, purchase());
        setNetworkWorking(false);
        click(open(dialog), R.id.btnRetry);
        assertFalse(dialog.isAdded());
        // no_network is the tag MainActivity.onInternetNotConnected shows its dialog under, so
        // finding it shows the host was called.
        CustomAlertDialog noNetwork = (CustomAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("no_network");
        assertNotNull(noNetwork);
        assertNotNull(noNetwork.getView().findViewById(R.id.btnRetry));
    }
}
