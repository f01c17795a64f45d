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
  private boolean interrupted;
  private boolean pausedWithActivity;

  public MXAudioPlayer(Media audioController, Context context, int backgroundMode) {
    this.audioController = audioController;
    this.backgroundMode = backgroundMode;
    state = 1005;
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
    audioController.sendPlayerServiceRequest(audioController.isEnableExternalControls() ? 2024 : 2025);
    audioController.sendPlayerServiceRequest(audioController.isEnableResumeInBackground() ? 2010 : 2011);
    audioController.sendPlayerServiceRequest(2012);
    audioController.sendPlayerServiceRequest(2013);
  }
  
  public void pause() {
    interrupted = false;
    audioController.sendPlayerServiceRequest(2014);
  }
  
  public void stop() {
    interrupted = false;
    audioController.sendPlayerServiceRequest(2015);
  }
  
  public void destroy() {
    audioController.sendPlayerServiceRequest(2016);
  }
  
  public void onPause() {
    if(backgroundMode == 0 && isActive()) {
      pausedWithActivity = true;
      pause();
    }
  }
  
  public void onResume() {
    if(pausedWithActivity) {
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
    audioController.sendPlayerServiceRequest(21);
  }
  
  /**
   * Handles a reply from AudioPlayerService; answers false for codes it does not know.
   */
  public boolean handleServiceMessage(Message message) {
    switch(message.what) {
      case 2004:
        updateNowPlaying();
        return true;
      case 2005:
        audioController.onAudioStoppedForPlayer(this);
        return true;
      case 2006:
        onAudioStateChange(message.arg1, this);
        return true;
      case 2007:
        onAudioError(message.arg1, this);
        return true;
      case 26:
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
    Message message = Message.obtain(null, requestCode);
    if(requestCode == 2012) {
      Bundle bundle = new Bundle();
      bundle.putString("STREAM_URL", getUrl());
      message.setData(bundle);
    }
    else if(requestCode == 21) {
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
    return state == 1002 || state == 1003;
  }

}
