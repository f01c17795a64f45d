/*
 * Starts the app and checks that the launch page loads, that its bundled page references
 * cordova.js and that the script is packaged, then calls one action each on Media, NativeUtils and
 * PushNotificationService and inspects the last result of the Callback that exec returns.
 */
package com.renlelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsAndEachPluginAnswers() throws Exception {
        assertEquals(LAUNCH_URL, webView.getUrl());
        assertTrue(asset("www/index.html").contains("src=\"cordova.js\""));
        assertTrue(asset("www/cordova.js").contains("cordova"));

        Callback media = exec("Media", "getURL", "none");
        // getMessage gives the JSON form of the answer, so Media's empty string for an id with no
        // player shows as two quote marks, and the version below keeps its quotes.
        assertEquals("\"\"", media.last().getMessage());

        Callback utils = exec("NativeUtils", "getVersionNumber");
        assertEquals("\"1.0.0\"", utils.last().getMessage());

        Callback push = exec("PushNotificationService", "unregisterFromPush");
        assertEquals(PluginResult.Status.OK.ordinal(), push.last().getStatus());
    }

    /** Reads a file from the app's own assets, as the WebView loads the page. */
    private String asset(String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty asset would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
