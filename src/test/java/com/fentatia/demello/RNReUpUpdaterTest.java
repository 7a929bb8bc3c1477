/*
 * Tests the bundle updater against a local HttpServer whose answers each test steers through
 * status and length. It covers what a start installs (packaged bundle, downloaded bundle, copied
 * assets) and the query and JSON resource header that a download sends. It also covers the events
 * of a good download, failure after a 404, a dropped connection or a stopped server, the
 * three-second delay after resume, and the rule for comparing a version with the packaged one.
 * setUp wipes the updater's folder first, so each test begins as a fresh install.
 */
package com.fentatia.demello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RNReUpUpdaterTest {

    /**
     * The 5000-byte body that the server sends as the bundle; tests compare file lengths with it.
     */
    private static final byte[] BUNDLE = new byte[5000];
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads and writes these fields while the test
     * thread sets them.
     */
    private volatile String query;
    private volatile int status = 200;
    private volatile long length = BUNDLE.length;

    /**
     * Depth-first: children go before their folder, because File.delete fails on a folder that is
     * not empty, and listFiles gives null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * Uses the platform charset; only used to compare two reads for equality.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    @Before
    public void setUp() throws Exception {
        // Wiping filesDir makes every test a first start with nothing downloaded.
        delete(new File(RNReUpUpdater.filesDir));
        // Port 0 lets the system choose; baseUrl reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            // Length -1 sends no body, so non-200 answers are empty; length 0 means chunked
            // encoding with the body left open.
            exchange.sendResponseHeaders(status, status == 200 ? length : -1);
            exchange.getResponseBody().write(status == 200 ? BUNDLE : new byte[0]);
            if (length == 0) { // chunked, and the connection drops before the last chunk
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bundles.php";
    }

    @Test
    public void startUpInstallsDownloadedOrPackagedBundleAndCopiesFiles() throws Exception {
        // A path relative to the working directory, so the tests must run from the module's
        // folder.
        String packaged = read("src/main/assets/main.jsbundle");
        // A first start in an empty folder is expected to install the packaged bundle and copy
        // assets such as readme.txt.
        new Host();
        assertEquals(packaged, read(RNReUpUpdater.bundleFileNameRunning));
        assertTrue(new File(RNReUpUpdater.filesDir + "/readme.txt").exists());

        // Even after version 15.0.0 is set, which the packaged version is not bigger than, the
        // next start is expected to replace a running bundle of a few bytes with the packaged one.
        new Host().updater().setBundleVersionString("15.0.0");
        Files.write(Paths.get(RNReUpUpdater.bundleFileNameRunning), "too small".getBytes());
        new Host();
        assertEquals(packaged, read(RNReUpUpdater.bundleFileNameRunning));

        // A file at bundleFileNameNew counts as a finished download: the next start is expected to
        // move it into place as the running bundle and leave no new file behind.
        Files.write(Paths.get(RNReUpUpdater.bundleFileNameNew), BUNDLE);
        new Host();
        assertEquals(BUNDLE.length, new File(RNReUpUpdater.bundleFileNameRunning).length());
        assertFalse(new File(RNReUpUpdater.bundleFileNameNew).exists());
    }

    @Test
    public void downloadSendsSettingsAndWritesTheBundle() throws Exception {
        Host host = new Host();
        RNReUpUpdater updater = host.updater();
        updater.setBundleUpdaterBaseURL(baseUrl());
        updater.setBundleVersionString("14.15.1");
        // The header mixes every JS value kind (nested map, array, number, boolean, null) to check
        // how each is written into the resourceHeader JSON.
        WritableMap nested = Arguments.createMap();
        nested.putString("user", "u1");
        ReadableArray array = new ReadableArray();
        array.addAll(Arrays.asList("a", 2, false));
        WritableMap header = Arguments.createMap();
        header.putMap("nested", nested);
        header.put("array", array);
        header.putInt("number", 3);
        header.putBoolean("flag", true);
        // A null value must come out as a JSON null with its key kept.
        header.put("none", null);
        updater.setResourceHeader(header);

        updater.triggerUpdate();
        assertEquals("bundleUpdateComplete {updateSuccess=true}", host.await("bundleUpdateComplete"));
        // Expected order: bundleUpdateStarted first, progress reaching 100 just before completion,
        // and any progress steps in between.
        assertEquals("bundleUpdateStarted {}", host.events.get(0));
        assertEquals("bundleUpdateProgress {progress=100}", host.events.get(host.events.size() - 2));
        assertEquals(BUNDLE.length, new File(RNReUpUpdater.bundleFileNameNew).length());

        // Version, platform, appVersion and config come first in this fixed order; resourceHeader
        // follows, URL-encoded.
        assertTrue(query, query.startsWith("version=14.15.1&platform=android&appVersion=14.15.1551563832&config=prod&"));
        // The "?" prefix lets Uri parse the raw query and decode the resourceHeader parameter.
        JSONObject json = new JSONObject(Uri.parse("?" + query).getQueryParameter("resourceHeader"));
        assertEquals("u1", json.getJSONObject("nested").getString("user"));
        assertEquals("[\"a\",2,false]", json.getJSONArray("array").toString());
        assertEquals(3, json.getInt("number"));
        assertTrue(json.getBoolean("flag"));
        assertTrue(json.has("none") && json.isNull("none"));
    }

    @Test
    public void defaultsAndFailedDownloads() throws Exception {
        Host host = new Host();
        RNReUpUpdater updater = host.updater();
        // With nothing set, the URL uses the class's default base, and the packaged version string
        // serves as both version and appVersion.
        assertEquals(RNReUpUpdater.bundleUpdaterURL
            + "?version=14.15.1551563832&platform=android&appVersion=14.15.1551563832&config=prod",
            updater.bundleUpdaterURL());

        updater.setBundleUpdaterBaseURL(baseUrl());
        // A 404 is expected to end in a failed update event, not an exception.
        status = 404;
        updater.triggerUpdate();
        assertEquals("bundleUpdateComplete {updateSuccess=false}", host.await("bundleUpdateComplete"));

        // Cleared because await matches the first event with the prefix and would find the earlier
        // completion again.
        host.events.clear();
        status = 200;
        // Length 0 makes the handler drop the connection mid-body; the update must fail and leave
        // no partial bundleFileNameNew.
        length = 0;
        updater.triggerUpdate();
        assertEquals("bundleUpdateComplete {updateSuccess=false}", host.await("bundleUpdateComplete"));
        assertFalse(new File(RNReUpUpdater.bundleFileNameNew).exists());

        host.events.clear();
        // With the server stopped the connection fails, and this too must end in
        // updateSuccess=false.
        server.stop(0);
        updater.triggerUpdate();
        assertEquals("bundleUpdateComplete {updateSuccess=false}", host.await("bundleUpdateComplete"));
    }

    @Test
    public void downloadStartsThreeSecondsAfterResume() throws Exception {
        Host host = new Host();
        host.updater().setBundleUpdaterBaseURL(baseUrl());
        host.context.onHostResume(host.activity);
        // At 2.9 s of looper time no event has come; 0.2 s more crosses the three-second mark and
        // the download runs.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(host.events.isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("bundleUpdateComplete {updateSuccess=true}", host.await("bundleUpdateComplete"));
    }

    @Test
    public void packagedVersionRule() {
        // Compared number by number, every version up to and including 14.15.1551563832 gives
        // true; any later one gives false, and so does a version of only two numbers such as
        // 14.15.
        assertTrue(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("13.99.1551563832"));
        assertTrue(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("14.14.1551563832"));
        assertTrue(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("14.15.1551563831"));
        assertTrue(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("14.15.1551563832"));
        assertFalse(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("15.0.0"));
        assertFalse(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("14.16.0"));
        assertFalse(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("14.15.1551563833"));
        assertFalse(RNReUpUpdater.isPackagedBigVersionBiggerThanThis("14.15"));
    }
}
