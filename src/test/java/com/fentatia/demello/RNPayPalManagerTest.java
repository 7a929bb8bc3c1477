/*
 * Tests the PayPal module through the fake host. The first test covers sandbox or live mode and
 * client IDs, the start of PayPal's service and future payment activity, the turning of activity
 * results into JS events, and the stop of the service on destroy. The second checks that a client
 * metadata ID request ends in an event that carries a word-character ID. Robolectric records
 * started services and activities, so the tests read them back instead of running PayPal.
 */
package com.fentatia.demello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RNPayPalManagerTest {

    /**
     * String.valueOf turns a missing extra into "null", so a failed check shows a message instead
     * of throwing.
     */
    private static String configuration(Intent intent) {
        return String.valueOf(intent.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));
    }

    @Test
    public void configuresAuthorizesAndStopsWithTheHost() {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        // The resume gives the context a current activity, which its startActivityForResult needs.
        host.context.onHostResume(host.activity);
        RNPayPalManager payPal = host.payPal();

        payPal.setPayPalSandbox(true);
        payPal.setPayPalClientID("sandbox-id", "live-id");
        payPal.showPayPal("buyer@example.com", "Shop");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PayPalService.class.getName(), service.getComponent().getClassName());
        // The configuration's toString is expected to carry the environment and client_id, which
        // is how the chosen mode and ID are checked.
        assertTrue(configuration(service), configuration(service).contains("environment:sandbox, client_id:sandbox-id"));
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        // The module is expected to use request code 2; the results below answer with 2, and a
        // result with code 3 must be ignored.
        assertEquals(2, started.requestCode);
        assertEquals(PayPalFuturePaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(configuration(started.intent).contains("environment:sandbox, client_id:sandbox-id"));

        // Second round in live mode: no further service start is expected, only a new activity
        // that now carries the live ID.
        payPal.setPayPalSandbox(false);
        payPal.setPayPalClientID("sandbox-id", "live-id");
        payPal.showPayPal("buyer@example.com", "Shop");
        assertNull(shadowOf(app).getNextStartedService());
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertTrue(configuration(started.intent).contains("environment:live, client_id:live-id"));

        // Builds a PayPalAuthorization from a parcel of three strings; setDataPosition(0) rewinds,
        // so CREATOR reads from the first string, and the expected event shows the second string
        // coming back as the code.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("live");
        parcel.writeString("auth-code");
        parcel.writeString("{}");
        parcel.setDataPosition(0);
        Intent data = new Intent().putExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION,
            (PayPalAuthorization) PayPalAuthorization.CREATOR.createFromParcel(parcel));
        // Four results but three events expected: OK with an authorization gives payPalDidSucceed
        // with the code, cancel and RESULT_EXTRAS_INVALID each give payPalDidFail with empty data,
        // and request code 3 gives nothing.
        host.context.onActivityResult(host.activity, 2, Activity.RESULT_OK, data);
        host.context.onActivityResult(host.activity, 2, Activity.RESULT_CANCELED, null);
        host.context.onActivityResult(host.activity, 2, PayPalFuturePaymentActivity.RESULT_EXTRAS_INVALID, null);
        host.context.onActivityResult(host.activity, 3, Activity.RESULT_CANCELED, null);
        assertEquals("[payPalDidSucceed {response={code=auth-code}}, payPalDidFail {}, payPalDidFail {}]",
            host.events.toString());

        host.context.onHostDestroy();
        // The destroy must stop the same service class that the first showPayPal started.
        assertEquals(PayPalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void retrievesClientMetadataId() throws InterruptedException {
        Host host = new Host();
        host.payPal().retrieveClientMetadataID();
        String event = host.await("didRetriveClientMetadataID");
        // Only the form is checked, one or more word characters; the ID's value is not.
        assertTrue(event, event.matches("didRetriveClientMetadataID \\{clientMetadataID=\\w+}"));
    }
}
