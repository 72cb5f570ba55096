/*
 * Shows a payment page in a WebView and hands its outcome back to the calling screen. onCreate
 * reads school_payment_status from the intent: with 1 it asks ApiRequest.getPaymentUrl for a URL
 * built from the selected fees, otherwise it loads the URL passed in the intent. The WebViewClient
 * shows a progress overlay and calls disableEvents when a page starts, and reverses both when it
 * finishes or fails. Page script reports the result through the JavaScript bridge, which opens a
 * dialog that cannot be dismissed by itself; OK sets RESULT_OK for status 200 and RESULT_CANCELED
 * otherwise, then closes the activity.
 */
package com.zennolix.activities.payment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.util.Logger;
import app.util.MessageUtils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.networkOperations.ApiRequest;

import java.util.HashMap;
import java.util.HashSet;

public class MakePayment extends BaseActivity {

    /**
     * 1 means the URL must be fetched for the selected fees; any other value, including the
     * default 0 when the extra is absent, means the URL comes in the intent.
     */
    private int paymentStatus;
    private FrameLayout progressLayout;
    private WebView paymentWebView;
    /**
     * Fees from the "total_fees_str" extra, read only when paymentStatus is 1 and handed unchanged
     * to getPaymentUrl.
     */
    private HashSet<HashMap<String, String>> selectedFees;
    /**
     * Kept so a later result can replace a dialog still on screen, and so the OK handler can
     * dismiss it.
     */
    MaterialDialog resultDialog;

    private void setGUI() {
        progressLayout = findViewById(R.id.flProgress);
        paymentWebView = findViewById(R.id.paymentWebView);
        WebSettings settings = paymentWebView.getSettings();
        // JavaScript must be on for the payment page to run and to reach the bridge added below,
        // while file and content access stay off.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        // Exposes a JavascriptBridge to page script as the global UDTeApp; only its
        // @JavascriptInterface method result can be called from the page.
        paymentWebView.addJavascriptInterface(new JavascriptBridge(), "UDTeApp");
        paymentWebView.setWebChromeClient(new WebChromeClient());
        paymentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Undoes onPageStarted: events come back and the progress overlay hides once the
                // page has loaded.
                enableEvents();
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                disableEvents();
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors take the same path as a finished load, so a failed request does not leave
                // events disabled and the overlay showing.
                enableEvents();
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setElevation exists only from Lollipop on, hence the version check.
            toolbar.setElevation(sizes.scalePixels(20));
        }
        toolbar.setTitle(R.string.transaction_process);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_payment);
        paymentStatus = getIntent().getIntExtra("school_payment_status", 0);
        setGUI();
        setupToolbar();
        // Status 1: the payment URL is requested for the selected fees; otherwise it comes with the intent
        if (paymentStatus == 1) {
            selectedFees = (HashSet<HashMap<String, String>>) getIntent().getSerializableExtra("total_fees_str");
            // A missing extra ends the activity at once; the return keeps the request below from
            // running after finish.
            if (selectedFees == null) {
                MessageUtils.showMessage(mContext, "Fee for payment is not selected");
                finish();
                return;
            }
            // The reply arrives through the listener: on success data is the URL to load; on
            // failure the overlay is hidden here, since no page load will hide it.
            ApiRequest.getPaymentUrl(this, userInfo, StudentCache.getInstance(userInfo).getCurrentStudent(), selectedFees, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, Object data) {
                    if (success) {
                        // Loading fires onPageStarted, which shows the overlay again until the
                        // page finishes.
                        paymentWebView.loadUrl((String) data);
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        MessageUtils.showMessage(mContext, R.string.internet_error);
                    }
                }
            });
        } else {
            String paymentUrl = getIntent().getStringExtra("school_payment_url");
            paymentWebView.loadUrl(paymentUrl);
        }
    }

    /**
     * Receives the transaction outcome from page script; statusCode 200 counts as success and any
     * other code as failure.
     */
    public class JavascriptBridge {
        @JavascriptInterface
        public void result(final int statusCode, String message) {
            // The WebView calls this on a thread of its own; the dialog is made on the UI thread.
            runOnUiThread(() -> {
            Logger.log("Payment Status =" + statusCode);
            // A repeated call from the page replaces the dialog still showing instead of stacking
            // a second one.
            if (resultDialog != null && resultDialog.isShowing())
                resultDialog.dismiss();
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(mContext);
            // With autoDismiss and cancelable off, neither the button nor back nor an outside tap
            // closes the dialog by itself; OK is the only way out, and it finishes the activity.
            dialogBuilder.autoDismiss(false);
            dialogBuilder.cancelable(false);
            dialogBuilder.title("Transaction Status");
            dialogBuilder.content(message);
            dialogBuilder.positiveText("OK");
            dialogBuilder.positiveColor(ContextCompat.getColor(mContext, R.color.present));
            dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if (resultDialog != null && resultDialog.isShowing())
                        resultDialog.dismiss();
                    // For example 200 returns RESULT_OK, while 402 or 0 return RESULT_CANCELED, so
                    // the caller learns only success or not; the message is not passed back.
                    setResult(statusCode == 200 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    finish();
                }
            });
            resultDialog = dialogBuilder.build();
            resultDialog.show();
            });
        }
    }
}
