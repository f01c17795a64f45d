/*
 * Drives the Media plugin's recorder through the Cordova bridge: each test starts from a recorder
 * made by initForRecording for id r1, then records, plays, pauses and stops it while Robolectric's
 * clock is advanced, and compares the events that come back. events() flattens each JSON event
 * into a line such as "audioProgress 33,1000,3000", so a whole sequence is matched as one list,
 * and newEvents() cuts off what earlier steps produced. Playback tests register the recorded
 * file's duration with ShadowMediaPlayer before play; without it, play reports an audioError as
 * playingWithNothingRecordedReportsAnError shows.
 */
package com.renlelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaRecorderTest extends AppTestBase {

    /**
     * Callback whose messages events() reads; it starts as the one from initForRecording, and a
     * test that inits another player points it at that player's callback, where r1's events then
     * also arrive.
     */
    Callback main;
    String recording;

    @Before
    public void initRecorder() throws Exception {
        main = exec("Media", "initForRecording", "r1");
        recording = new File(app.getFilesDir(), "RecordedFile.mp3").getAbsolutePath();
    }

    /** Events for an id as "functionId args", in order. */
    List<String> events(String id) throws Exception {
        List<String> events = new ArrayList<String>();
        for (String message : main.messages()) {
            // nextValue removes one level of JSON quoting when the message is a quoted string and
            // otherwise yields the object itself, so toString gives the event text either way.
            JSONObject event = new JSONObject(new JSONTokener(message).nextValue().toString());
            JSONArray args = event.optJSONArray("args");
            // Events without args, such as the success reply to init, are left out.
            if (id.equals(event.getString("id")) && args != null) {
                events.add(event.getString("functionId") + " " + args.join(","));
            }
        }
        return events;
    }

    List<String> newEvents(String id, int from) throws Exception {
        List<String> events = events(id);
        // from must not exceed the current count or subList throws; the result is a view of the
        // freshly built list.
        return events.subList(from, events.size());
    }

    void recordSeconds(int seconds) throws Exception {
        exec("Media", "record", "r1");
        // Progress is reported once per second of clock advanced, so 2 seconds give positions 1000
        // and 2000.
        idleFor(seconds * 1000L);
        exec("Media", "stop", "r1");
    }

    @Test
    public void microphonePermission() throws Exception {
        assertEquals("false", exec("Media", "hasMicrophonePermission").last().getMessage());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("true", exec("Media", "hasMicrophonePermission").last().getMessage());
    }

    @Test
    public void recordReportsProgressAndLength() throws Exception {
        // The init reply has no args, so it is checked directly instead of through events().
        assertEquals("{\"id\":\"r1\",\"functionId\":\"success\"}", main.results.get(0).getStrMessage());
        // a second record while recording goes on with the same recording
        exec("Media", "record", "r1");
        idleFor(1000);
        // recordSeconds issues a third record before one more second, so progress reaches 2000
        // within the same recording and 1006 is sent only once.
        recordSeconds(1);
        // While recording, progress is 100 percent with position equal to length; after stop it
        // falls back to position 0 and keeps the 2000 length.
        assertEquals(List.of("audioStateChange 1006", "audioProgress 100,1000,1000", "audioProgress 100,2000,2000",
                "audioStateChange 1005", "audioProgress 0,0,2000"), events("r1"));
        assertEquals("file://" + recording, exec("Media", "getURL", "r1").last().getStrMessage());
        // An id with no player answers an empty string.
        assertEquals("", exec("Media", "getURL", "nothing").last().getStrMessage());
    }

    @Test
    public void playPauseResumeAndStopTheRecording() throws Exception {
        recordSeconds(3);
        // The player is told the file lasts 3000 ms, matching the three seconds recorded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Only events after this index belong to the playback below.
        int start = events("r1").size();
        exec("Media", "play", "r1");
        idleFor(1000);
        exec("Media", "pause", "r1");
        // Five paused seconds add nothing: the next progress is 2000 of 3000, i.e. 2000*100/3000 =
        // 66.6 kept as 66, just as 1000 of 3000 gave 33.
        idleFor(5000);
        exec("Media", "play", "r1");
        idleFor(1000);
        exec("Media", "stop", "r1");
        // stop repeats the last progress before sending its state change.
        assertEquals(List.of("audioStateChange 1003", "audioProgress 33,1000,3000", "audioStateChange 1004",
                "audioStateChange 1003", "audioProgress 66,2000,3000",
                "audioProgress 66,2000,3000", "audioStateChange 1005"), newEvents("r1", start));

        // playback reaching the end reports the stop
        start = events("r1").size();
        exec("Media", "play", "r1");
        // 3500 ms runs past the 3000 ms end, so the last event is the stopped state.
        idleFor(3500);
        List<String> played = newEvents("r1", start);
        assertEquals("audioStateChange 1005", played.get(played.size() - 1));

        // recording after a paused playback
        exec("Media", "play", "r1");
        exec("Media", "pause", "r1");
        start = events("r1").size();
        // Recording after the paused playback sends the recording state and, after stop, a
        // progress with the new 1000 length.
        recordSeconds(1);
        assertEquals(List.of("audioStateChange 1006", "audioProgress 100,1000,1000", "audioStateChange 1005",
                "audioProgress 0,0,1000"), newEvents("r1", start));
    }

    @Test
    public void recordingShorterThanASecondNeverDividesByZero() throws Exception {
        // With no time recorded the length is 0; the third event, after the recording state and
        // its stop, is an all-zero progress instead of a percent computed from 0.
        recordSeconds(0);
        assertEquals("audioProgress 0,0,0", events("r1").get(2));
        // The 400 ms file ends within the 1500 ms idled; the test expects the closing progress to
        // show length 1000, followed by the stopped state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(400, 0));
        exec("Media", "play", "r1");
        idleFor(1500);
        List<String> events = events("r1");
        assertEquals(List.of("audioProgress 0,0,1000", "audioStateChange 1005"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void playingTheRecordingInterruptsTheStream() throws Exception {
        String stream = "http://127.0.0.1/stream.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        recordSeconds(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // main now collects from the stream's callback; r1's events are read from it as well
        // below.
        main = exec("Media", "initWithURL", "s1", stream);
        exec("Media", "play", "s1");
        exec("Media", "play", "r1");
        // The stream sends 1002 and 1003 for its play and 1004 when playing the recording
        // interrupts it.
        assertEquals(List.of("audioStateChange 1002", "audioStateChange 1003", "audioStateChange 1004"), events("s1"));
        idleFor(2500);
        assertEquals("audioStateChange 1005", events("r1").get(events("r1").size() - 1));
        // After the 2000 ms recording ends, the stream's last state is the playing state 1003
        // again.
        assertEquals("audioStateChange 1003", events("s1").get(events("s1").size() - 1));
    }

    @Test
    public void playingWithNothingRecordedReportsAnError() throws Exception {
        exec("Media", "play", "r1");
        // With no media info for the file, play sends an audioError, an empty progress and the
        // stopped state.
        assertEquals(List.of("audioError 1005", "audioProgress 0,0,1000", "audioStateChange 1005"), events("r1"));
    }

    @Test
    public void recordAndPlayExcludeEachOtherAndDestroyUnbinds() throws Exception {
        exec("Media", "record", "r1");
        exec("Media", "play", "r1");
        exec("Media", "stop", "r1");
        // Play is refused while recording, so only the recording state, its stop and a zero
        // progress appear.
        assertEquals(List.of("audioStateChange 1006", "audioStateChange 1005", "audioProgress 0,0,0"), events("r1"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(5000, 0));
        exec("Media", "play", "r1");
        // Record is refused while playing; stop sends the progress 0,0,5000 before the stopped
        // state.
        exec("Media", "record", "r1");
        exec("Media", "stop", "r1");
        // Index 3 skips the three events checked above.
        assertEquals(List.of("audioStateChange 1003", "audioProgress 0,0,5000", "audioStateChange 1005"), newEvents("r1", 3));

        exec("Media", "record", "r1");
        // Result count before destroy; nothing may be added after it.
        int sent = main.results.size();
        exec("Media", "destroy", "r1");
        // destroy unbinds the plugin from the recorder service.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        // Android ends the service once its last client has gone; the destroyed recorder hears nothing
        recorderService.onDestroy();
        // Two seconds would have produced progress events had the recorder still been reporting.
        idleFor(2000);
        assertEquals(sent, main.results.size());
    }
}
