/*
 * Serves requests arriving through a Messenger, whose MessageHandler turns them into recording
 * with MediaRecorder or playback of the recorded file with MediaPlayer, and answers through
 * sendClientRequest. Recording and playback never overlap: starting a recording releases the
 * player, and a play request is ignored while recording. While either runs, progressTask sends
 * elapsed and total seconds about once a second. Each start begins that tick and each pause, stop
 * or release cancels it. Start failures are answered with an error message followed by the
 * matching stop result.
 */
package com.renlelix.mobile.plugins.media;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.File;

/**
 * Bound service that records from the microphone into RecordedFile.mp3 and plays that file back.
 * Replies and the progress ticks go to the last registered client. Times travel in seconds, and
 * the total in arg2 is never 0.
 */
public class AudioRecorderService extends Service implements MediaPlayer.OnCompletionListener {

    private Messenger serverMessenger;
    /**
     * Replies go nowhere while this is null, that is before a client registers and after
     * onDestroy.
     */
    private Messenger clientMessenger;

    private Handler serviceHandler;
    /**
     * Reposts itself every 1000 ms after sending, so only removeCallbacks ends the tick.
     */
    private Runnable progressTask;

    private MediaRecorder mediaRecorder;
    /**
     * elapsedRealtime in milliseconds when the recording started; this clock keeps counting
     * through deep sleep.
     */
    private long recordingStartTime;

    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {

        super.onCreate();

        this.serverMessenger = new Messenger(new MessageHandler());
        this.clientMessenger = null;
        // Created on the thread running onCreate, so ticks run on that thread's looper.
        this.serviceHandler = new Handler();

        this.progressTask = new Runnable() {

            public void run() {

                AudioRecorderService.this.sendProgress(MediaConstants.MESSAGE_UPDATE_TIME_RESULT);
                AudioRecorderService.this.serviceHandler.postDelayed(this, 1000);

            }

        };

    }

    @Override
    public IBinder onBind(Intent intent) {

        return this.serverMessenger.getBinder();

    }

    @Override
    public void onDestroy() {

        // Cleared first, so the stops below tear down without sending any reply to a client.
        this.clientMessenger = null;
        this.stopRecording();
        this.stopPlaying();
        super.onDestroy();

    }

    private File getRecordFile() {

        return new File(this.getFilesDir(), "RecordedFile.mp3");

    }

    private void startRecording() {

        // A second start while recording is ignored and gets no reply.
        if(this.mediaRecorder != null) {

            return;

        }

        // a paused playback ends without a report, which would end the recording on the client
        this.releasePlayer();

        try {

            this.mediaRecorder = new MediaRecorder();
            this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.mediaRecorder.setOutputFile(this.getRecordFile().getAbsolutePath());
            this.mediaRecorder.prepare();
            this.mediaRecorder.start();

        } catch(Throwable t) {

            // The failed recorder is released and the client gets an error, then a stop result of
            // 0 out of 1, so its recording state ends.
            this.releaseRecorder();
            this.sendClientRequest(MediaConstants.MESSAGE_AUDIO_ERROR_RESULT, MediaConstants.MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED, 0);
            this.sendClientRequest(MediaConstants.MESSAGE_STOP_RECORDING_RESULT, 0, 1);
            return;

        }

        // Timed from after start succeeds, so recorder setup is not counted as recorded time.
        this.recordingStartTime = SystemClock.elapsedRealtime();
        this.sendClientRequest(MediaConstants.MESSAGE_START_RECORDING_RESULT, 0, 0);
        this.startProgress();

    }

    private void stopRecording() {

        if(this.mediaRecorder != null) {

            // Read before stop and release; 2.7 s elapsed gives 2, sent as 2 of 2, while 0.4 s
            // gives 0, sent as 0 of 1.
            int seconds = this.getRecordedSeconds();

            try {

                this.mediaRecorder.stop();

            } catch(Throwable t) { }

            // Released even when stop threw, so the next start request finds no recorder and can
            // begin again.
            this.releaseRecorder();
            this.sendClientRequest(MediaConstants.MESSAGE_STOP_RECORDING_RESULT, seconds, Math.max(seconds, 1));

        }

    }

    private void releaseRecorder() {

        // Ticks stop before the recorder goes, so no tick reports a recording that has ended.
        this.stopProgress();

        if(this.mediaRecorder != null) {

            try {

                this.mediaRecorder.release();

            } catch(Throwable t) { }

            this.mediaRecorder = null;

        }

    }

    /**
     * Starts playing the recorded file, or resumes it where it was paused.
     */
    private void startPlaying() {

        // Ignored while recording, with no reply.
        if(this.mediaRecorder != null) {

            return;

        }

        try {

            // A null player means a new playback from the start of the file; an existing one was
            // paused, and start resumes it.
            if(this.mediaPlayer == null) {

                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setOnCompletionListener(this);
                this.mediaPlayer.setDataSource(this.getRecordFile().getAbsolutePath());
                // Prepared synchronously; a file that cannot be opened throws here or in
                // setDataSource and takes the failure path below.
                this.mediaPlayer.prepare();

            }

            this.mediaPlayer.start();

        } catch(Throwable t) {

            // Same reply pair as a recording failure: an error, then a stop result of 0 out of 1.
            this.releasePlayer();
            this.sendClientRequest(MediaConstants.MESSAGE_AUDIO_ERROR_RESULT, MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED, 0);
            this.sendClientRequest(MediaConstants.MESSAGE_STOP_PLAYING_RESULT, 0, 1);
            return;

        }

        this.sendClientRequest(MediaConstants.MESSAGE_START_PLAYING_RESULT, 0, 0);
        this.startProgress();

    }

    private void pausePlaying() {

        // The player is kept, so the next start request resumes from this position.
        if(this.mediaPlayer != null) {

            try {

                this.mediaPlayer.pause();

            } catch(Throwable t) { }

            this.stopProgress();
            this.sendClientRequest(MediaConstants.MESSAGE_PAUSE_PLAYING_RESULT, 0, 0);

        }

    }

    private void stopPlaying() {

        if(this.mediaPlayer != null) {

            // Both values need the player, so they are read before release; 65400 ms into 120000
            // ms is sent as 65 of 120.
            int position = this.getPlayedSeconds();
            int duration = this.getFileSeconds();

            this.releasePlayer();
            this.sendClientRequest(MediaConstants.MESSAGE_STOP_PLAYING_RESULT, position, duration);

        }

    }

    private void releasePlayer() {

        this.stopProgress();

        if(this.mediaPlayer != null) {

            try {

                this.mediaPlayer.release();

            } catch(Throwable t) { }

            this.mediaPlayer = null;

        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Playback reaching the end is reported with a stop result, the same as a stop request.
        this.stopPlaying();

    }

    private int getRecordedSeconds() {

        // Integer division truncates, so 1999 ms counts as 1 second.
        return (int) ((SystemClock.elapsedRealtime() - this.recordingStartTime) / 1000);

    }

    private int getPlayedSeconds() {

        try {

            return this.mediaPlayer.getCurrentPosition() / 1000;

        } catch(Throwable t) {

            return 0;

        }

    }

    private int getFileSeconds() {

        try {

            // A duration under one second or a negative one becomes 1, and so does any failure.
            return Math.max(this.mediaPlayer.getDuration() / 1000, 1);

        } catch(Throwable t) {

            return 1;

        }

    }

    private void sendProgress(int message) {

        // The recorder is checked first; at most one of the two exists, and with neither no tick
        // is sent.
        if(this.mediaRecorder != null) {

            int seconds = this.getRecordedSeconds();
            this.sendClientRequest(message, seconds, Math.max(seconds, 1));

        } else if(this.mediaPlayer != null) {

            this.sendClientRequest(message, this.getPlayedSeconds(), this.getFileSeconds());

        }

    }

    private void startProgress() {

        // Removed first so a restart never leaves two tick chains running; the first tick comes a
        // second after the start.
        this.serviceHandler.removeCallbacks(this.progressTask);
        this.serviceHandler.postDelayed(this.progressTask, 1000);

    }

    private void stopProgress() {

        this.serviceHandler.removeCallbacks(this.progressTask);

    }

    private void sendClientRequest(int message, int arg1, int arg2) {

        // Without a registered client the reply is dropped, and a failed send is ignored.
        if(this.clientMessenger != null) {

            try {

                this.clientMessenger.send(Message.obtain(null, message, arg1, arg2));

            } catch(Throwable t) { }

        }

    }

    private final class MessageHandler extends Handler {

        public void handleMessage(Message message) {

            switch(message.what) {

                case MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST:
                {

                    // Replaces any earlier client, so only the latest gets replies and ticks.
                    AudioRecorderService.this.clientMessenger = message.replyTo;
                    break;

                }
                case MediaConstants.MESSAGE_START_RECORDING_REQUEST:
                {

                    AudioRecorderService.this.startRecording();
                    break;

                }
                case MediaConstants.MESSAGE_STOP_RECORDING_REQUEST:
                {

                    AudioRecorderService.this.stopRecording();
                    break;

                }
                case MediaConstants.MESSAGE_START_PLAYING_REQUEST:
                {

                    AudioRecorderService.this.startPlaying();
                    break;

                }
                case MediaConstants.MESSAGE_PAUSE_PLAYING_REQUEST:
                {

                    AudioRecorderService.this.pausePlaying();
                    break;

                }
                case MediaConstants.MESSAGE_STOP_PLAYING_REQUEST:
                {

                    AudioRecorderService.this.stopPlaying();
                    break;

                }
                default:
                {

                    // Unknown codes go to Handler's default handling, which does nothing.
                    super.handleMessage(message);
                    break;

                }

            }

        }

    }

}
