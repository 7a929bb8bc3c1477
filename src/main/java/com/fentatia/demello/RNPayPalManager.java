/*
 * Connects the JavaScript side to PayPal future-payment authorization. JavaScript first sets the
 * sandbox flag, then passes both client IDs so that setPayPalClientID builds one shared
 * PayPalConfiguration, and then calls showPayPal. showPayPal changes that configuration in place,
 * starts PayPalService once, and launches PayPalFuturePaymentActivity for a result. The activity
 * listener turns that result into payPalDidSucceed or payPalDidFail device events, and the
 * lifecycle listener stops the service when the host is destroyed.
 */
package com.fentatia.demello;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RNPayPalManager extends ReactContextBaseJavaModule {

    /**
     * Set by startPayPal and cleared by stopPayPal, so showPayPal starts the service only once per
     * host lifetime.
     */
    private boolean isStarted = false;
    /**
     * Read only inside setPayPalClientID, so it must be set before the client IDs; a later change
     * has no effect until setPayPalClientID runs again.
     */
    private boolean useSandbox = false;

    /**
     * Gates both startPayPal and stopPayPal; it stays false until JavaScript has supplied client
     * IDs.
     */
    private boolean hasInitialized = false;
    private PayPalConfiguration config;

    /**
     * Holds the URL-encoded merchant name from the latest showPayPal; setPayPalClientID builds its
     * URIs from whatever value this has at that moment.
     */
    private String mAppName = "";

    /**
     * Lets the shared activity-result listener recognise the result of the activity that
     * showPayPal launched.
     */
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;

    private ReactApplicationContext context;

    private ActivityEventListener activityEventListener;

    private LifecycleEventListener lifecycleEventListener;

    public RNPayPalManager(ReactApplicationContext reactContext) {
        super(reactContext);

        context = reactContext;

        activityEventListener = new ActivityEventListener() {
            @Override
            public void onNewIntent(Intent intent) {}

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Every registered listener receives the results of unrelated activities, so
                // anything without this request code is ignored.
                if (requestCode != REQUEST_CODE_FUTURE_PAYMENT)
                    return;

                if (resultCode == Activity.RESULT_OK) {
                    // The user authorized future payments.

                    PayPalAuthorization authorization =
                        data.getParcelableExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION);

                    // With no authorization extra, no event is emitted and JavaScript gets no
                    // reply.
                    if (authorization != null) {
                        WritableMap params = Arguments.createMap();

                        WritableMap response = Arguments.createMap();
                        // JavaScript receives a map shaped as {response: {code:
                        // authorizationCode}}.
                        response.putString("code", authorization.getAuthorizationCode());
                        params.putMap("response", response);

                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("payPalDidSucceed", params);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    // The user canceled.
                    Log.i("FuturePaymentExample", "The user canceled.");
                    // Cancellation and invalid extras both emit the same empty payPalDidFail
                    // payload, so JavaScript cannot tell them apart; any other result code emits
                    // nothing.
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("payPalDidFail", Arguments.createMap());
                }
                else if (resultCode == PayPalFuturePaymentActivity.RESULT_EXTRAS_INVALID) {
                    // Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration.
                    Log.i("FuturePaymentExample",
                        "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. " +
                            "Please see the docs.");
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("payPalDidFail", Arguments.createMap());
                }
            }
        };
        // Registered once in the constructor and never removed.
        context.addActivityEventListener(activityEventListener);

        lifecycleEventListener = new LifecycleEventListener() {
            @Override
            public void onHostResume() {}

            @Override
            public void onHostPause() {}

            @Override
            public void onHostDestroy() { stopPayPal(); }
        };
        context.addLifecycleEventListener(lifecycleEventListener);
    }

    @Override
    public String getName() {
        return "RNPayPalManager";
    }

/***** public JS API *****/

    @ReactMethod
    public void setPayPalClientID(String sandboxId, String productionId) {
        hasInitialized = true;

        // Production is the default; the sandbox ID is used only when useSandbox was already true.
        String environment = PayPalConfiguration.ENVIRONMENT_PRODUCTION;
        String clientId = productionId;

        // Set environment
        if (useSandbox) {
            environment = PayPalConfiguration.ENVIRONMENT_SANDBOX;
            clientId = sandboxId;
        }

        // The merchant name is empty here, and showPayPal overwrites the name and both URIs on
        // every call.
        config = new PayPalConfiguration()
            .environment(environment)
            .clientId(clientId)
            .merchantName("")
            .merchantPrivacyPolicyUri(Uri.parse("http://www.appvendor.example/privacy.php?app=" + mAppName))
            .merchantUserAgreementUri(Uri.parse("http://www.appvendor.example/privacy.php?app=" + mAppName));
    }

    @ReactMethod
    public void showPayPal(String email, String merchantName) {
        // The configuration is changed in place, so the email and name also persist into later
        // calls.
        config.defaultUserEmail(email);
        config.merchantName(merchantName);

        try {
            // For example, "A & B" becomes "A+%26+B"; if encoding throws, mAppName keeps its
            // previous value.
            mAppName = URLEncoder.encode(merchantName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        config.merchantPrivacyPolicyUri(Uri.parse("http://www.appvendor.example/privacy.php?app=" + mAppName))
            .merchantUserAgreementUri(Uri.parse("http://www.appvendor.example/privacy.php?app=" + mAppName));

        if (!isStarted) {
            startPayPal();
        }

        Intent intent = new Intent(context, PayPalFuturePaymentActivity.class);
        // The same configuration object goes to both the service and the activity.
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

        // The result comes back through onActivityResult with REQUEST_CODE_FUTURE_PAYMENT.
        context.startActivityForResult(intent, REQUEST_CODE_FUTURE_PAYMENT, null);
    }

    @ReactMethod
    public void setPayPalSandbox(Boolean isSandbox) {
        // The boxed Boolean is unboxed here, so a null from JavaScript throws a
        // NullPointerException.
        useSandbox = isSandbox;
    }

    @ReactMethod
    public void retrieveClientMetadataID() {
        // The ID goes back to JavaScript through the didRetriveClientMetadataID event, not as a
        // return value.
        String clientMetadataId = PayPalConfiguration.getClientMetadataId(context);
        WritableMap params = Arguments.createMap();
        params.putString("clientMetadataID", clientMetadataId);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("didRetriveClientMetadataID", params);
    }

/***** private *****/

    private void startPayPal() {
        // Without client IDs this does nothing and leaves isStarted false, so the next showPayPal
        // tries to start the service again.
        if (hasInitialized) {
            isStarted = true;

            Intent intent = new Intent(context, PayPalService.class);

            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
            context.startService(intent);
        }
    }

    private void stopPayPal() {
        if (hasInitialized) {
            // Clears isStarted so that a later showPayPal can start the service again.
            isStarted = false;
            context.stopService(new Intent(context, PayPalService.class));
        }
    }
}
