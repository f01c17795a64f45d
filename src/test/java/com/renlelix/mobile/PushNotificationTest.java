/*
 * Tests the PushNotificationService Cordova plugin and its GCM listener service under Robolectric,
 * using the exec, waitFor, idle, controller and app members of AppTestBase. Each test first clears
 * the plugin's static fields. The helpers then drive it: register calls registerForPush and waits
 * for its answer, receive starts the listener service with a GCM-style intent, and received pulls
 * the last message out of a callback.
 */
package com.renlelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renlelix.mobile.plugins.pushnotification.PushNotificationListenerService;
import com.renlelix.mobile.plugins.pushnotification.PushNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class PushNotificationTest extends AppTestBase {

    @Before
    public void freshProcess() {
        // The plugin keeps these in static fields, which outlive each test within one JVM;
        // clearing them makes each test start like a new process, so no callback, web view or held
        // message from an earlier test leaks in.
        ReflectionHelpers.setStaticField(PushNotificationService.class, "notification", null);
        ReflectionHelpers.setStaticField(PushNotificationService.class, "mainCallbackContext", null);
        ReflectionHelpers.setStaticField(PushNotificationService.class, "cordovaWebView", null);
    }

    /**
     * Any non-OK status ends the wait at once, so options that fail return their error instead of
     * waiting for a device id that never comes.
     */
    Callback register(String options) throws Exception {
        Callback callback = exec("PushNotificationService", "registerForPush", new JSONObject(options));
        // a held message is sent at once, the device id when GCM has answered
        waitFor(() -> callback.last() != null && (callback.last().getStatus() != PluginResult.Status.OK.ordinal()
                || callback.messages().stream().anyMatch(message -> message.contains("deviceID"))));
        return callback;
    }

    String deviceId(String senderId) throws Exception {
        Callback callback = register("{\"senderID\":\"" + senderId + "\"}");
        // Relies on the device id being the last result; if another message came after it, the
        // type check below fails the test.
        JSONObject message = new JSONObject(callback.last().getMessage());
        assertEquals("deviceID", message.getString("type"));
        return message.getString("value");
    }

    /** Delivers a message as GCM does: the app's listener service started with the message's data. */
    void receive(String text) {
        // The first four extras are expected as plain fields of the delivered value; custom, list
        // and broken cover extra parsing with a JSON object, a JSON array and a string that is not
        // valid JSON.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("collapse_key", "news").putExtra("message", text).putExtra("msgcnt", "2")
                .putExtra("custom", "{\"a\":1}").putExtra("list", "[1,2]").putExtra("broken", "{oops");
        Robolectric.buildService(PushNotificationListenerService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** The value of the last message sent to the callback. */
    static JSONObject received(Callback callback) throws Exception {
        // No end condition: walking back from the newest result, it stops at the first one of type
        // message, so a callback without one drives the index below zero and throws; that
        // message's value is itself JSON text, parsed a second time.
        for (int i = callback.results.size() - 1; ; i--) {
            JSONObject message = new JSONObject(callback.results.get(i).getMessage());
            if (message.getString("type").equals("message")) {
                return new JSONObject(message.getString("value"));
            }
        }
    }

    @Test
    public void registrationAnswersTheDeviceId() throws Exception {
        String id = deviceId("1234");
        assertEquals(id, deviceId("1234"));
        assertNotEquals(id, deviceId("5678"));
        // Keeping the callback is what lets later messages reach the same JavaScript callback.
        assertTrue(register("{\"senderID\":\"1234\"}").last().getKeepCallback());

        // A sender id of one space fails as a registration error, while a missing senderID below
        // fails with exception text.
        PluginResult blank = register("{\"senderID\":\" \"}").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), blank.getStatus());
        assertEquals("Registration Error", blank.getStrMessage());
        assertTrue(register("{}").last().getStrMessage().startsWith("Exception:"));

        // GCM fails after unregisterFromPush: there is no one to tell
        List<Runnable> gcmTasks = new ArrayList<Runnable>();
        // Background tasks are queued in gcmTasks instead of run, so the failing registration can
        // be finished by hand after unregisterFromPush.
        ShadowPausedAsyncTask.overrideExecutor(gcmTasks::add);
        Callback late = exec("PushNotificationService", "registerForPush", new JSONObject("{\"senderID\":\" \"}"));
        exec("PushNotificationService", "unregisterFromPush");
        gcmTasks.get(0).run();
        assertTrue(late.results.isEmpty());
    }

    @Test
    public void receivedMessagesReachJavaScript() throws Exception {
        Callback callback = register("{\"senderID\":\"1234\"}");
        receive("hello");
        JSONObject value = received(callback);
        assertEquals("message", value.getString("event"));
        assertEquals("1234", value.getString("from"));
        assertEquals("news", value.getString("collapse_key"));
        assertEquals("hello", value.getString("message"));
        assertEquals("2", value.getString("msgcnt"));
        // background is 0 before the activity pauses and 1 after, as checked at the end of this
        // test.
        assertEquals(0, value.getInt("background"));
        JSONObject aps = value.getJSONObject("aps");
        assertEquals(1, aps.getJSONObject("custom").getInt("a"));
        assertEquals(2, aps.getJSONArray("list").getInt(1));
        // A value that does not parse as JSON is kept as its string, beside the parsed object and
        // array.
        assertEquals("{oops", aps.getString("broken"));
        assertEquals("hello", aps.getString("message"));

        controller.pause();
        receive("later");
        assertEquals(1, received(callback).getInt("background"));
    }

    @Test
    public void messagesAreHeldUntilRegistration() throws Exception {
        // No callback exists yet, so the message is held and sent to the first callback that
        // registers.
        receive("early");
        Callback callback = register("{\"senderID\":\"1234\"}");
        assertEquals("early", received(callback).getString("message"));
        int count = callback.results.size();

        assertEquals(PluginResult.Status.OK.ordinal(), exec("PushNotificationService", "unregisterFromPush").last().getStatus());
        receive("held");
        // After unregistering, a message no longer reaches the old callback but is held for the
        // next registration.
        assertEquals(count, callback.results.size());
        Callback again = register("{\"senderID\":\"1234\"}");
        assertEquals("held", received(again).getString("message"));
    }

    @Test
    public void unknownActionPauseAndDestroy() throws Exception {
        assertEquals("Invalid action : nothing", exec("PushNotificationService", "nothing").last().getStrMessage());

        register("{\"senderID\":\"1234\"}");
        assertTrue(PushNotificationService.isActive());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing the activity is expected to clear notifications already shown, such as this one
        // with id 7.
        manager.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.mx_audio_icon).build());
        controller.pause();
        assertEquals(0, shadowOf(manager).size());

        controller.stop().destroy();
        assertFalse(PushNotificationService.isActive());
    }
}
