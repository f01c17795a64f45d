package com.renlelix.mobile.plugins.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

/**
 * Client side of a stream player. The stream itself plays in AudioPlayerService; this class sends
 * the requests through Media's service connection and hands the service's replies on to Media.
 */
public class MXAudioPlayer {
  
  private Media audioController;
  // 1 keeps playing while the activity is paused; 0 pauses with the activity.
  private int backgroundMode;
  private String url;
  private String trackTitle;
  private String trackArtist;
  private String trackArtwork;
  // last state reported for this player
  private int state;
  /**
   * interrupted means another player paused this one; pausedWithActivity means onPause did.
   */
  private boolean interrupted;
  private boolean pausedWithActivity;

  public MXAudioPlayer(Media audioController, Context context, int backgroundMode) {
    this.audioController = audioController;
    this.backgroundMode = backgroundMode;
    state = MediaConstants.MEDIA_STATE_STOPPED;
    interrupted = false;
    pausedWithActivity = false;
  }
  
  public void setDataSource(String url) {
    this.url = url;
  }
  
  public String getUrl() {
    return url;
  }
  
  /**
   * Media's settings and the URL are sent with every play, since requests reach the service only
   * while a current player exists.
   */
  public void play() {
    interrupted = false;
    // The settings and the URL go before the play request.
    audioController.sendPlayerServiceRequest(audioController.isEnableExternalControls() ? MediaConstants.MESSAGE_SERVICE_ENABLE_EXTERNAL_CONTROLS : MediaConstants.MESSAGE_SERVICE_DISABLE_EXTERNAL_CONTROLS);
    audioController.sendPlayerServiceRequest(audioController.isEnableResumeInBackground() ? MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND : MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND);
    audioController.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_SET_STREAM_URL);
    audioController.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PLAY_STREAM);
  }
  
  public void pause() {
    // An explicit pause or stop clears interrupted, so the other player ending does not restart
    // this one.
    interrupted = false;
    audioController.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM);
  }
  
  public void stop() {
    interrupted = false;
    audioController.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_STOP_STREAM);
  }
  
  public void destroy() {
    audioController.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM);
  }
  
  public void onPause() {
    // Only with backgroundMode 0, and only while buffering or playing, so a paused or stopped
    // player is not resumed on return.
    if(backgroundMode == 0 && isActive()) {
      pausedWithActivity = true;
      pause();
    }
  }
  
  public void onResume() {
    if(pausedWithActivity) {
      // Cleared before play, so a repeated onResume plays only once.
      pausedWithActivity = false;
      play();
    }
  }
  
  public void setTrackTitle(String title) {
    trackTitle = title;
  }
  
  public void setTrackArtist(String artist) {
    trackArtist = artist;
  }
  
  public void setTrackArtwork(String artworkUrl) {
    trackArtwork = artworkUrl;
  }
  
  public void updateNowPlaying() {
    audioController.sendPlayerServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST);
  }
  
  /**
   * Handles a reply from AudioPlayerService; answers false for codes it does not know.
   */
  public boolean handleServiceMessage(Message message) {
    switch(message.what) {
      case MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING:
        updateNowPlaying();
        return true;
      case MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER:
        audioController.onAudioStoppedForPlayer(this);
        return true;
      case MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE:
        onAudioStateChange(message.arg1, this);
        return true;
      case MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR:
        onAudioError(message.arg1, this);
        return true;
      // The service ending leads to a destroy request for this player's stream.
      case MediaConstants.MESSAGE_END_SERVICE_RESULT:
        destroy();
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Builds the message for a service request; the stream URL and the track info travel in its
   * bundle.
   */
  public Message createMessageForService(int requestCode) {
    // Only these two request codes carry a bundle; all others are the bare code.
    Message message = Message.obtain(null, requestCode);
    if(requestCode == MediaConstants.MESSAGE_SERVICE_SET_STREAM_URL) {
      Bundle bundle = new Bundle();
      bundle.putString("STREAM_URL", getUrl());
      message.setData(bundle);
    }
    else if(requestCode == MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST) {
      Bundle bundle = new Bundle();
      bundle.putString("TRACK_TITLE", trackTitle);
      bundle.putString("TRACK_ARTIST", trackArtist);
      bundle.putString("TRACK_ARTWORK", trackArtwork);
      message.setData(bundle);
    }
    return message;
  }
  
  /**
   * Another player started: pause, and remember to play again when it ends.
   */
  public void onAudioInterruptedForPlayer(MXAudioPlayer audioPlayer) {
    if(isActive()) {
      pause();
      // Set after pause(), because pause() clears it.
      interrupted = true;
    }
  }
  
  public void onAudioResumedForPlayer(MXAudioPlayer audioPlayer) {
    if(interrupted) {
      interrupted = false;
      play();
    }
  }
  
  public void onAudioStateChange(int statusCode, MXAudioPlayer audioPlayer) {
    // The stored state drives isActive for onPause and for interruptions.
    state = statusCode;
    audioController.onAudioStateChange(statusCode, audioPlayer);
  }
  
  public void onAudioSourceChangeWithState(int statusCode, MXAudioPlayer audioPlayer) {
    audioController.onAudioSourceChangeWithState(statusCode, audioPlayer);
  }
  
  public void onAudioProgress(int percentComplete, long elapsedTime, long totalTime, MXAudioPlayer audioPlayer) {
    audioController.onAudioProgress(percentComplete, elapsedTime, totalTime, audioPlayer);
  }
  
  public void onAudioError(int errorCode, MXAudioPlayer audioPlayer) {
    audioController.onAudioError(errorCode, audioPlayer);
  }
  
  // buffering or playing
  private boolean isActive() {
    return state == MediaConstants.MEDIA_STATE_BUFFERING || state == MediaConstants.MEDIA_STATE_PLAYING;
  }

}
