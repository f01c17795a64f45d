/*
 * Calls each NativeUtils action through the Cordova bridge and checks its answers and side
 * effects: log lines read from a file named by the LOGCAT_FILE environment variable, HTTP requests
 * to a local socket server with shared cookies, WebView settings and cookies, settings on external
 * storage, Facebook, Gigya and Google sign-in, accelerometer orientation events, battery
 * optimisation and the clipboard. An accelerometer is added before the activity starts and each
 * test begins signed out of all three sign-in managers. Actions that answer on another thread are
 * awaited with answered(), which polls until the callback holds a result.
 */
package com.renlelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.facebook.login.LoginManager;
import com.gigya.socialize.android.GSAPI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class NativeUtilsTest extends AppTestBase {

    /**
     * getStatus returns an int, so statuses are compared by ordinal.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    Sensor accelerometer;

    @Override
    protected void beforeStart() {
        // Added before the activity starts so the sensor manager already lists an accelerometer
        // then.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    @Before
    public void signedOut() {
        LoginManager.getInstance().logOut();
        GSAPI.getInstance().logout();
        GoogleSignIn.signOut(app);
    }

    static Callback answered(Callback callback) throws Exception {
        // Returns once the callback holds any result; how long it waits is up to waitFor.
        waitFor(() -> callback.last() != null);
        return callback;
    }

    static JSONObject json(Callback callback) throws Exception {
        // Parses the last result's message as a JSON object; with no result yet it throws
        // NullPointerException.
        return new JSONObject(callback.last().getMessage());
    }

    @Test
    public void getNextLogAnswersThisProcessLinesOneAtATime() throws Exception {
        // 4242 becomes this process's id, so only lines tagged with it count.
        ShadowProcess.setPid(4242);
        // Lines of another pid and NuCachedSource2 lines, even from this pid, are expected to be
        // skipped.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), List.of(
                "D/App( 4242): first", "D/Other( 777): not ours", "D/NuCachedSource2( 4242): skipped", "I/App( 4242): second"));
        assertEquals("D/App( 4242): first", answered(exec("NativeUtils", "getNextLog")).last().getStrMessage());
        // The file is emptied after the first call, yet the next call still answers the second
        // line, so lines read once are kept for later calls.
        assertEquals("", new String(Files.readAllBytes(Paths.get(System.getenv("LOGCAT_FILE")))));
        assertEquals("I/App( 4242): second", answered(exec("NativeUtils", "getNextLog")).last().getStrMessage());
        PluginResult none = answered(exec("NativeUtils", "getNextLog")).last();
        // With no line left the answer is an error with an empty message.
        assertEquals(ERROR, none.getStatus());
        assertEquals("", none.getStrMessage());
    }

    /** Answers each request with 201, a cookie and two lines of text, and notes what it received. */
    static Thread serve(ServerSocket server, List<String> seen) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Keeps only the method from the request line.
                    String request = in.readLine().split(" ")[0];
                    String header;
                    String test = null;
                    String cookie = null;
                    int length = 0;
                    // Headers end at the empty line; only X-Test, Cookie and Content-Length are
                    // noted, staying null or 0 when absent.
                    while (!(header = in.readLine()).isEmpty()) {
                        String[] field = header.split(": ", 2);
                        test = field[0].equalsIgnoreCase("X-Test") ? field[1] : test;
                        cookie = field[0].equalsIgnoreCase("Cookie") ? field[1] : cookie;
                        length = field[0].equalsIgnoreCase("Content-Length") ? Integer.parseInt(field[1]) : length;
                    }
                    char[] body = new char[length];
                    // The body is read by its declared length, so for GET it is empty and the note
                    // ends in a space.
                    in.read(body, 0, length);
                    // Each note is method, X-Test, Cookie and body joined by spaces, for example
                    // "GET yes null ".
                    seen.add(request + " " + test + " " + cookie + " " + new String(body));
                    OutputStream out = socket.getOutputStream();
                    // Content-Length 12 matches "hello\r\nworld": 5 + 2 + 5 bytes.
                    out.write(("HTTP/1.1 201 Created\r\nSet-Cookie: session=abc\r\nContent-Length: 12\r\nConnection: close\r\n\r\nhello\r\nworld")
                            .getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception closed) {
                    return;
                }
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void xhrSendTalksHttpWithCookies() throws Exception {
        List<String> seen = new ArrayList<String>();
        // Backlog 5 on the loopback address; closing the socket at the end of the block also ends
        // the serving thread.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            serve(server, seen);
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/api";
            JSONObject headers = new JSONObject().put("X-Test", "yes");
            JSONObject get = json(answered(exec("NativeUtils", "xhrSend", headers, "GET", url)));
            // The answer uses XMLHttpRequest's field names, with the server's 201 passed through.
            assertEquals(4, get.getInt("readyState"));
            assertEquals(201, get.getInt("status"));
            assertEquals("hello\r\nworld", get.getString("responseText"));
            // Each response header maps to an array of its values.
            assertEquals("session=abc", get.getJSONObject("responseHeaders").getJSONArray("Set-Cookie").getString(0));
            // The received cookie is stored in the WebView's cookie manager for the URL.
            assertEquals("session=abc", CookieManager.getInstance().getCookie(url));

            answered(exec("NativeUtils", "xhrSend", headers, "POST", url, "payload"));
            // The first GET carried no cookie; the POST sent the stored session cookie and its
            // body.
            assertEquals(List.of("GET yes null ", "POST yes session=abc payload"), seen);
        }

        // Binding port 0 and closing it again yields a port with nothing listening, so the request
        // below cannot connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONObject failed = json(answered(exec("NativeUtils", "xhrSend", new JSONObject(), "GET",
                "http://127.0.0.1:" + closedPort + "/")));
        // A failed connection answers status 400 with empty text.
        assertEquals(400, failed.getInt("status"));
        assertEquals("", failed.getString("responseText"));
    }

    @Test
    public void autoplayVersionLabelAndCookies() throws Exception {
        exec("NativeUtils", "enableAutoplay");
        // enableAutoplay lets the WebView play media without a user gesture.
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        // getPackageName answers the app label, not the package id.
        assertEquals("RenleLix Mobile", exec("NativeUtils", "getPackageName").last().getStrMessage());

        CookieManager.getInstance().setCookie("http://127.0.0.1/", "a=b");
        exec("NativeUtils", "clearCookies");
        // clearCookies removes the cookie set above.
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
    }

    @Test
    public void externalSettingsAreSavedAndLoaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Before any save, loading reports that the file cannot be read.
        assertEquals("cannot read from file", exec("NativeUtils", "loadExternalSettings").last().getStrMessage());
        assertEquals(OK, exec("NativeUtils", "saveExternalSettings", "some text").last().getStatus());
        // The file lies at the external storage root under a folder named after the package and
        // holds the text as given.
        assertEquals("some text", new String(Files.readAllBytes(Paths.get(
                Environment.getExternalStorageDirectory().getPath(), app.getPackageName(), "settings.dat"))));
        // Loading ends each line read with a newline, so the text comes back with one at its end.
        assertEquals("some text\n", exec("NativeUtils", "loadExternalSettings").last().getStrMessage());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, save and load each report their own message.
        assertEquals("not writeable", exec("NativeUtils", "saveExternalSettings", "x").last().getStrMessage());
        assertEquals("not readable", exec("NativeUtils", "loadExternalSettings").last().getStrMessage());
    }

    @Test
    public void facebookLoginGraphAndLogout() throws Exception {
        // Login fails while no user is signed in.
        assertEquals(ERROR, exec("NativeUtils", "fbLogin", "public_profile").last().getStatus());

        // Sets the user the next login returns.
        LoginManager.getInstance().signIn(new JSONObject("{\"id\":\"u1\",\"name\":\"Ann\"}"));
        JSONObject login = json(exec("NativeUtils", "fbLogin", "public_profile"));
        assertEquals("u1", login.getString("userID"));
        // Any non-empty access token is accepted.
        assertFalse(login.getString("accessToken").isEmpty());
        JSONObject me = json(exec("NativeUtils", "fbGraphAPI", "me"));
        assertEquals("Ann", me.getString("name"));

        exec("NativeUtils", "logoutAll");
        // logoutAll signs out of Facebook too, so the graph call fails.
        assertEquals(ERROR, exec("NativeUtils", "fbGraphAPI", "me").last().getStatus());
    }

    @Test
    public void gigyaLoginProfileUpdateAndLogout() throws Exception {
        JSONObject profileUpdate = new JSONObject("{\"profile\":{\"lastName\":\"B\"}}");
        assertEquals(ERROR, exec("NativeUtils", "gigyaLogin", new JSONObject()).last().getStatus());
        // Both calls fail before sign-in.
        assertEquals(ERROR, exec("NativeUtils", "gigyaProfileUpdate", profileUpdate).last().getStatus());

        GSAPI.getInstance().signIn(new JSONObject("{\"UID\":\"g1\",\"profile\":{\"firstName\":\"A\"}}"));
        JSONObject account = json(exec("NativeUtils", "gigyaLogin", new JSONObject()));
        assertEquals("g1", account.getString("UID"));
        JSONObject profile = json(exec("NativeUtils", "gigyaProfileUpdate", profileUpdate));
        // The update adds lastName to the stored profile and keeps firstName.
        assertEquals("A B", profile.getString("firstName") + " " + profile.getString("lastName"));

        assertEquals(OK, exec("NativeUtils", "gigyaLogout").last().getStatus());
        // After gigyaLogout the profile can no longer be updated.
        assertEquals(ERROR, exec("NativeUtils", "gigyaProfileUpdate", profileUpdate).last().getStatus());
    }

    @Test
    public void activityResultReachesTheSignInManagersAndLogoutAllSignsOut() throws Exception {
        GSAPI.getInstance().signIn(new JSONObject("{\"UID\":\"g1\"}"));
        exec("NativeUtils", "gigyaLogin", new JSONObject());
        exec("NativeUtils", "fbLogin", "email");
        // Calls the activity's onActivityResult by reflection with request code 9001 and an email
        // extra; the test expects that email as the last Google account.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 9001),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().putExtra("email", "a@b.c")));
        assertEquals("a@b.c", GoogleSignIn.getLastSignedInAccount(app));

        exec("NativeUtils", "logoutAll");
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        // logoutAll also clears the Google account and the Gigya session.
        assertEquals(ERROR, exec("NativeUtils", "gigyaProfileUpdate", new JSONObject()).last().getStatus());
    }

    @Test
    public void orientationEventsFollowTheDevice() throws Exception {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Callback orientation = exec("NativeUtils", "enableOrientationListener");
        // Gravity along +y, +y again, +x, -y and -x.
        float[][] turns = { { 0, 9.8f, 0 }, { 0, 9.8f, 0 }, { 9.8f, 0, 0 }, { 0, -9.8f, 0 }, { -9.8f, 0, 0 } };
        for (float[] values : turns) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        // After the empty first answer, only changes are sent: the repeated reading adds nothing
        // and each later turn gives one orientation name; quotes are stripped because names arrive
        // as JSON strings.
        assertEquals(List.of("", "portrait-primary", "landscape-primary", "portrait-secondary", "landscape-secondary"),
                orientation.messages().stream().map(m -> m.replace("\"", "")).collect(java.util.stream.Collectors.toList()));
        // The callback is kept so each later orientation reaches it.
        assertTrue(orientation.last().getKeepCallback());

        controller.pause();
        // Pausing the activity unregisters the sensor listener, and resume registers it again, as
        // the next event shows.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        controller.resume();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, turns[0]).build());
        assertEquals("portrait-primary", orientation.last().getStrMessage());

        assertEquals("", exec("NativeUtils", "disableOrientationListener").last().getStrMessage());
        // disableOrientationListener answers empty and unregisters the listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void batteryOptimisationAndClipboard() throws Exception {
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // Answers 1 while the app is not exempt from battery optimisation and 0 once it is.
        assertEquals("1", exec("NativeUtils", "getBatteryOptimization").last().getMessage());
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals("0", exec("NativeUtils", "getBatteryOptimization").last().getMessage());
        assertEquals("", exec("NativeUtils", "showBatteryOptimizationDialog").last().getStrMessage());
        // The dialog action opens the system battery optimisation settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        exec("NativeUtils", "copyToClipboard", "hi");
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        exec("NativeUtils", "copyToClipboard");
        // Without text, the clip holds "<empty>".
        assertEquals("<empty>", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void storagePermissionIsAskedAtStartWhenNotGranted() {
        // Without a grant before start, the activity asks for storage permission when it starts.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
