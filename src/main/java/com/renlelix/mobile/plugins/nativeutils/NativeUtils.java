/*
 * Exposes native Android services to JavaScript as a Cordova plugin. execute maps each action
 * string to a handler that answers through its CallbackContext, and it returns true even for
 * unknown actions, which get no reply. Network requests and log reads run off the calling thread
 * and post their answers back later. Login work is passed to three manager objects created in
 * initialize. Orientation readings go from a sensor listener to one stored kept-alive callback,
 * which the lifecycle hooks pause, resume or drop. SYNC_OBJECT guards the log-read flag and that
 * callback, which the UI thread, worker threads and the sensor callback all touch.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class NativeUtils extends CordovaPlugin
{
    public static final String TAG = "NativeUtils";

    /**
     * One lock shared by the plugin, its log task and its orientation listener. Being static, it
     * is also shared by every instance of this plugin in the process.
     */
    private static final Object SYNC_OBJECT = new Object();

    /**
     * True while one getNextLog request is in progress, so a second call is turned away with an
     * empty error instead of starting another logcat read. Each path that sends the pending reply
     * clears it.
     */
    private boolean ignoreGetNextLogCall;
    /**
     * Queue of log lines that ReadLogsTask fills and getNextLog drains from the front, one line
     * per call. It is created on the first getNextLog call.
     */
    private ArrayList<String> logList;

    private FacebookManager fbManager;
    private GoogleSignInManager gsiManager;
    private GigyaManager gigyaManager;
    /**
     * Callback of the JavaScript caller that subscribed to orientation updates; null means nobody
     * is subscribed. It survives onPause and is cleared on destroy, on disableOrientationListener
     * and when the device cannot report orientation.
     */
    private CallbackContext orientationCallbackContext;
    private RenleLixOrientationEventListener orientationEventListener;
    /**
     * Request code passed with the storage permission request.
     */
    private static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;

    /**
     * Creates the three login managers and hands each the Cordova interface and this plugin before
     * calling the base initialize, so they exist before execute or onActivityResult forwards work
     * to them.
     */
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView)
    {
        this.fbManager = new FacebookManager();
        this.fbManager.initialize(cordova, this);
        this.gsiManager = new GoogleSignInManager();
        this.gsiManager.initialize(cordova, this);

        this.gigyaManager = new GigyaManager();
        this.gigyaManager.initialize(cordova, this);

        super.initialize(cordova, webView);
    }

    /**
     * Resets the log flag and the orientation subscriber and builds the sensor listener, whose
     * constructor needs the activity. On Android 6.0 (API 23) and later it also asks for external
     * storage write permission, which the settings file handlers use.
     */
    @Override
    protected void pluginInitialize()
    {
        ignoreGetNextLogCall = false;
        orientationCallbackContext = null;
        orientationEventListener = new RenleLixOrientationEventListener();

        // request write permissions (file on external storage)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Only asks when the permission is not granted yet. The request is also skipped when
            // the system says a rationale should be shown first.
            if (ContextCompat.checkSelfPermission(this.cordova.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // No explanation needed; request the permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this.cordova.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // The request is asynchronous: the user's answer arrives later and does not
                    // hold up plugin start-up.
                    ActivityCompat.requestPermissions(this.cordova.getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * Handlers reply at different times. Some reply before returning. Others reply later from
     * another thread (getNextLog when the queue is empty, xhrSend, orientation updates).
     * clearCookies, enableAutoplay, logoutAll and unknown actions send no reply at all.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
    {
        // getNextLog is handled before the debug log line below, so polling for logs does not add
        // a fresh line to the log on every call.
        if (action.equals("getNextLog"))
        {
            // check ignored call
            synchronized (SYNC_OBJECT)
            {
                // A read is already running, so the caller gets an empty error instead of waiting.
                // The test and the set happen under one lock, so two calls cannot both pass.
                if (ignoreGetNextLogCall)
                {
                    callbackContext.error("");
                    return true;
                }
                ignoreGetNextLogCall = true;
            }

            // prepare log list if necessary
            if (logList == null)
            {
                logList = new ArrayList<String>();
            }

            // get next log
            if (logList.size() > 0)
            {
                // Lines left from an earlier logcat read are served first, one per call, without
                // running logcat again. The flag is cleared at once because the reply has already
                // gone out.
                callbackContext.success(logList.remove(0));
                ignoreGetNextLogCall = false;
            }
            else
            {
                // Empty queue: ReadLogsTask runs logcat on Cordova's thread pool, fills the queue,
                // sends the reply and clears the flag itself.
                ReadLogsTask task = new ReadLogsTask();
                task.callbackContext = callbackContext;
                cordova.getThreadPool().execute(task);
            }

        }
        else
        {
            // Every action except getNextLog is written to the debug log.
            Log.d(TAG, "execute: action=" + action);

            if (action.equals("xhrSend"))
            {
                // Arguments are [headers object, method, url, optional body]. The reply arrives
                // later from the request thread by way of the UI thread.
                XhrSendTask task = new XhrSendTask();
                task.prepareAndStart(cordova.getActivity(), data, callbackContext);
            }
            else if (action.equals("enableAutoplay"))
            {
                // WebView settings must be changed on the UI thread, and execute is not called on
                // it. The cast expects the engine's view to be an android.webkit.WebView.
                cordova.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((WebView) webView.getEngine().getView()).getSettings().setMediaPlaybackRequiresUserGesture(false);
                        Log.d(TAG, "[NativeUtils] setMediaPlaybackRequiresUserGesture=false");
                    }
                });
            }
            else if(action.equals("getVersionNumber"))
            {
                try
                {
                    // Any failure, including an unknown package, still replies with success and
                    // the string "0", so the caller cannot tell it apart from a real version.
                    PackageManager pm  = this.cordova.getActivity().getPackageManager();
                    String versionName = pm.getPackageInfo(this.cordova.getActivity().getPackageName(), 0 ).versionName;
                    callbackContext.success(versionName);
                }
                catch(Throwable ex)
                {
                    callbackContext.success("0");
                }
            }
            else if(action.equals("getPackageName"))
            {
                // Despite the action name, the reply is the app's user-visible label, not its
                // package id. As with getVersionNumber, any failure yields success "0".
                try
                {
                    PackageManager pm  = this.cordova.getActivity().getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo( this.cordova.getActivity().getPackageName(), 0);
                    String appLabel = pm.getApplicationLabel(ai).toString();
                    callbackContext.success(appLabel);
                }
                catch(Throwable ex)
                {
                    callbackContext.success("0");
                }
            }
            else if(action.equals("clearCookies"))
            {
                // Clears all cookies and then session cookies in the WebView cookie store that
                // xhrSend also reads and writes; no reply is sent.
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
            }
            else if(action.equals("loadExternalSettings"))
            {
               // load external settings
               loadExternalSettings(callbackContext);
            }
            else if(action.equals("saveExternalSettings"))
            {
               // save external settings
               saveExternalSettings(data, callbackContext);
            }
            else if(action.equals("fbLogin"))
            {
               this.fbManager.fbLogin(data, callbackContext);
            }
            else if(action.equals("fbGraphAPI"))
            {
                this.fbManager.fbGraphApi(data, callbackContext);
            }
            else if(action.equals("gigyaLogin"))
            {
               this.gigyaManager.gigyaLogin(data, callbackContext);
            }
            else if(action.equals("gigyaLogout"))
            {
               this.gigyaManager.gigyaLogout(data, callbackContext);
            }
            else if(action.equals("gigyaProfileUpdate"))
            {
               this.gigyaManager.gigyaProfileUpdate(data, callbackContext);
            }
            else if(action.equals("logoutAll"))
            {
               this.gigyaManager.logout();
               this.fbManager.logout();
               this.gsiManager.logout();
            }
            else if(action.equals("enableOrientationListener"))
            {
                // A kept-alive OK with an empty string goes out first, so the JavaScript success
                // callback fires once and stays registered for the orientation strings sent later.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "");
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

                enableOrientationListener(callbackContext);
            }
            else if(action.equals("disableOrientationListener"))
            {
                // Passing true drops the stored subscriber, so onResume will not restart the
                // sensor until a new enableOrientationListener call arrives.
                disableOrientationListener(true);
                callbackContext.success("");
            }
            else if(action.equals("getBatteryOptimization"))
            {
                // The reply is 1 when the app is subject to battery optimization, 0 when it is
                // exempt, and -1 below Android 6.0, where the setting does not exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    String packageName = cordova.getActivity().getPackageName();
                    PowerManager pm = (PowerManager) (cordova.getActivity().getSystemService(Context.POWER_SERVICE));
                    boolean isOptimized = !pm.isIgnoringBatteryOptimizations(packageName);
                    callbackContext.success(isOptimized ? 1 : 0);
                }
                else
                {
                    // battery optimization not available
                    callbackContext.success(-1);
                }
            }
            else if(action.equals("showBatteryOptimizationDialog"))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // Opens the system list of battery optimization settings, not a prompt for
                    // this app alone. The reply below is sent at once, without waiting for the
                    // user, and on older versions nothing is shown.
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    cordova.getActivity().startActivity(intent);
                }
                callbackContext.success("");
            }
            else if(action.equals("copyToClipboard"))
            {
                try
                {
                    // With no first argument, the literal text "<empty>" goes to the clipboard.
                    // Any failure is swallowed, and success is still sent.
                    String text = data.optString(0, "<empty>");

                    ClipboardManager clipboard = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copy", text);
                    clipboard.setPrimaryClip(clip);

                } catch(Throwable ex){}

                callbackContext.success("");
            }
        }

        // plugin does the action
        return true;
    }

    /**
     * Every activity result goes to both sign-in managers after the base class has seen it,
     * whatever its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // facebook
        this.fbManager.onActivityResult(requestCode, resultCode, intent);

        // google signin
        this.gsiManager.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Passing null never adds a subscriber. It only turns the sensor back on when a subscriber
     * stored before onPause is still there.
     */
    @Override
    public void onResume(boolean multitasking)
    {
        // orientation event
        enableOrientationListener(null);
    }

    /**
     * Passing false keeps the subscriber so onResume can restart the sensor; only the sensor is
     * turned off.
     */
    @Override
    public void onPause(boolean multitasking)
    {
        // orientation event
        disableOrientationListener(false);
    }

    @Override
    public void onDestroy()
    {
        // orientation event
        disableOrientationListener(true);
    }

    /**
     * A reset is treated like destroy, so any orientation subscriber is dropped.
     */
    @Override
    public void onReset()
    {
        // like on destroy
        this.onDestroy();
    }

    /**
     * Reads settings.dat line by line and returns it with each line ending in "\n". A last line
     * without a newline gains one, and "\r\n" endings become "\n"; an empty file gives "". Storage
     * that is not mounted gives "not readable". A missing file or any read error gives "cannot
     * read from file". The stream is closed on both paths. getSettingsFile may create the folder
     * even on this read path.
     */
    private void loadExternalSettings(CallbackContext callbackContext)
    {
        InputStream is = null;

        try
        {
            if (!isExternalStorageReadable())
            {
                callbackContext.error("not readable");
                return;
            }

            // get file
            File externalFile = getSettingsFile();

            // load it
            is = new FileInputStream(externalFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder fileContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                fileContent.append(line).append("\n");
            }

            // got it
            callbackContext.success(fileContent.toString());

        }
        catch (Throwable ex)
        {
            try
            {
                is.close();
            }
            catch (Throwable ex1){}
            callbackContext.error("cannot read from file");
            return;
        }

        try
        {
            is.close();
        }
        catch (Throwable ex2){}
    }

    /**
     * Overwrites settings.dat with the first argument as a string; with no argument the file is
     * emptied. Storage that is not mounted and writable gives "not writeable", any other failure
     * gives "cannot write to file", and the stream is closed on both paths.
     */
    private void saveExternalSettings(JSONArray data, CallbackContext callbackContext)
    {
        FileOutputStream os = null;

        try
        {
            if (!isExternalStorageWritable())
            {
                callbackContext.error("not writeable");
                return;
            }

            // get file
            File externalFile = getSettingsFile();
            // These change the owner's access bits only, and their results are ignored.
            externalFile.setReadable(true);
            externalFile.setWritable(true);

            // data which shall be saved in settings file
            String content = "";
            if (data.length() > 0)
            {
                content = data.getString(0);
            }

            // save it
            os = new FileOutputStream(externalFile);
            // getBytes() uses the platform default charset, UTF-8 on Android, which matches the
            // default InputStreamReader used by loadExternalSettings.
            os.write(content.getBytes());

            // ok
            callbackContext.success("");


        }
        catch(Throwable ex)
        {
            try
            {
                os.close();
            }
            catch (Throwable ex1){}

            callbackContext.error("cannot write to file");
            return;
        }

        try
        {
            os.close();
        }
        catch (Throwable ex2){}
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable()
    {
        // Writable only when fully mounted. MEDIA_MOUNTED_READ_ONLY counts as readable below but
        // not as writable here.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the path <external storage root>/<package name>/settings.dat, for example
     * .../com.example.app/settings.dat. The folder is created if needed. mkdirs' result is
     * ignored, so a failure only shows when the file stream is opened.
     */
    private File getSettingsFile() throws Exception
    {
        // get folder
        File docsFolder = new File(Environment.getExternalStorageDirectory() + File.separator + this.cordova.getActivity().getPackageName());
        // A plain file sitting at the folder's path would stop mkdirs, so it is deleted first.
        if (docsFolder.exists() && !docsFolder.isDirectory())
        {
            // something is wrong, delete it
            docsFolder.delete();
        }

        // folder is created if necessary
        docsFolder.mkdirs();
        return new File(docsFolder.getAbsolutePath(), "settings.dat");
    }

    /**
     * All three cases run under the lock. When the sensor cannot detect orientation, the
     * subscriber is cleared and nothing is enabled. When a subscriber is already stored (say after
     * onPause), the sensor is restarted. A non-null callback is stored only when none is stored
     * yet. So a second subscribe keeps the first callback, which alone receives updates, but still
     * restarts the sensor. Null with no subscriber does nothing.
     */
    private void enableOrientationListener(CallbackContext callbackContext)
    {
        // prepare listener
        synchronized (SYNC_OBJECT)
        {
            // The JavaScript caller has already had its kept-alive OK but will receive no
            // orientation strings.
            if (!orientationEventListener.canDetectOrientation())
            {
                orientationCallbackContext = null;
                return;
            }

            // get state change
            boolean orientationStateChanged = false;

            // if somebody is listening, let's listen too
            if (orientationCallbackContext != null)
            {
                orientationStateChanged = true;
            }

            // register for orientation changes if necessary
            if (orientationCallbackContext == null && callbackContext != null)
            {
                orientationCallbackContext = callbackContext;
                orientationStateChanged = true;
            }

            // register eventlistener, if state is changed
            if (orientationStateChanged)
            {
                // Resetting the last orientation before enabling makes the first classified
                // reading count as a change and get sent.
                orientationEventListener.initialize();
                orientationEventListener.enable();
            }

        }
    }

    /**
     * Does nothing without a subscriber, since the sensor is only ever enabled while one is
     * stored. The method also locks on the plugin instance, besides SYNC_OBJECT.
     */
    private synchronized void disableOrientationListener(boolean destroy)
    {
        synchronized (SYNC_OBJECT)
        {
            if (orientationCallbackContext != null)
            {
                if (destroy)
                {
                    orientationCallbackContext = null;
                }

                orientationEventListener.disable();
            }
        }
    }

    /**
     * Turns sensor angles into the four screen orientation strings. Each new string is pushed to
     * the subscriber only when it differs from the last one seen.
     */
    private final class RenleLixOrientationEventListener extends OrientationEventListener
    {
        private final static String ORIENTATION_PORTRAIT_PRIMARY = "portrait-primary";
        private final static String ORIENTATION_PORTRAIT_SECONDARY = "portrait-secondary";
        private final static String ORIENTATION_LANDSCAPE_PRIMARY = "landscape-primary";
        private final static String ORIENTATION_LANDSCAPE_SECONDARY = "landscape-secondary";

        /**
         * Last orientation string seen. After initialize it is "", so any first value counts as a
         * change.
         */
        private String currentOrientation;

        RenleLixOrientationEventListener()
        {
            // Readings arrive at the normal sensor rate.
            super(cordova.getActivity(), SensorManager.SENSOR_DELAY_NORMAL);
        }

        void initialize()
        {
            this.currentOrientation = "";
        }

        /**
         * Angles map to four 60° bands: [0,30) and above 330 give portrait-primary, above 60 to
         * below 120 gives landscape-secondary, above 150 to below 210 gives portrait-secondary,
         * above 240 to below 300 gives landscape-primary. The bands 30–60, 120–150, 210–240 and
         * 300–330 leave the last state in place, so it does not flip near a diagonal. For example,
         * 100 sends landscape-secondary, while 45 changes nothing. Negative values, which the
         * platform reports when the device lies flat, are ignored.
         */
        @Override
        public void onOrientationChanged(int orientation)
        {
            if(orientation < 180)
            {
                if(orientation < 90)
                {
                    if(orientation < 30)
                    {
                        if(orientation >= 0)
                        {
                            setNewOrientation(ORIENTATION_PORTRAIT_PRIMARY);
                        }
                    }
                    else if(orientation > 60)
                    {
                        setNewOrientation(ORIENTATION_LANDSCAPE_SECONDARY);
                    }
                }
                else
                {
                    if(orientation < 120)
                    {
                        setNewOrientation(ORIENTATION_LANDSCAPE_SECONDARY);
                    }
                    else if(orientation > 150)
                    {
                        setNewOrientation(ORIENTATION_PORTRAIT_SECONDARY);
                    }
                }
            }
            else
            {
                if(orientation < 270)
                {
                    if(orientation < 210)
                    {
                        setNewOrientation(ORIENTATION_PORTRAIT_SECONDARY);
                    }
                    else if(orientation > 240)
                    {
                        setNewOrientation(ORIENTATION_LANDSCAPE_PRIMARY);
                    }
                }
                else
                {
                    if(orientation < 300)
                    {
                        setNewOrientation(ORIENTATION_LANDSCAPE_PRIMARY);
                    }
                    else if(orientation > 330)
                    {
                        setNewOrientation(ORIENTATION_PORTRAIT_PRIMARY);
                    }
                }
            }
        }

        private void setNewOrientation(String newOrientation)
        {
            // Comparing by reference is enough because currentOrientation only ever holds "" or
            // one of the four constants passed in here.
            if (this.currentOrientation == newOrientation)
            {
                return;
            }

            // Stored before the lock is taken, so the value is remembered even when nobody is
            // subscribed.
            this.currentOrientation = newOrientation;

            // tell javascript
            synchronized (SYNC_OBJECT)
            {
                if (orientationCallbackContext != null)
                {
                    // Each update is kept alive, so the JavaScript callback stays registered for
                    // the next change.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, this.currentOrientation);
                    pluginResult.setKeepCallback(true);
                    orientationCallbackContext.sendPluginResult(pluginResult);
                }
            }
        }
    }

    /**
     * Runs on the thread pool for getNextLog. It copies the log buffer into logList, then clears
     * the buffer so the same lines are not read twice. It answers with the first line kept, or an
     * empty error when there is none, and leaves the rest queued. The in-progress flag is cleared
     * last, under the lock, whatever happened.
     */
    private final class ReadLogsTask implements Runnable
    {
        CallbackContext callbackContext;

        @Override
        public void run()
        {
            // read log of current process
            try
            {
                String pid = Integer.toString(android.os.Process.myPid());
                // -d dumps the current buffer and exits rather than following new output, so the
                // read loop below ends.
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    // A line is kept only if it contains this process id as text and does not
                    // mention NuCachedSource2.
                    if (!line.contains("NuCachedSource2"))
                    {
                        if (line.contains(pid))
                        {
                            logList.add(line);
                        }
                    }
                }
                process.destroy();
            }
            catch (Throwable ex)
            {
                // unable to read logs
            }

            // clear log (old lines should not be read again)
            try
            {
                // clear log
                Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
                // Reading to the end of the output waits for logcat -c to finish before the
                // process is destroyed.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
                String line;
                // read last line
                while ((line = bufferedReader.readLine()) != null);
                process.destroy();

            }
            catch (Throwable ex2)
            {
                // unable to clear the log
            }

            // return the read log
            try
            {
                // Any exception while replying is swallowed so the flag below is still cleared.
                if (logList.size() > 0)
                {
                    callbackContext.success(logList.remove(0));
                }
                else
                {
                    callbackContext.error("");
                }
            }
            catch(Throwable ex3)
            {
                // give up
            }

            // everything done
            synchronized (SYNC_OBJECT)
            {
                ignoreGetNextLogCall = false;
            }
        }
    }

    /**
     * Builds a result shaped like an XMLHttpRequest completion, {readyState, status,
     * responseHeaders, responseText}, on the request thread. It then posts itself to the UI
     * thread, whose run sends the result. A null connection means the request could not be set up
     * or connected. It yields status 400, empty headers and empty text.
     */
    private final class XhrSendResultTask implements Runnable
    {
        private CallbackContext callbackContext;
        private JSONObject responseEvent;

        public void prepareAndStart(Activity activity, CallbackContext callbackContext, HttpURLConnection conn)
        {
            // With the activity gone there is no UI thread to post to, so the request ends with no
            // reply.
            if (activity == null)
            {
                return;
            }

            this.callbackContext = callbackContext;

            try
            {
                responseEvent = new JSONObject();
                // Status stays 400 unless a live connection supplies one.
                int httpStatus = 400;
                Map<String, List<String>> httpHeaders = null;

                // default status is 400

                // if we have a connection, use this connection to read status and headers
                if (conn != null)
                {
                    // The response status is read here. If this throws, the catch below leaves
                    // responseEvent empty, and that empty object is still sent.
                    httpStatus = conn.getResponseCode();
                    httpHeaders = conn.getHeaderFields();

                    // save cookies
                    saveCookies(conn, httpHeaders);
                }

                // readyState 4 is the XMLHttpRequest DONE state. With a null conn, the header and
                // text helpers return {} and "".
                responseEvent.put("readyState", 4);
                responseEvent.put("status", httpStatus);
                responseEvent.put("responseHeaders", getResponseHeaders(conn, httpHeaders));
                responseEvent.put("responseText", getResponseText(conn));

                // disconnect
                conn.disconnect();

            } catch (Throwable ex)
            {
            }

            // send event back to javascript
            activity.runOnUiThread(this);
        }

        /**
         * Puts every Set-Cookie value into the WebView cookie store under the request URL.
         * loadCookies later reads those cookies back for other xhrSend calls, and pages in the
         * WebView can use them too.
         */
        private void saveCookies(HttpURLConnection conn, Map<String, List<String>> headerFields)
        {
            // handle cookies
            if (conn != null)
            {
                try
                {
                    // save cookies in cookie manager
                    CookieManager cm = CookieManager.getInstance();

                    // read response cookies
                    List<String> cookies = headerFields.get("Set-Cookie");
                    if (cookies != null)
                    {
                        for (String cookieTemp : cookies)
                        {
                            // save cookie in cookie manager
                            cm.setCookie(conn.getURL().toString(), cookieTemp);
                        }
                    }
                } catch (Throwable ex)
                {
                }
            }
        }

        /**
         * Copies each header into a JSON object mapping its name to an array of values. For
         * example, two Set-Cookie headers become {"Set-Cookie": ["a=1", "b=2"]}. HttpURLConnection
         * files the status line under a null key, which is skipped.
         */
        private JSONObject getResponseHeaders(HttpURLConnection conn, Map<String, List<String>> headerFields)
        {
            JSONObject responseHeaders = new JSONObject();

            // read response headers
            if (conn != null)
            {
                try
                {
                    for (String key : headerFields.keySet())
                    {
                        if (key != null)
                        {
                            List<String> values = headerFields.get(key);
                            if (values != null)
                            {
                                responseHeaders.put(key, new JSONArray(values));
                            }
                        }
                    }
                } catch (Throwable ex)
                {
                }
            }

            return responseHeaders;
        }

        /**
         * For statuses of 400 and above, getInputStream throws, so the error stream is read
         * instead. The body is read in 4096-char chunks rather than by lines, which keeps line
         * breaks intact. It is decoded as UTF-8 whatever charset the response declares. Any
         * failure, including a null error stream, gives "".
         */
        private String getResponseText(HttpURLConnection conn)
        {
            if (conn == null)
            {
                return "";
            }

            String responseText = "";
            InputStream is = null;

            try
            {
                // an error status keeps its body in the error stream
                is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
                StringBuilder sb = new StringBuilder();

                // read full response text, line breaks included
                char[] buffer = new char[4096];
                int read;
                while ((read = rd.read(buffer)) != -1)
                {
                    sb.append(buffer, 0, read);
                }

                responseText = sb.toString();

            } catch (Throwable ex)
            {
                responseText = "";
            }

            if (is != null)
            {
                try
                {
                    is.close();
                } catch (Throwable ex)
                {
                }
            }

            return responseText;
        }

        /**
         * Sends the event once, as an OK result without keep-alive, which ends the JavaScript
         * callback.
         */
        @Override
        public void run()
        {
            // it's the UI thread, send event to javascript
            if (callbackContext != null)
            {
                PluginResult result = new PluginResult(PluginResult.Status.OK, responseEvent);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    /**
     * Parses the xhrSend arguments and runs the request on a new thread of its own; each outcome
     * ends in XhrSendResultTask. The activity is held through a weak reference, so the request
     * thread does not keep it alive.
     */
    private final class XhrSendTask implements Runnable
    {
        private JSONObject requestHeaders;
        private String httpMethod;
        private String url;
        private Object data;
        private CallbackContext callbackContext;
        private WeakReference<Activity> activityRef;

        public void prepareAndStart(Activity activity, JSONArray sendData, CallbackContext callbackContext)
        {
            try
            {
                // A missing method or url throws here. The catch then sends the 400 result
                // straight away without starting a thread; a missing headers object just leaves
                // requestHeaders null.
                this.requestHeaders = sendData.optJSONObject(0);
                this.httpMethod = sendData.getString(1);
                this.url = sendData.getString(2);
                // Any JSON value may arrive here, but setHttpBody writes only a string.
                this.data = sendData.opt(3);
                this.callbackContext = callbackContext;
                this.activityRef = new WeakReference<Activity>(activity);
                new Thread(this).start();
            }
            catch (Throwable ex)
            {
                // tell javascript
                XhrSendResultTask task = new XhrSendResultTask();
                task.prepareAndStart(activity, callbackContext, null);
            }
        }

        /**
         * Connect and read timeouts are 60000 ms each. Any failure while opening, configuring or
         * connecting leaves conn null, which becomes the 400 result. The response itself is read
         * afterwards by XhrSendResultTask, still on this thread.
         */
        @Override
        public void run()
        {
            HttpURLConnection conn;

            try
            {
                URL u = new URL (this.url);
                conn = (HttpURLConnection)u.openConnection();
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod(this.httpMethod);
                // Bypasses the HTTP response cache, so every call reaches the server.
                conn.setUseCaches(false);

                // cookies
                loadCookies(conn);

                // add request headers
                addRequestHeaders(conn);

                // add request body
                conn.setDoInput(true);
                // The body is written after the headers because opening the output stream starts
                // the connection; connect() below then has no further effect.
                setHttpBody(conn);

                // connect, read response
                conn.connect();
            }
            catch (Throwable ex)
            {
                // error - no connection
                conn = null;
            }

            // ok, everything done
            XhrSendResultTask task = new XhrSendResultTask();
            // activityRef.get() is null once the activity has been collected, and
            // XhrSendResultTask then drops the reply.
            task.prepareAndStart(activityRef.get(), callbackContext, conn);
        }

        /**
         * Puts the WebView cookies for the request URL into the Cookie header, so these requests
         * carry the same session as pages in the WebView. Any failure leaves the request without
         * cookies.
         */
        private void loadCookies(HttpURLConnection conn)
        {
            try
            {
                // cookies
                CookieManager cmgr = CookieManager.getInstance();
                String cookie = cmgr.getCookie(conn.getURL().toString());
                if (cookie != null)
                {
                    // set cookies explicitely
                    conn.setRequestProperty("Cookie", cookie);
                }
            } catch (Throwable ex)
            {
            }
        }

        /**
         * Adds each key of the headers object with its value turned into a string by optString, so
         * a number such as 5 is sent as "5". addRequestProperty appends, so a header named Cookie
         * here goes in next to the one loadCookies set rather than replacing it.
         */
        private void addRequestHeaders(HttpURLConnection conn)
        {
            if (this.requestHeaders != null)
            {
                try
                {
                    Iterator<String> iterator = this.requestHeaders.keys();
                    String field;
                    String value;
                    while (iterator.hasNext())
                    {
                        // get field names and value and add it
                        field = iterator.next();
                        value = this.requestHeaders.optString(field);
                        if (value != null)
                        {
                            addRequestHeader(conn, field, value);
                        }
                    }
                }
                catch(Throwable ex)
                {
                }
            }
        }

        /**
         * An exception from one header is swallowed on its own, so the loop goes on with the
         * remaining headers.
         */
        private void addRequestHeader(HttpURLConnection conn, String field, String value)
        {
            try
            {
                conn.addRequestProperty(field, value);
            }
            catch (Throwable ex)
            {
            }
        }

        private void setHttpBody(HttpURLConnection conn)
        {
            // Only a string body is written, and output is switched on only then. A null, number
            // or object body sends no body at all. Write errors are swallowed, so the request
            // still connects and the server's answer decides the result.
            if (this.data instanceof String)
            {
                conn.setDoOutput(true);
                OutputStream os = null;
                try
                {
                    byte[] requestData = ((String) this.data).getBytes("UTF-8");
                    os = conn.getOutputStream();
                    os.write(requestData);
                    os.flush();
                }
                catch (Throwable ex)
                {
                }
                finally
                {
                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch(Throwable ex2)
                        {
                        }
                    }
                }
            }
        }
     }

}
