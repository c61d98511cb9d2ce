/*
 * Shows one of seven purchase-outcome screens inside a single dialog fragment: success, a
 * cancel-reason survey, a pending-payment countdown, a no-network retry, an
 * acknowledgement-pending retry, a subscription offer, or a generic failure. Each constructor
 * fills a different subset of fields, and onCreateView reads those fields in a fixed priority
 * order to pick the screen. The host context must implement ISyncPurchase, because every
 * constructor with a context casts it, and most buttons report back through that interface before
 * dismissing. Other buttons hand work to SyncUserData, PurchaseFailureSendReasonTask or an email
 * chooser, all of which use the DbHelper opened in onCreateView.
 */
package com.evrorex.hello;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.tasks.PurchaseFailureSendReasonTask;
import com.newstand.tasks.SyncUserData;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * State lives only in fields set by the constructors rather than in fragment arguments, so which
 * screen appears depends entirely on the constructor used.
 */
public class CustomAlertDialog extends DialogFragment {
    private View view;
    private TextView txtMagName;
    private Button btnStartReading;
    /**
     * Checkbox of the reason at prevPosition, kept so it can be unchecked when the user taps a
     * different reason.
     */
    private CheckBox prevReasonCheckBox;
    private TextView txtCancel;
    /**
     * Index of the reason last tapped in the cancel survey; -1 means none chosen yet, and the
     * Continue button refuses to send in that case.
     */
    private int prevPosition = -1;
    /**
     * Set only by the offer constructor; a value of 0 makes the pay-via text visible on the offer
     * screen.
     */
    private int selPosition = -1;
    private EditText edtReason;
    private RecyclerView recyclerView;
    /**
     * isSuccess outranks every other flag in onCreateView; when it is false, the remaining fields
     * decide between the other six screens.
     */
    private boolean isSuccess = false;
    private boolean isOffer = false;
    private boolean isNotInternetConnected = false;
    private boolean isPaymentAcknowledgementPending = false;
    private DbHelper dbHelper;
    /**
     * A non-null result switches the failure screen to its retry variant, and a USER_CANCELED code
     * selects the cancel survey.
     */
    private BillingResult billingResult;
    private String sku;
    private String currency;
    private String magName = "";
    private String identifier;
    private String purchaseType;
    private String issueName = "";
    private List<Purchase> purchaseList;
    private Purchase purchase;
    private int responseCode;
    /**
     * Callback into the host; each constructor with a context casts it, so a context that does not
     * implement ISyncPurchase throws ClassCastException at construction.
     */
    private ISyncPurchase iSyncPurchase;

    /**
     * Leaves iSyncPurchase null and every flag false, so onCreateView falls through to the failure
     * screen with its retry hidden, and null-guarded buttons do nothing.
     */
    public CustomAlertDialog() {

    }

    /**
     * Used after a failed or cancelled billing flow; sku and purchaseType are kept only so a
     * cancel reason can be reported with them.
     */
    public CustomAlertDialog(BillingResult billingResult, String sku, String purchaseType, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.sku = sku;
        this.isSuccess = isSuccess;
        this.purchaseType = purchaseType;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * A non-empty list whose first purchase is PENDING selects the countdown screen, which later
     * reads that purchase's order id.
     */
    public CustomAlertDialog(BillingResult billingResult, List<Purchase> purchaseList, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.purchaseList = purchaseList;
        this.isSuccess = isSuccess;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * With isNotInternetConnected true and isSuccess false, this selects the network-retry screen,
     * which hands the purchase back once a connection is found.
     */
    public CustomAlertDialog(Purchase purchase, boolean isSuccess, boolean isNotInternetConnected, Context context) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isNotInternetConnected = isNotInternetConnected;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * A non-empty issueName makes the success screen describe a single issue; an empty one
     * describes a subscription of magName.
     */
    public CustomAlertDialog(String magName, String issueName, boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        this.magName = magName;
        this.issueName = issueName;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * Builds the offer screen; position is kept in selPosition to control the pay-via hint.
     */
    public CustomAlertDialog(String magName, boolean isOffer, int position, Context context) {
        this.isOffer = isOffer;
        this.magName = magName;
        this.selPosition = position;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * With false, no billing result and no other flags, this reaches the failure screen with retry
     * hidden.
     */
    public CustomAlertDialog(boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * The acknowledgement screen is chosen only when the flag is true and the purchase is
     * non-null; otherwise the failure screen is used.
     */
    public CustomAlertDialog(boolean isSuccess, Context context, boolean isPaymentAcknowledgementPending, Purchase purchase) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isPaymentAcknowledgementPending = isPaymentAcknowledgementPending;
        this.iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * Sends the reason text together with purchaseType, sku, the device ANDROID_ID and the stored
     * user details to the server address from resources; the position argument is not read.
     */
    private void sendReason(int position, String reason) {
        String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        PurchaseFailureSendReasonTask sendFailureReason = new PurchaseFailureSendReasonTask(reason, purchaseType, sku, androidId, dbHelper.getUserDetails());
        sendFailureReason.execute(getString(R.string.server_url));

        // Confirm the feedback and close the dialog after a second
        final Handler handler = new Handler(Looper.getMainLooper());
        // The toast and dismissal fire on the main looper after 1000 ms, whether or not the
        // background task has finished or succeeded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getResources().getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        }, 1000);
    }

    /**
     * Builds the one-time subscription offer with the latest issue thumbnail; only a close link is
     * wired, which dismisses the dialog.
     */
    public View getOfferView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_offer, container);
        getDialog().setCancelable(false);
        txtCancel = mView.findViewById(R.id.txtClose);
        ImageView magzLogo = mView.findViewById(R.id.imgMagzLogo);
        TextView txtPayvia = mView.findViewById(R.id.txtPayVia);
        TextView txtOffer = mView.findViewById(R.id.txtOffer);
        TextView txtOldPrice = mView.findViewById(R.id.txtOldPrice);
        TextView txtNewPrice = mView.findViewById(R.id.txtNewPrice);

        if (selPosition == 0)
            txtPayvia.setVisibility(View.VISIBLE);

        // Offer text and both prices are literal strings here, not read from billing data.
        txtOffer.setText(String.format("Get a 1-year %s Subscription", getString(R.string.app_name)));
        txtOldPrice.setText(String.format("\u20B9%s", "3900"));
        txtNewPrice.setText(String.format("\u20B9%s", "3000"));


        // Clearing the flag here shows the offer once per time it is set; the cancel survey sets
        // it back to true when the first reason is chosen.
        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", false);

        // The thumbnail URL comes from preferences with an empty default, in which case Glide
        // keeps the placeholder drawable.
        String thumbUrl = SharedPreferenceUtility.getInstance(getActivity()).getString("latest_issue_thumb", "");
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.thumb_image)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);


        // Both listener callbacks return false, so Glide still does its own handling: the loaded
        // image is set, or the placeholder stays after a logged failure.
        Glide.with(this)
                .load(thumbUrl)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        Log.e("TAG", "Error loading image", e);

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                })
                .into(magzLogo);

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        return mView;
    }

    /**
     * Builds the thank-you screen; Close reports completion from the popup, while Start Reading
     * syncs the new purchase first and reports after the sync.
     */
    public View getSuccessView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_success_layout, container);
        getDialog().setCancelable(false);
        txtCancel = mView.findViewById(R.id.close);
        btnStartReading = mView.findViewById(R.id.btnStartReading);
        TextView mMagName = mView.findViewById(R.id.txtMagName);
        ProgressBar progressBar = mView.findViewById(R.id.progress_bar);

        // An empty issueName selects the subscription sentence, and the name is placed inside HTML
        // bold and colour tags.
        if (!issueName.equals("")) {
            mMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>" + issueName + "</font> </b> issue"));
        } else {
            mMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>" + magName + "</font> </b> subscription"));
        }

        // Older platforms tint the indeterminate drawable through DrawableCompat wrap and unwrap;
        // newer ones apply an SRC_IN colour filter with the same colour. The same block recurs in
        // the cancel, network and acknowledgement screens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        // Passes true to mark that the popup's close was used, choosing the issue callback when
        // issueName is non-empty; with no callback set, the dialog stays open.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null) {
                    if (issueName != null && !issueName.isEmpty())
                        iSyncPurchase.onIssueSyncCompleted(true);
                    else
                        iSyncPurchase.onSubSyncCompleted(true);

                    dismiss();
                }
            }
        });


        btnStartReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button before the asynchronous sync starts prevents a second sync
                // from the same dialog.
                btnStartReading.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // isSubs is true only for an empty issueName; for example, an empty name starts a
                // subscription sync, while a null name starts a single-issue sync.
                syncUserPurchase((issueName != null && issueName.isEmpty()));
            }
        });

        return mView;
    }

    /**
     * Runs a SyncUserData pass for subscriptions or a single issue; its success callbacks report
     * false, meaning the sync was not ended from the popup, then dismiss.
     */
    private void syncUserPurchase(boolean isSubs) {
        SyncUserData syncUserData = new SyncUserData(getContext(), new SyncUserData.ISyncUserPurchase() {
            @Override
            public void onSingleIssueSyncSuccess() {
                // The getDialog check skips reporting when the dialog is already gone by the time
                // the sync finishes.
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onIssueSyncCompleted(false);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSubscriptionSyncSuccess() {
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onSubSyncCompleted(false);
                    getDialog().dismiss();
                }
            }
        }, dbHelper, "188", isSubs);
        if (isSubs)
            syncUserData.startSyncingSubscriptions();
        else
            syncUserData.startSyncingSingleIssue();
    }


    /**
     * Builds the cancellation survey: a single-choice reason list, an edit box that is shown only
     * for the last reason, and Continue, which validates the choice before sending it.
     */
    public View getCancelView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_cancel_lay, container);
        recyclerView = mView.findViewById(R.id.recyclerview_reasons);
        edtReason = mView.findViewById(R.id.edit_text_reason);
        ProgressBar progressBar = mView.findViewById(R.id.progress_bar);
        txtCancel = mView.findViewById(R.id.txt_close);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        Button btnContinue = mView.findViewById(R.id.btn_continue);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        getDialog().setCancelable(false);
        // List order matters: index 0 turns the offer flag on, and the last index demands typed
        // text; reordering these entries changes both rules.
        List<String> reasons = new ArrayList<>();
        reasons.add("Preferred payment mode unavailable");
        reasons.add("Technical issues");
        reasons.add("Too expensive");
        reasons.add("Switching to another app");
        reasons.add("Other");
        recyclerView.setAdapter(new ReasonsListAdapter(reasons));
        // For example, with prevPosition 4 and an empty box, a toast asks for feedback; with 2,
        // "Too expensive" is sent and the offer flag is set false; with -1, a toast asks for a
        // selection.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The last reason ("Other") needs a typed feedback text
                if (prevPosition == reasons.size() - 1) {
                    if (!edtReason.getText().toString().isEmpty()) {
                        // Hiding Continue and showing the spinner before sending stops repeated
                        // submissions while the dialog waits to close.
                        btnContinue.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        sendReason(prevPosition, edtReason.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (prevPosition != -1) {
                        btnContinue.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        // Only the first reason turns the offer popup flag on; any other listed
                        // reason clears it.
                        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", (prevPosition == 0));
                        sendReason(prevPosition, reasons.get(prevPosition));
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return mView;
    }

    /**
     * Builds the no-network screen, whose retry checks connectivity on the spot and either hands
     * the purchase back and closes or leaves the dialog open.
     */
    public View getCheckNetworkView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_check_internet_layout, container);
        getDialog().setCancelable(false);
        Button btnRetry = mView.findViewById(R.id.btnRetry);
        ProgressBar progressBar = mView.findViewById(R.id.progress_bar);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    // The button is disabled and the spinner shown around the connectivity check,
                    // and both are restored in each branch before the handler returns.
                    btnRetry.setClickable(false);

                    if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {

                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                        getDialog().dismiss();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                    }
                }
            }
        });

        return mView;
    }

    /**
     * Builds the failure screen; retry asks the host to restart payment and close dismisses
     * without calling back.
     */
    public View getFailureView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View mView = inflater.inflate(R.layout.purchase_failure_layout, container);
        getDialog().setCancelable(false);
        txtCancel = mView.findViewById(R.id.close);
        Button btnRetry = mView.findViewById(R.id.btnRetry);
        TextView txtFailure = mView.findViewById(R.id.failureText);

        // A stored billing result means a real payment error with a retry offered; without one,
        // only the try-again message is shown and retry is hidden.
        if (billingResult != null) {
            btnRetry.setVisibility(View.VISIBLE);
            txtFailure.setText(R.string.payment_failure);
        } else {
            btnRetry.setVisibility(View.GONE);
            txtFailure.setText(R.string.payment_tryagain);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a double tap from asking the host to retry
                // payment twice; it stays disabled afterwards.
                v.setClickable(false);

                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.retryPayment();
                    getDialog().dismiss();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });


        return mView;
    }

    /**
     * Builds the pending-payment screen: a 30-second countdown, after which the timer is replaced
     * by the order id and a mail link to support.
     */
    public View getProcessingView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_pending_layout, container);
        getDialog().setCancelable(false);
        TextView txtTimer = view.findViewById(R.id.countdownText);
        TextView txtPendingState = view.findViewById(R.id.txtPaymentState);
        TextView txtPending = view.findViewById(R.id.txtDesc);
        TextView txtPendingDesc = view.findViewById(R.id.txtPendingDesc);
        TextView txtPendingMail = view.findViewById(R.id.txtPendingMail);
        TextView txtClose = view.findViewById(R.id.close);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        FrameLayout timerLayout = view.findViewById(R.id.timerLayout);
        ImageView imgView = view.findViewById(R.id.imgPending);

        // Runs for 30000 ms, ticking every 1000 ms; each tick updates the label and the progress
        // bar with the remaining whole seconds.
        final CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long l) {
                // l is the milliseconds left, a few ms short of whole seconds, so it is rounded.
                // For example, l = 25400 gives sec 25, shows "0:25" and sets progress 25. The % 60
                // keeps the value under one minute, which a 30 s timer never reaches.
                long secondsLeft = Math.round(l / 1000.0);
                long sec = secondsLeft % 60;
                txtTimer.setText(String.format("0:%02d", sec));
                progressBar.setProgress((int) secondsLeft);

            }

            // Swaps the timer for the pending explanation, icon, mail link and close button once
            // the countdown ends.
            @Override
            public void onFinish() {
                timerLayout.setVisibility(View.GONE);
                txtPending.setVisibility(View.GONE);
                imgView.setVisibility(View.VISIBLE);
                txtPendingDesc.setVisibility(View.VISIBLE);
                txtPendingMail.setVisibility(View.VISIBLE);
                txtClose.setVisibility(View.VISIBLE);


                // Tapping a non-empty link in the mail text opens the email composer with that
                // link text as the recipient.
                txtPendingMail.setMovementMethod(new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(final String linkText, TextViewClickMovement.LinkType type) {
                        if (!linkText.isEmpty())
                            sentMail(linkText);
                    }

                    @Override
                    public void onLongClick(final String url) {
                        // nothing here
                    }
                }, getContext()));

                // Reading index 0 relies on onCreateView, which picks this screen only for a
                // non-empty purchaseList whose first purchase is pending.
                txtPendingDesc.setText(Html.fromHtml("Your payment for Order ID-<b>" + purchaseList.get(0).getOrderId() + "</b> is pending." + getString(R.string.payment_pending_dec)));
                txtPendingState.setText(getString(R.string.payment_pending));
            }
        };

        // The countdown starts as soon as the view is built, before the dialog is shown.
        countDownTimer.start();

        // Close only dismisses; onFinish is what makes it visible.
        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Builds the acknowledgement-pending screen; retry and close behave the same: check
     * connectivity, report the purchase as connected or not connected, then dismiss either way.
     */
    public View getPaymentAcknowledgementPendingView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.purchase_payment_received_layout, container);
        getDialog().setCancelable(false);
        TextView txtClose = view.findViewById(R.id.close);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_popup), PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    btnRetry.setClickable(false);
                    if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        btnRetry.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    // Dismissal follows either callback, so unlike the network screen this one
                    // never stays open after a tap that reaches this branch.
                    getDialog().dismiss();
                }
            }
        });

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iSyncPurchase != null && getDialog() != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    txtClose.setClickable(false);
                    if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                        progressBar.setVisibility(View.GONE);
                        txtClose.setClickable(true);
                        iSyncPurchase.onInternetConnected(purchase);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        txtClose.setClickable(true);
                        iSyncPurchase.onInternetNotConnected(purchase);
                    }
                    getDialog().dismiss();
                }
            }
        });
        return view;
    }



    /**
     * DbHelper is opened before any screen is built because the sync, sendReason and sentMail
     * paths read from it. The first matching case wins: for example, a purchase list delivered
     * with a USER_CANCELED result shows the survey even if the purchase is pending.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        dbHelper = new DbHelper(getActivity());
        dbHelper.open();
        if (isSuccess) {
            view = getSuccessView(inflater, container);
        } else {
            if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                view = getCancelView(inflater, container);
            } else if(purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                view = getProcessingView(inflater, container);
            } else if (isNotInternetConnected) {
                view = getCheckNetworkView(inflater, container);
            } else if(isPaymentAcknowledgementPending && purchase != null) {
                view = getPaymentAcknowledgementPendingView(inflater, container);
            } else if(isOffer) {
                view = getOfferView(inflater, container);
            } else {
                view = getFailureView(inflater, container);
            }
        }
        return view;
    }


    /**
     * After the base start, the window is widened to full width with content height, and outside
     * touches are kept from closing it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Opens an email chooser addressed to the tapped address, pre-filled with order id, account or
     * Guest, store, build, OS and ANDROID_ID, then dismisses; any exception is printed and the
     * dialog stays open.
     */
    public void sentMail(String email) {
        try {
            StringBuffer sb = new StringBuffer();
            UserDetails userDetails = dbHelper.getUserDetails();

            sb.append("OrderId:"+purchaseList.get(0).getOrderId()+"\n");
            // A null or empty user id is reported as Guest, so no email is included for signed-out
            // users.
            if (userDetails.getUserID() != null && !userDetails.getUserID().equals(""))
                sb.append("Email: " + userDetails.getUsrEmail() + " - " + userDetails.getUserID() + "\n");
            else
                sb.append("Email: Guest\n");

            sb.append("Store:" + userDetails.getStoreID() + "\n");

            sb.append("Version: 8.1(821)\n");
            sb.append("Build: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            sb.append("OS version: " + Build.VERSION.RELEASE + "\n");
            sb.append("Device id: " + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID) + "\n");
            // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps, and the
            // recipient comes from EXTRA_EMAIL.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
                    R.string.app_name)
                    + " Android application");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "<Enter your message here>\n\n\n" + sb.toString());
            // NEW_TASK lets the chooser start in its own task, separate from the dialog being
            // dismissed.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(emailIntent, "Send Email..."));
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds one checkbox per reason and emulates single choice through the outer prevPosition and
     * prevReasonCheckBox fields, which the Continue button then reads.
     */
    public class ReasonsListAdapter extends RecyclerView.Adapter<ReasonsListAdapter.MyViewHolder> {

        private List<String> reasonsList;

        public ReasonsListAdapter(List<String> reasons) {
            this.reasonsList = reasons;
        }

        @Override
        public int getItemCount() {
            return reasonsList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.reasonCheckBox.setText(reasonsList.get(position));
            holder.reasonCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keep a single reason checked at a time
                    if (prevPosition != -1 && prevPosition != position) {
                        // For example, tapping reason 1 then 3 unchecks box 1 and records 3;
                        // tapping 3 again re-checks it, so a chosen reason cannot be cleared.
                        prevReasonCheckBox.setChecked(false);
                    } else if (prevPosition == position) {
                        prevReasonCheckBox.setChecked(true);
                    }
                    // Only the last reason reveals the edit box; the text is cleared in both
                    // branches, so switching reasons discards any typed feedback.
                    if (position == reasonsList.size() - 1) {
                        edtReason.setVisibility(View.VISIBLE);
                        edtReason.setText("");
                    } else {
                        edtReason.setVisibility(View.GONE);
                        edtReason.setText("");
                    }
                    // Recording the position and checkbox after the visibility change is what lets
                    // the next tap find and uncheck this one.
                    prevPosition = position;
                    prevReasonCheckBox = holder.reasonCheckBox;
                }
            });
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The item is inflated with attachToRoot false because RecyclerView adds the row
            // itself.
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.purchase_cancel_item, viewGroup, false);
            return new MyViewHolder(itemView);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private CheckBox reasonCheckBox;

            public MyViewHolder(View view) {
                super(view);
                reasonCheckBox = view.findViewById(R.id.checked_text_single_choice);
            }
        }
    }

    /**
     * Adds the fragment through a transaction committed with state loss allowed, so showing after
     * the host has saved its state does not throw; an IllegalStateException is still caught and
     * printed.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Host callbacks: isFromPopUp is true when the user closed the success screen and false when a
     * sync finished; the purchase-taking methods receive the purchase held by the network or
     * acknowledgement screens.
     */
    public interface ISyncPurchase {
        void onIssueSyncCompleted(boolean isFromPopUp);

        void onSubSyncCompleted(boolean isFromPopUp);

        void retryPayment();

        void showOfferPopup(int position);

        void onInternetConnected(Purchase purchase);

        void onInternetNotConnected(Purchase purchase);
    }

}
