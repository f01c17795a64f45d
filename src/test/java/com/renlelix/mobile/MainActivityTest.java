package com.renlelix.mobile;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsAndEachPluginAnswers() throws Exception {
        assertEquals(LAUNCH_URL, webView.getUrl());

        Callback media = exec("Media", "getURL", "none");
        assertEquals("\"\"", media.last().getMessage());

        Callback utils = exec("NativeUtils", "getVersionNumber");
        assertEquals("\"1.0.0\"", utils.last().getMessage());

        Callback push = exec("PushNotificationService", "unregisterFromPush");
        assertEquals(PluginResult.Status.OK.ordinal(), push.last().getStatus());
    }
}
