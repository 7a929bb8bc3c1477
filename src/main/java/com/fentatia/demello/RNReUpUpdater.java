/*
 * Keeps the JavaScript bundle current by installing bundles downloaded at run time and falling
 * back to the packaged one. On construction, a finished download (main.jsbundle.new) replaces
 * main_running.jsbundle, and the asset folder "files" is copied into filesDir. If the running
 * bundle is missing, is 100 bytes or less, or is older than the packaged version, the packaged
 * asset bundle is copied back over it. Three seconds after each resume, DownloadTask fetches a new
 * bundle into the .new file, which is installed only at the next construction. The version string,
 * base URL and resource header live in the default SharedPreferences and make up the query for the
 * update request, and progress reaches JavaScript as bundleUpdateStarted, bundleUpdateProgress and
 * bundleUpdateComplete events.
 */
package com.fentatia.demello;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNReUpUpdater extends ReactContextBaseJavaModule {

    /**
     * Static, so these flags are shared by every instance in the process.
     */
    private static Boolean didAttemptUpdate = false;
    private static Boolean shouldRetryUpdate = false;

    /**
     * Default update endpoint, used whenever no base URL is stored in preferences.
     */
    public static String bundleUpdaterURL = "http://bundles.appvendor.example/bundles.php";

    /**
     * Sent as the appVersion parameter, and also serves as the stored bundle version both when
     * none is saved and after resetBundle.
     */
    private String appVersion = "14.15.1551563832";

    /**
     * All bundle paths are built from this fixed directory.
     */
    public static String filesDir = "/data/data/com.fentatia.demello/files";
    /**
     * The download target; syncUpdateIfDownloaded renames it to bundleFileNameRunning at the next
     * construction.
     */
    public static String bundleFileNameNew = filesDir + "/main.jsbundle.new";
    public static String bundleFileName = filesDir + "/main.jsbundle";
    public static String bundleFileNameRunning = filesDir + "/main_running.jsbundle";

    /**
     * SharedPreferences keys for the three persisted settings.
     */
    private static String BUNDLE_VERSION_STRING = "BUNDLE_VERSION_STRING";
    private static String BUNDLE_UPDATER_BASE_URL = "BUNDLE_UPDATER_BASE_URL";
    private static String RESOURCE_HEADER_DICTIONARY = "RESOURCE_HEADER_DICTIONARY";

    private ReactApplicationContext context;

    /**
     * True only when syncUpdateIfDownloaded deleted an old running bundle to install a download;
     * it then stops the constructor's version-based reset from replacing the newly installed
     * bundle.
     */
    private static Boolean didSyncBundle = false;

/***** Save/Lookup bundle REUP Info *****/

    public String bundleVersionString() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to appVersion until setBundleVersionString stores a value.
        return sharedPreferences.getString(BUNDLE_VERSION_STRING, appVersion);
    }

    public String resourceHeader() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theValue = sharedPreferences.getString(RESOURCE_HEADER_DICTIONARY, null);

        // An empty stored header counts as absent, so bundleUpdaterURL leaves out the
        // resourceHeader parameter.
        if (theValue == null || theValue.length() <= 0) {
            theValue = null;
        }
        return theValue;
    }

    public String bundleUpdaterBaseUrl() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theValue = sharedPreferences.getString(BUNDLE_UPDATER_BASE_URL, null);

        // An empty stored base URL falls back to the static default.
        if (theValue == null || theValue.length() <= 0) {
            theValue = bundleUpdaterURL;
        }
        return theValue;
    }

    public String bundleUpdaterURL() {
        // With base B and stored version "1.2.3", this yields
        // "B?version=1.2.3&platform=android&appVersion=" + appVersion + "&config=prod"; only the
        // resource header is URL-encoded.
        String urlString = bundleUpdaterBaseUrl()
            + "?version="+bundleVersionString()
            +"&platform=android"
            +"&appVersion="+appVersion
            +"&config=prod"
        ;

        String resourceHeaderString = resourceHeader();
        if (resourceHeaderString != null) {
            try {
                // The stored JSON is encoded as one query value, so {"a":"b c"} becomes
                // %7B%22a%22%3A%22b+c%22%7D.
                urlString += ("&resourceHeader="+URLEncoder.encode(resourceHeaderString, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return urlString;
    }

    public void resetBundle() {
        // The running bundle is deleted before the packaged asset is copied over it.
        if ((new File(bundleFileNameRunning).exists())) {
            new File(bundleFileNameRunning).delete();
        }
        Boolean copySuccess = copyAsset(context.getAssets(), "main.jsbundle", bundleFileNameRunning);
        // The stored version is reset only when the copy succeeded, so it describes the bundle
        // that is actually on disk.
        if (copySuccess) {
            setBundleVersionString(appVersion);
        }
    }


    public static void syncUpdateIfDownloaded(Context theContext) {
        // The old running bundle is deleted before the rename; if no running file existed,
        // didSyncBundle stays false even though the download is installed.
        if ((new File(bundleFileNameNew).exists())) {
            File fileOrDirectory = new File(bundleFileNameRunning);
            if (fileOrDirectory.exists()) {
                boolean delSuccess = fileOrDirectory.delete();
                if (delSuccess) {
                    didSyncBundle = true;
                }
            }
            new File(bundleFileNameNew).renameTo(new File(bundleFileNameRunning));
        }
        // Runs on every call, whether or not a new bundle was found.
        RNReUpUpdater.copyAssetFolder(theContext.getAssets(), "files", filesDir);
    }

/**** Constructor ************************************************/

    public RNReUpUpdater(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;

        // Must run before the version and size checks below so that they see any newly installed
        // bundle.
        RNReUpUpdater.syncUpdateIfDownloaded(reactContext);

        Boolean forceUpdate = false;

        String currentBundleVersionString = bundleVersionString();

        Boolean shouldForce = false;
        // A freshly installed download skips this comparison, so the packaged bundle cannot
        // replace it on the same start.
        if (!didSyncBundle && isPackagedBigVersionBiggerThanThis(currentBundleVersionString)) {
            shouldForce = true;
        }

        // fall back to the packaged bundle when the running one is missing, too small or outdated
        if ((!(new File(bundleFileNameRunning).exists()) || new File(bundleFileNameRunning).length() <= 100)
            || forceUpdate || shouldForce) {
            // For example, a running file of 80 bytes or a missing file triggers a copy of the
            // packaged bundle and a reset of the stored version.
            resetBundle();
        }

        // run the update check a few seconds after every resume
        reactContext.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {

                // Only onFinish matters: it fires after 3000 ms, and the 1000 ms ticks are
                // ignored. Each resume creates a new timer.
                new CountDownTimer(3000, 1000) {
                    public void onTick(long l) {}

                    public void onFinish() {
                        if (!didAttemptUpdate || shouldRetryUpdate) {
                            startAppUpdate();
                        }
                    }
                }.start();
            }
            @Override
            public void onHostPause() {}
            @Override
            public void onHostDestroy() {}
        });
    }

    /**
     * Compares the packaged version constant with the stored version segment by segment, as
     * integers, from the first segment to the last.
     */
    public static Boolean isPackagedBigVersionBiggerThanThis(String currentBundleVersionString) {
        String[] packagedVersionSegments = "14.15.1551563832".split("\\.");

        // if not right format, shouldn't do check
        if (packagedVersionSegments.length != 3) {
            // A packaged version without exactly three dot-separated parts disables the check.
            return false;
        }

        String[] currentVersionSegments = currentBundleVersionString.split("\\.");

        // A stored version such as "1.2" has only two parts, so no reset is forced.
        if (currentVersionSegments.length != 3) {
            // this is unknown. we won't do the check
            return false;
        }

        // do actual version check
        if (Integer.parseInt(packagedVersionSegments[0]) > Integer.parseInt(currentVersionSegments[0])) {
            // A packaged first segment of 14 is newer than a stored first segment of 13 or less.
            return true;
        }
        if (Integer.parseInt(packagedVersionSegments[0]) < Integer.parseInt(currentVersionSegments[0])) {
            // A stored first segment of 15 or more is treated as newer, so no reset happens.
            return false;
        }
        // With equal first segments, a stored "14.9.x" loses to the packaged 15, and "14.20.x"
        // wins.
        if (Integer.parseInt(packagedVersionSegments[1]) > Integer.parseInt(currentVersionSegments[1])) {
            return true;
        }
        if (Integer.parseInt(packagedVersionSegments[1]) < Integer.parseInt(currentVersionSegments[1])) {
            return false;
        }
        // Segments go through Integer.parseInt, so a non-numeric segment or one above 2147483647
        // throws NumberFormatException out of the constructor.
        if (Integer.parseInt(packagedVersionSegments[2]) > Integer.parseInt(currentVersionSegments[2])) {
            return true;
        }
        return "14.15.1551563832".equals(currentBundleVersionString);
    }

/***********************************/

    @Override
    public String getName() {
        return "RNReUpUpdater";
    }

    @ReactMethod
    public void setBundleVersionString(String replacingBundleVersionString) {
        // commit() writes synchronously; its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(BUNDLE_VERSION_STRING, replacingBundleVersionString).commit();
    }

    @ReactMethod
    public void setBundleUpdaterBaseURL(String bundleServerUrl) {
        // Storing an empty string makes bundleUpdaterBaseUrl fall back to the default endpoint.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(BUNDLE_UPDATER_BASE_URL, bundleServerUrl).commit();
    }

    @ReactMethod
    public void setResourceHeader(ReadableMap headerDictionary) {
        // If conversion throws, the exception is swallowed and the previously stored header stays
        // unchanged.
        JSONObject headerJson = null;
        try {
            headerJson = convertMapToJson(headerDictionary);
        } catch (Exception e) { }
        if (headerJson != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(RESOURCE_HEADER_DICTIONARY, headerJson.toString()).commit();
        }
    }

    /**
     * Recursive conversion of a bridge map into JSON. Numbers are read with getDouble, so the
     * distinction between integers and floats is lost.
     */
    private static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }
    /**
     * Same conversion for arrays, keeping element order by index.
     */
    private static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    array.put(JSONObject.NULL);
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    @ReactMethod
    public void triggerUpdate() {
        // Skips the resume timer and its flags, so JavaScript can start a download at any time.
        startAppUpdate();
    }

/*********** notify react-native ***********/

    private void startAppUpdate() {
        // The URL is rebuilt on every call, so the latest preference values are always used.
        new DownloadTask(context).execute(bundleUpdaterURL());
    }

    // Private message: start bundle download
    private void bundleUpdateStarted() {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("bundleUpdateStarted", Arguments.createMap());
    }

    // Private message: show progress of download
    private void bundleUpdateProgress(int progress) {
        WritableMap params = Arguments.createMap();
        params.putInt("progress", progress);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("bundleUpdateProgress", params);
    }

    // Private message: results of download
    private void bundleUpdateComplete(boolean success) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("updateSuccess", success);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("bundleUpdateComplete", params);
    }

/*********** download file from url ***********/

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Separate from the outer context field; used only to reach PowerManager.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;
        /**
         * Becomes true after the first chunk is written, so an HTTP 200 with an empty body
         * completes with updateSuccess false.
         */
        private boolean didDownloadSomething = false;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-null string marks failure for onPostExecute; the .new file has not
                    // been opened yet.
                    return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
                }

                // used for the download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                if (fileLength < 0) {
                    // Used only as a divisor for progress when the server sends no length; for
                    // example, 600000 bytes read against it reports 50.
                    fileLength = 1200000;
                }

                // download the file
                input = connection.getInputStream();
                // FileOutputStream truncates any earlier partial .new file.
                output = new FileOutputStream(bundleFileNameNew);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) {// avoid dividing by a zero length
                        // Progress is published only here; onProgressUpdate forwards it to
                        // JavaScript on the UI thread.
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);

                    didDownloadSomething = true;
                }
            } catch (Exception e) {
                if (output != null) { // drop the partial download, which the next start would install
                    new File(bundleFileNameNew).delete();
                }
                // Any exception becomes a non-null result, which onPostExecute reports as
                // updateSuccess false.
                return e.toString();
            } finally {
                // Errors while closing the streams are ignored so that the connection is still
                // disconnected.
                try {
                    if (output != null) {
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) { }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; it is released in
            // onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            // onPreExecute runs before doInBackground, so bundleUpdateStarted always arrives
            // before any progress event.
            bundleUpdateStarted();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // A call with no values is ignored, so no empty progress event is emitted.
            if (progress.length <= 0) {
                return;
            }

            bundleUpdateProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();

            // For example, an HTTP 404 returns a message and reports false, while a full download
            // returns null and reports true.
            if (result != null) {
                bundleUpdateComplete(false);
            } else {
                bundleUpdateComplete(didDownloadSomething);
            }
        }
    }



/*********** for copying asset manager to file system ***********/

        private static boolean copyAssetFolder(AssetManager assetManager,
                                              String fromAssetPath, String toPath) {
        // Any name containing "." is copied as a file and every other name is walked as a folder;
        // the result is the AND of all copies, so one failure makes it false.
        try {
            String[] files = assetManager.list(fromAssetPath);
            // Creates the target directory before its children are copied into it.
            new File(toPath).mkdirs();
            boolean res = true;
            for (String file : files)
                if (file.contains("."))
                    res &= copyAsset(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
                else
                    res &= copyAssetFolder(assetManager,
                            fromAssetPath + "/" + file,
                            toPath + "/" + file);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, String toPath) {
        try {
            // FileOutputStream replaces the contents of any existing file, so an older copy is
            // overwritten.
            InputStream in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            OutputStream out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1; the caller closes both streams.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void appDidLoad() {
    }
}
