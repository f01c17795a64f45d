/*
 * Wraps one MediaPlayer at a time for a single stream URL and tracks four flags: prepared,
 * playing, waiting to start once prepared, and paused by focus loss. play builds a player and
 * prepares it asynchronously when none exists, and onPrepared starts it if a start is still
 * wanted; pause and errors drop that wish. Each state change goes to the owning service through
 * onAudioStateChange, most with a service request for the notification as well. release is where
 * the player is dropped and the flags reset, and stop, forceStop, fail and onCompletion all reach
 * it.
 */
package com.renlelix.mobile.plugins.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays the stream URL inside AudioPlayerService with a MediaPlayer. States and errors go back to
 * the client through the service, and the service is asked to update the notification and the
 * lock screen for each change.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private AudioPlayerService service;

    private MediaPlayer mediaPlayer;
    private String streamUrl;
    /**
     * URL the current player was built from; play compares it with streamUrl to notice a new
     * stream, and release clears it.
     */
    private String playerUrl;

    private boolean prepared;
    private boolean playing;
    /**
     * Set while a start is wanted but the player is still preparing; isPlaying counts this as
     * playing.
     */
    private boolean startWhenPrepared;
    /**
     * Set only by onFocusLost and cleared by every other public transition, so onFocusGained
     * resumes only a pause that focus loss caused.
     */
    private boolean pausedByFocusLoss;

    public AudioPlayer(AudioPlayerService service) {

        this.service = service;
        this.mediaPlayer = null;
        this.streamUrl = null;
        this.playerUrl = null;

    }

    public void setStreamUrl(String url) {

        this.streamUrl = url;

    }

    /**
     * Starts the stream, or resumes it when it is paused. A new URL stops the old stream first.
     */
    public void play() {

        this.pausedByFocusLoss = false;

        // A player built for another URL is torn down first; stop reports the old stream as
        // stopped and leaves mediaPlayer null, so the next branch prepares the new URL.
        if(this.mediaPlayer != null && this.streamUrl != null && !this.streamUrl.equals(this.playerUrl)) {

            this.stop();

        }

        if(this.mediaPlayer == null) {

            this.startWhenPrepared = true;
            this.prepareStream();

        } else if(!this.prepared) {

            // Still preparing, so onPrepared will start it; a repeated play does not build a
            // second player.
            this.startWhenPrepared = true;

        } else if(!this.playing) {

            // Prepared but paused, so the same player resumes from where it paused.
            this.start();

        }

    }

    public void pause() {

        this.pausedByFocusLoss = false;

        // Also true while only waiting to start, so a pause during buffering cancels the pending
        // start and still reports PAUSED.
        if(this.isPlaying()) {

            // a player still preparing is not started yet, so it is not paused
            if(this.playing) {

                try {

                    this.mediaPlayer.pause();

                } catch(Throwable t) { }

            }

            this.playing = false;
            this.startWhenPrepared = false;
            this.service.onAudioStateChange(MediaConstants.MEDIA_STATE_PAUSED);
            this.service.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE);

        }

    }

    public void stop() {

        this.pausedByFocusLoss = false;

        // Only a live player is stopped, so repeated stops report STOPPED once.
        if(this.mediaPlayer != null) {

            this.release();
            this.service.onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
            this.service.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE);
            this.service.onAudioStoppedForPlayer();

        }

    }

    /**
     * Stop ordered from outside the app; the service tears down its own state itself.
     */
    public void forceStop() {

        this.pausedByFocusLoss = false;

        if(this.mediaPlayer != null) {

            // Unlike stop, no UPDATE_STOP_STATE request goes back to the service here.
            this.release();
            this.service.onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
            this.service.onAudioStoppedForPlayer();

        }

    }

    public void destroy() {

        this.stop();
        // Cleared after stop, so a later play does not reopen the old URL.
        this.streamUrl = null;

    }

    public boolean isPlaying() {

        return this.playing || this.startWhenPrepared;

    }

    public void onFocusGained() {

        // Resumes only a pause that focus loss caused, and while the activity is paused only if
        // resuming in the background is enabled.
        if(this.pausedByFocusLoss && (!this.service.isPausedActivity() || this.service.isEnableResumeInBackground())) {

            this.play();

        }

        // Cleared either way, so a refused resume is not tried again on a later focus gain.
        this.pausedByFocusLoss = false;

    }

    public void onFocusLost() {

        if(this.isPlaying()) {

            this.pause();
            // Set after pause, because pause itself clears this flag.
            this.pausedByFocusLoss = true;

        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        this.prepared = true;

        // A pause during preparation cleared this flag, so the prepared player then waits for the
        // next play.
        if(this.startWhenPrepared) {

            this.start();

        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        this.stop();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        int errorCode;

        // Classifies by the extra code: MEDIA_ERROR_IO becomes a network connection failure,
        // UNSUPPORTED and MALFORMED a stream not supported, and any other value a decoder creation
        // failure.
        switch(extra) {

            case MediaPlayer.MEDIA_ERROR_IO:
                errorCode = MediaConstants.MEDIA_ERROR_NETWORK_CONNECTION_FAILED;
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorCode = MediaConstants.MEDIA_ERROR_TIMED_OUT;
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorCode = MediaConstants.MEDIA_ERROR_FILE_STREAM_NOT_SUPPORTED;
                break;
            default:
                errorCode = MediaConstants.MEDIA_ERROR_FILE_DECODER_CREATION_FAILED;
                break;

        }

        this.fail(errorCode);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // and stop runs only through fail.
        return true;

    }

    private void prepareStream() {

        // If a step below throws after the player is assigned, fail's stop releases the half-built
        // player; if the constructor throws, mediaPlayer stays null and only the error is
        // reported.
        try {

            this.mediaPlayer = new MediaPlayer();
            // Remembers which URL this player serves, which lets play detect a changed URL.
            this.playerUrl = this.streamUrl;
            this.prepared = false;

            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setDataSource(this.streamUrl);

            // BUFFERING is reported before prepareAsync, whose result arrives later through
            // onPrepared or onError.
            this.service.onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
            this.mediaPlayer.prepareAsync();

        } catch(Throwable t) {

            // the stream could not be opened
            this.fail(MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED);

        }

    }

    private void start() {

        try {

            this.mediaPlayer.start();

        } catch(Throwable t) {

            this.fail(MediaConstants.MEDIA_ERROR_FILE_DECODER_CREATION_FAILED);
            return;

        }

        // The flags change only after start succeeds; on failure the release inside fail resets
        // them instead.
        this.startWhenPrepared = false;
        this.playing = true;
        this.service.onAudioStateChange(MediaConstants.MEDIA_STATE_PLAYING);
        this.service.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE);
        // Now playing info is refreshed on every successful start, resumes after pause included.
        this.service.requestUpdateNowPlaying();

    }

    private void fail(int errorCode) {

        // The error goes out before stop, so the client sees the error and then, if a player
        // existed, the STOPPED state.
        this.service.onAudioError(errorCode);
        this.stop();

    }

    private void release() {

        if(this.mediaPlayer != null) {

            try {

                this.mediaPlayer.release();

            } catch(Throwable t) { }

        }

        // The flags reset even when there was no player, so isPlaying is false after any release.
        this.mediaPlayer = null;
        this.playerUrl = null;
        this.prepared = false;
        this.playing = false;
        this.startWhenPrepared = false;

    }

}
