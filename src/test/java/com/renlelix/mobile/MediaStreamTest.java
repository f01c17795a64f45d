/*
 * Drives the Media plugin's stream player for id s1 and checks what it reaches outside the page:
 * state events on the init callback, the ongoing notification with id 410, the lock screen's
 * remote control client, audio focus, media-button and notification broadcasts, key events in the
 * activity and status messages posted between plugins. Each test starts from a player made by
 * initWithURL on a loopback URL whose 50000 ms length is registered with ShadowMediaPlayer, so
 * only the artwork test opens a real connection, to its own local HttpServer. Some helpers read
 * private fields of the player service and of RemoteControlClient by reflection, so they depend on
 * those field names.
 */
package com.renlelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import com.example.android.musicplayer.RemoteControlClientCompat;
import com.renlelix.mobile.plugins.media.AudioIntentReceiver;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaStreamTest extends AppTestBase {

    static final String STREAM = "http://127.0.0.1/stream.mp3";
    static final String PLAY_PAUSE = "com.renlelix.mobile.plugins.media.action.PLAY_PAUSE";
    /**
     * Actions handled by AudioIntentReceiver; broadcast() sends them addressed to that class, as
     * the notification's buttons would.
     */
    static final String STOP = "com.renlelix.mobile.plugins.media.action.STOP";

    Callback main;

    @Before
    public void initStream() throws Exception {
        // A preparation delay of 0 lets play reach the playing state without advancing the clock;
        // playPauseStopStream later re-registers the URL with a 1000 ms delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(50000, 0));
        main = exec("Media", "initWithURL", "s1", STREAM);
    }

    /** The events of one kind sent to a callback for an id: their first argument, in order. */
    static List<Integer> events(Callback callback, String id, String functionId) throws Exception {
        List<Integer> args = new ArrayList<Integer>();
        for (String message : callback.messages()) {
            Object value = new JSONTokener(message).nextValue();
            // nextValue removes one level of JSON quoting when the message is a quoted string, so
            // toString yields the event text either way.
            JSONObject event = new JSONObject(value.toString());
            if (id.equals(event.getString("id")) && functionId.equals(event.getString("functionId"))) {
                // Only the first argument is kept; a matching event without args makes
                // getJSONArray throw.
                args.add(event.getJSONArray("args").getInt(0));
            }
        }
        return args;
    }

    List<Integer> states() throws Exception {
        return events(main, "s1", "audioStateChange");
    }

    Integer lastState() throws Exception {
        List<Integer> states = states();
        // null when no state has been sent; callers unbox it with an int cast, which then throws
        // NullPointerException.
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // null once the notification is cancelled, which the tests use to check stop, failure and
        // destroy.
        return shadowOf(manager).getNotification(410);
    }

    RemoteControlClient remoteControlClient() {
        // Reads the service's private field by name, so renaming it breaks these helpers at run
        // time.
        RemoteControlClientCompat compat = ReflectionHelpers.getField(playerService, "remoteControlClientCompat");
        return compat.getActualRemoteControlClientObject();
    }

    /** The lock screen shows the remote control client's session while it is registered. */
    MediaSession lockScreenSession() {
        // null while the client is not registered, as after stop or destroy.
        return remoteControlClient().getMediaSession();
    }

    MediaMetadata lockScreenMetadata() {
        // Read by reflection from RemoteControlClient; it holds the metadata the player set last.
        return ReflectionHelpers.getField(remoteControlClient(), "mMediaMetadata");
    }

    AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener of the most recent focus request, so it must be read after play has
        // requested focus.
        return shadowOf(audioManager).getLastAudioFocusRequest().listener;
    }

    void broadcast(Intent intent) {
        // The explicit class makes the receiver get the intent; idle() lets the main looper
        // deliver it before the test checks state.
        app.sendBroadcast(intent.setClass(app, AudioIntentReceiver.class));
        idle();
    }

    void mediaButton(int keyCode) {
        // Only a key press (ACTION_DOWN) is sent here; the release case is tested separately at
        // the end of notificationButtonsAndMediaButtonsControlPlayback.
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    @Test
    public void playPauseStopStream() throws Exception {
        assertEquals("{\"id\":\"s1\",\"functionId\":\"success\"}", main.results.get(0).getStrMessage());
        // keepCallback lets the later events reach this same callback.
        assertTrue(main.results.get(0).getKeepCallback());

        exec("Media", "play", "s1");
        // With no preparation delay, play sends 1002 and then 1003 at once.
        assertEquals(List.of(1002, 1003), states());
        Notification playing = notification();
        assertEquals("RenleLix Mobile", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Ongoing while playing, so the notification cannot be dismissed by the user.
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The same notification keeps the player service in the foreground.
        assertEquals(410, shadowOf(playerService).getLastForegroundNotificationId());

        exec("Media", "pause", "s1");
        assertEquals(List.of(1002, 1003, 1004), states());
        // Pausing clears the ongoing flag but keeps the notification.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

        exec("Media", "stop", "s1");
        assertEquals(List.of(1002, 1003, 1004, 1005), states());
        assertNull(notification());
        // Stop gives up audio focus with the same listener that requested it.
        assertEquals(focusListener(), shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());

        // paused while still buffering, it stays paused once prepared
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(50000, 1000));
        exec("Media", "play", "s1");
        exec("Media", "pause", "s1");
        idleFor(1000);
        // With a 1000 ms preparation delay, pause arrives before preparation ends, so the second
        // play ends as 1002 then 1004, never 1003.
        assertEquals(List.of(1002, 1003, 1004, 1005, 1002, 1004), states());
    }

    @Test
    public void nowPlayingShowsTrackInfoAndDownloadedArtwork() throws Exception {
        // Path relative to the test run's working directory; the app's own artwork serves as
        // download content.
        byte[] artwork = Files.readAllBytes(Paths.get("src/main/res/drawable/mx_audio_artwork.png"));
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 picks a free port; the handler counts each request for the artwork.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, artwork.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(artwork);
            }
        });
        server.start();
        try {
            String artworkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/art.png";
            exec("Media", "play", "s1");
            // Arguments after the id are an empty string, the title, the artist and the artwork
            // URL.
            exec("Media", "updateNowPlaying", "s1", "", "Title", "Artist", artworkUrl);

            Notification notification = notification();
            assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The ticker joins title and artist with " - ".
            assertEquals("Title - Artist", notification.tickerText.toString());
            MediaMetadata metadata = lockScreenMetadata();
            assertEquals("Title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
            assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));

            // The artwork arrives asynchronously, so this polls up to 100 times with 20 ms sleeps,
            // about 2 seconds, idling the looper each round so the downloaded bitmap can be
            // applied.
            for (int i = 0; i < 100 && lockScreenMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART) == null; i++) {
                Thread.sleep(20);
                idle();
            }
            assertTrue(downloads.get() >= 1);
            assertNotNull(lockScreenMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));

            exec("Media", "updateNowPlaying", "s1", "", "", "Other", artworkUrl);
            // An empty title falls back to the app label in the notification.
            assertEquals("RenleLix Mobile", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void lockScreenControlsComeBackAfterStop() throws Exception {
        exec("Media", "play", "s1");
        assertNotNull(lockScreenSession());
        exec("Media", "stop", "s1");
        // Stop unregisters the lock screen client and the next play registers it again.
        assertNull(lockScreenSession());
        exec("Media", "play", "s1");
        assertNotNull(lockScreenSession());
    }

    @Test
    public void notificationButtonsAndMediaButtonsControlPlayback() throws Exception {
        // an order repeated within 750 ms is ignored, so no two orders in a row are the same
        exec("Media", "play", "s1");
        // PLAY_PAUSE toggles the playing stream to paused.
        broadcast(new Intent(PLAY_PAUSE));
        assertEquals(1004, (int) lastState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(1003, (int) lastState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(1004, (int) lastState());
        // HEADSETHOOK toggles like a play-pause key.
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(1003, (int) lastState());
        broadcast(new Intent(STOP));
        assertEquals(1005, (int) lastState());
        // The STOP action stops playback and removes the notification.
        assertNull(notification());

        // Media keys can start playback again after a stop.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(1003, (int) lastState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(1004, (int) lastState());
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(1005, (int) lastState());

        int count = states().size();
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
        // A key release changes nothing, so the count of states stays the same.
        assertEquals(count, states().size());
    }

    @Test
    public void mediaKeyInActivityIsConsumedOncePerPress() throws Exception {
        exec("Media", "play", "s1");
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // true means the activity consumed the key instead of passing it on.
        assertTrue(activity.dispatchKeyEvent(playPause));
        idle();
        assertEquals(1004, (int) lastState());

        // the same key again within 750 ms is ignored, another key is not
        activity.dispatchKeyEvent(playPause);
        idle();
        assertEquals(1004, (int) lastState());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle();
        // A different key within 750 ms still acts.
        assertEquals(1003, (int) lastState());
    }

    @Test
    public void externalControlsAreOffWhileARecorderExists() throws Exception {
        // the recorder is made while no stream exists
        exec("Media", "destroy", "s1");
        exec("Media", "initForRecording", "r1");
        main = exec("Media", "initWithURL", "s1", STREAM);
        // The recorder exists while the stream plays, so external controls are off.
        exec("Media", "play", "s1");

        broadcast(new Intent(PLAY_PAUSE));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        idle();
        // None of the broadcast, the media button or the activity key changes the state.
        assertEquals(List.of(1002, 1003), states());

        exec("Media", "destroy", "r1");
        broadcast(new Intent(PLAY_PAUSE));
        // Once the recorder is destroyed, PLAY_PAUSE pauses the stream again.
        assertEquals(List.of(1002, 1003, 1004), states());
    }

    @Test
    public void focusLossPausesAndGainResumesUnlessPausedInBackground() throws Exception {
        // the setting is made while no stream exists
        exec("Media", "destroy", "s1");
        // With the setting at 0, a stream paused by focus loss while the activity is in the
        // background is not resumed on gain.
        exec("Media", "setEnableResumeInBackground", "0");
        main = exec("Media", "initWithURL", "s1", STREAM);
        exec("Media", "play", "s1");
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        // A transient loss pauses and the following gain resumes while the activity is in the
        // foreground.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(1004, (int) lastState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(1003, (int) lastState());

        // The activity now goes to the background, so the full loss and later gain leave the
        // stream paused.
        controller.pause();
        idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(1004, (int) lastState());

        // With the setting at 1 and the activity still in the background, the same loss and gain
        // resume playback.
        exec("Media", "setEnableResumeInBackground", "1");
        exec("Media", "play", "s1");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertEquals(1004, (int) lastState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(1003, (int) lastState());
    }

    @Test
    public void streamThatCannotBeOpenedReportsAudioError() throws Exception {
        // No media info is registered for this URL, so the player cannot open it.
        main = exec("Media", "initWithURL", "bad", "http://127.0.0.1/missing.mp3");
        exec("Media", "play", "bad");
        // One audioError 1005 and the stopped state are sent, without a playing state.
        assertEquals(List.of(1005), events(main, "bad", "audioError"));
        assertEquals(List.of(1005), events(main, "bad", "audioStateChange"));
        assertNull(notification());

        // a stream that breaks while playing ends stopped
        String broken = "http://127.0.0.1/broken.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(50000, 0);
        // Robolectric raises this I/O error 1000 ms into playback.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        main = exec("Media", "initWithURL", "broken", broken);
        exec("Media", "play", "broken");
        idleFor(1000);
        assertEquals(List.of(1000), events(main, "broken", "audioError"));
        // The error comes after the stream had played, and it is reported as audioError 1000
        // followed by the stopped state.
        assertEquals(List.of(1002, 1003, 1005), events(main, "broken", "audioStateChange"));
        assertNull(notification());
        // The listener is added after the failure, so it only sees the status sent in answer to
        // broadcastCurrentStatus.
        List<Object> posted = statusPosts();
        exec("Media", "broadcastCurrentStatus");
        // The post arrives asynchronously, hence waitFor instead of an immediate check.
        waitFor(() -> posted.contains("STOPPED"));
    }

    /** What Media posts to the other plugins as its status, from now on. */
    List<Object> statusPosts() {
        // Synchronized because posts may arrive on another thread while the test polls.
        List<Object> posted = Collections.synchronizedList(new ArrayList<Object>());
        // A stub plugin added to the manager receives every message posted through it.
        appView.getPluginManager().addService(new PluginEntry("StatusListener", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                // Only Media's status id is recorded; returning null lets the manager hand the
                // message on to the other plugins.
                if ("RenlelixMediaStatusCode".equals(id)) {
                    posted.add(data);
                }
                return null;
            }
        }));
        return posted;
    }

    @Test
    public void statusIsPostedToThePlugins() throws Exception {
        List<Object> posted = statusPosts();
        exec("Media", "broadcastCurrentStatus");
        // A player that was never started reports STOPPED.
        waitFor(() -> posted.size() == 1);
        assertEquals("STOPPED", posted.get(0));

        exec("Media", "play", "s1");
        posted.clear();
        // A STATUS_CODE query posted under this id makes Media post its status, now PLAYING.
        appView.getPluginManager().postMessage("RenlelixMediaQuery", "STATUS_CODE");
        waitFor(() -> posted.contains("PLAYING"));
    }

    @Test
    public void lifecycleReachesServiceAndPlayers() throws Exception {
        controller.pause();
        idle();
        // The activity's pause and resume reach the player service's paused-activity flag.
        assertTrue(playerService.isPausedActivity());
        controller.resume();
        idle();
        assertFalse(playerService.isPausedActivity());
        assertEquals(org.apache.cordova.PluginResult.Status.OK.ordinal(), exec("Media", "enableRemoteControls").last().getStatus());

        exec("Media", "play", "s1");
        // Ending the activity stops the playing stream and removes its notification.
        controller.pause().stop().destroy();
        idle();
        assertEquals(1005, (int) lastState());
        assertNull(notification());
    }

    @Test
    public void pageReloadEndsItsPlayersAndTheNextPagePlays() throws Exception {
        exec("Media", "play", "s1");
        // Starting a new page load in the WebView ends the old page's players.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, LAUNCH_URL, null);
        idle();
        assertNull(notification());
        // A fresh id on the new page plays as normal.
        main = exec("Media", "initWithURL", "s2", STREAM);
        exec("Media", "play", "s2");
        assertEquals(List.of(1002, 1003), events(main, "s2", "audioStateChange"));
        assertNotNull(notification());
    }

    @Test
    public void destroyRemovesThePlayer() throws Exception {
        exec("Media", "play", "s1");
        exec("Media", "destroy", "s1");
        assertNull(notification());
        assertNull(lockScreenSession());
        exec("Media", "play", "s1");
        // destroy sent no stopped state, and play on the removed id adds nothing, so only the
        // first play's states remain.
        assertEquals(List.of(1002, 1003), states());
    }
}
