/*
 * Runs the whole app flow by hand under Robolectric and prints what happens instead of asserting.
 * It starts a local bundle server and lets a first Host's updater download after a resume. It
 * prints the updater's folder, then builds a second Host to show what a fresh start leaves there.
 * It then drives the PayPal module as JS would: sandbox flag, client IDs, showPayPal, a cancel
 * that the host answers, a client metadata ID request, and a host destroy, printing each service
 * and activity the module asked for.
 */
package com.fentatia.demello;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.paypal.android.sdk.payments.PayPalService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import server.BundleServer;

/** The start (see README): plays the React Native host and calls what JS calls, with input from -D properties. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void printFolder() {
        // Needs filesDir to exist, since listFiles gives null otherwise and the sort would then
        // throw; File sorts by path, so the listing keeps the same order from run to run.
        File[] files = new File(RNReUpUpdater.filesDir).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            System.out.println("  " + file.getName() + " " + file.length() + " bytes");
        }
    }

    private static String describe(Intent intent) {
        // Shows the target class and the PayPal configuration extra, so the output tells whether
        // sandbox or live settings went into the intent.
        return intent.getComponent().getClassName() + " "
            + intent.getParcelableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION);
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; the default folder stubs/bundles is read
        // relative to the working directory.
        HttpServer server = BundleServer.start(new File(System.getProperty("bundles", "stubs/bundles")), 0);
        Host host = new Host();
        RNReUpUpdater updater = host.updater();
        // A -DbundleServer value sends the updater to another server; otherwise it asks the local
        // server just started.
        updater.setBundleUpdaterBaseURL(System.getProperty("bundleServer",
            "http://127.0.0.1:" + server.getAddress().getPort() + "/bundles.php"));
        WritableMap header = Arguments.createMap();
        header.putString("user", System.getProperty("user", "example-user"));
        updater.setResourceHeader(header);
        // The resume starts the updater's delayed download; RNReUpUpdaterTest expects it about
        // three seconds later, hence the three seconds of main looper time idled next.
        host.context.onHostResume(host.activity);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Returns on bundleUpdateComplete whether the update succeeded or failed.
        host.await("bundleUpdateComplete");
        System.out.println("updater folder:");
        printFolder();
        server.stop(0);

        // A new Host plays the app starting again, and its modules are built again;
        // RNReUpUpdaterTest shows that a start moves a finished download into place as the running
        // bundle.
        host = new Host();
        System.out.println("updater folder after the restart:");
        printFolder();

        Application app = RuntimeEnvironment.getApplication();
        // Resumed first so the context has a current activity, which its startActivityForResult
        // needs.
        host.context.onHostResume(host.activity);
        RNPayPalManager payPal = host.payPal();
        payPal.setPayPalSandbox(Boolean.parseBoolean(System.getProperty("sandbox", "true")));
        payPal.setPayPalClientID(System.getProperty("sandboxId", "example-sandbox-id"),
            System.getProperty("productionId", "example-production-id"));
        payPal.showPayPal(System.getProperty("email", "buyer@example.com"), System.getProperty("merchant", "Example Shop"));
        // Robolectric only records started services and activities, so these lines read back what
        // showPayPal asked for instead of running PayPal.
        System.out.println("service started: " + describe(shadowOf(app).getNextStartedService()));
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        System.out.println("activity started for result " + started.requestCode + ": " + describe(started.intent));
        // the PayPal activity does not run here: the host answers as a user's cancel does
        host.context.onActivityResult(host.activity, started.requestCode, Activity.RESULT_CANCELED, null);
        // The ID comes back as an event, not as a return value, so await runs the looper until the
        // event is emitted.
        payPal.retrieveClientMetadataID();
        host.await("didRetriveClientMetadataID");
        // Destroy runs the modules' lifecycle listeners; RNPayPalManagerTest expects the PayPal
        // service to be stopped at this point.
        host.context.onHostDestroy();
        System.out.println("service stopped: " + shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
