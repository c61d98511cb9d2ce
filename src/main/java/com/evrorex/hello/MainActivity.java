/*
 * Hosts the purchase dialogs on its support FragmentManager and answers their ISyncPurchase
 * callbacks, most of which only log under TAG. On resume a stored flag opens the offer at position
 * 0, and a missing connection opens the no-network screen for the purchase.
 */
package com.evrorex.hello;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.newstand.utils.SharedPreferenceUtility;

/**
 * The launcher activity and the host of every purchase dialog. Reading and the store live outside
 * this app, so their callbacks are only logged here.
 */
public class MainActivity extends FragmentActivity implements CustomAlertDialog.ISyncPurchase {
    /**
     * The tests read the callback log by this tag, so renaming it changes what they see.
     */
    private static final String TAG = "MainActivity";

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so an offer flagged while the activity
        // was in the background appears when it returns.
        if (SharedPreferenceUtility.getInstance(this).getBoolean("show_offer_popup", false))
            showOfferPopup(0);
    }

    @Override
    public void onIssueSyncCompleted(boolean isFromPopUp) {
        Log.d(TAG, "onIssueSyncCompleted isFromPopUp=" + isFromPopUp);
    }

    @Override
    public void onSubSyncCompleted(boolean isFromPopUp) {
        Log.d(TAG, "onSubSyncCompleted isFromPopUp=" + isFromPopUp);
    }

    @Override
    public void retryPayment() {
        Log.d(TAG, "retryPayment");
    }

    @Override
    public void showOfferPopup(int position) {
        // The tags offer and no_network are how callers look these dialogs up again in the
        // FragmentManager.
        new CustomAlertDialog(getString(R.string.app_name), true, position, this).show(getSupportFragmentManager(), "offer");
    }

    @Override
    public void onInternetConnected(Purchase purchase) {
        Log.d(TAG, "onInternetConnected " + purchase);
    }

    @Override
    public void onInternetNotConnected(Purchase purchase) {
        new CustomAlertDialog(purchase, false, true, this).show(getSupportFragmentManager(), "no_network");
    }
}
