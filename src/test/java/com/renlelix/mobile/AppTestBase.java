/*
 * Gives each Robolectric test a running app. The two media services are created and registered so
 * that bindService hands out their binders. MainActivity is created, started and resumed, and the
 * Cordova WebView's client is told the launch page started and finished loading before queued
 * main-thread work runs. Tests then call plugins through exec, which gathers replies in a
 * Callback, and move time on with idle, idleFor and waitFor. After each test both services are
 * destroyed.
 */
package com.renlelix.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlelix.mobile.plugins.media.AudioPlayerService;
import com.renlelix.mobile.plugins.media.AudioRecorderService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would: the bound services created and bindable, MainActivity set up,
 * and the launch page's load reported to Cordova, which plays the WebView's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected AudioPlayerService playerService;
    protected AudioRecorderService recorderService;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected CordovaWebView appView;

    protected static final String LAUNCH_URL = "file:///android_asset/www/index.html";

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before the activity is built, so any bind the app makes during setup is
        // answered with these instances.
        playerService = bindable(AudioPlayerService.class);
        recorderService = bindable(AudioRecorderService.class);
        beforeStart();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is the first child of the content view, and its engine view leads to the
        // CordovaWebView whose plugin manager exec uses.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        appView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView renders no page, so the load events are fed to the client by hand.
        client.onPageStarted(webView, LAUNCH_URL, null);
        client.onPageFinished(webView, LAUNCH_URL);
        // Runs the main-thread work that setup and the page events posted.
        idle();
    }

    /** Sets up the device before the app starts. */
    protected void beforeStart() {
    }

    /** Ends the services, so that work they started (artwork downloads) reaches no later test. */
    @After
    public void endServices() {
        playerService.onDestroy();
        recorderService.onDestroy();
    }

    private <T extends Service> T bindable(Class<T> serviceClass) {
        // create() runs onCreate, so the service has built what onBind returns before it is asked
        // for it.
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, serviceClass), new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    protected CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** Calls the plugin as Cordova's bridge does, then lets the main thread run. */
    protected Callback exec(String service, String action, Object... args) throws Exception {
        Callback callback = new Callback();
        // Arguments are wrapped in a JSONArray in the order given, as the bridge passes them.
        plugin(service).execute(action, new JSONArray(Arrays.asList(args)), callback);
        // Only main-thread work runs here; replies from other threads still need waitFor.
        idle();
        return callback;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Lets the main thread run until work on other threads has answered. */
    protected static void waitFor(Condition condition) throws Exception {
        // Checks up to 300 times, sleeping 10 ms and idling the main looper each time, so about
        // three seconds pass before the final assert.
        for (int i = 0; i < 300 && !condition.met(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more, so a condition met on the last pass still passes.
        assertTrue(condition.met());
    }

    /** Records what a plugin sends back to JavaScript; as Cordova's, it takes one final result. */
    protected static class Callback extends CallbackContext {

        public final List<PluginResult> results = new ArrayList<PluginResult>();
        private boolean done;

        public Callback() {
            super("callback", null);
        }

        /**
         * Synchronized because plugins may answer from worker threads while the test reads.
         */
        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            if (!done) {
                // The first result without keepCallback ends the callback, and anything sent later
                // is dropped.
                done = !result.getKeepCallback();
                results.add(result);
            }
        }

        public synchronized PluginResult last() {
            // Gives null when nothing has been sent yet.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        public synchronized List<String> messages() {
            List<String> messages = new ArrayList<String>();
            for (PluginResult result : results) {
                messages.add(result.getMessage());
            }
            return messages;
        }
    }
}
