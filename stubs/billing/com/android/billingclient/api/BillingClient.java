// Stand-in for Play Billing's BillingClient: only the response codes that the app and its tests use.
package com.android.billingclient.api;

public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }
}
