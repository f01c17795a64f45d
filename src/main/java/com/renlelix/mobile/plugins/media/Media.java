/*
 * Cordova plugin that maps JavaScript actions onto audio players and recorders kept by id, and
 * reports their events back to JavaScript. Player callbacks arrive on the players' threads, are
 * wrapped as tasks and posted to a handler created on the first execute call, then sent through
 * the callback from the latest init as kept results. State changes also update a current status
 * code, which is broadcast to the web view as a named message on the thread pool. Service-wide
 * settings and media key presses go to the player service connection, which is opened at
 * initialization and reopened on page reset.
 */
package com.renlelix.mobile.plugins.media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class implements the audio playback and recording capabilities used by Cordova.
 * It is called by the JavaScript counterpart and maps to an appropriate MXAudioPlayer.
 *
 */
public class Media extends CordovaPlugin {

  public static String LOG_TAG = "Media";
  public static String LIVESTREAM_ID = "audioStreamer";
  
  /**
   * This inner class represents a task that needs to be run on the main thread. There is a lightweight
   * handler on this class and its purpose is to make sure these tasks get posted to that handler.
   */
  private final class MediaTask implements Runnable {
    // legit status codes currently range from 1001 to 1008, so these values are good for our types
    static final int TYPE_ON_AUDIO_STOPPED = 1;
    static final int TYPE_ON_AUDIO_INTERRUPTED = 2;
    static final int TYPE_ON_AUDIO_RESUMED = 3;
    static final int TYPE_ON_AUDIO_STREAM_INFO = 4;
    static final int TYPE_ON_AUDIO_PROGRESS = 5;
    static final int TYPE_ON_AUDIO_PLAY = 6;
    static final int TYPE_ON_AUDIO_STATE_CHANGE = 7;
    static final int TYPE_ON_AUDIO_ERROR = 8;
    static final int TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE = 9;
    
    /**
     * Set by the posting method before postToHandler; run reads them later on the handler's
     * thread.
     */
    int type;
    String payload;
    MXAudioPlayer player;
    int statusCode;
    
    @Override
    public void run() {
      // Only progress, state change, error and source change are handled; other types run and do
      // nothing.
      switch(type) {
        case TYPE_ON_AUDIO_PROGRESS:
          sendToMainCallback(payload);
          break;
        case TYPE_ON_AUDIO_STATE_CHANGE:
          sendToMainCallback(payload);
          currentStatusCode = statusCode;
          postStatusCodeMessage();
          break;
        case TYPE_ON_AUDIO_ERROR:
          sendToMainCallback(payload);
          break;
        case TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE:
          updateOtherAudioStates(statusCode, player);
          break;
      }
    }
    
    /**
     * Tasks made before the first execute call find no handler and are dropped.
     */
    void postToHandler() {
      if(handler != null) {
        handler.post(this);
      }
    }
  }
  
  /**
   * Sends the status name to the web view's plugins under a fixed message id; any failure is
   * swallowed.
   */
  private final class PostStatusCodeTask implements Runnable {
    private final String data;
    PostStatusCodeTask(String data) {
      this.data = data;
    }
    @Override
    public void run() {
      try {
        webView.postMessage("RenlelixMediaStatusCode", data);
      }
      catch(Throwable t) {}
    }
  }

  /**
   * Players keyed by the JavaScript-side id; a later init with the same id replaces the entry.
   */
  private HashMap<String, MXAudioPlayer> mediaObjects;
  private boolean enableResumeInBackground;
  private boolean enableExternalControls;
  /**
   * Last status set by a state-change task, broadcast by postStatusCodeMessage.
   */
  private int currentStatusCode;
  /**
   * Callback from the most recent init, reused for every event; null until an init action runs.
   */
  private CallbackContext mainCallbackContext;
  /**
   * These two debounce media keys; 0 matches no mapped key, so the first press always passes.
   */
  private int lastKeyCode = 0;
  private long lastKeyCodeTime = System.currentTimeMillis();
  private Handler handler;
  private AudioPlayerServiceConnection playerServiceConnection;

  @Override
  protected void pluginInitialize() {
    mediaObjects = new HashMap<String, MXAudioPlayer>();
    enableResumeInBackground = true;
    enableExternalControls = true;
    // STOPPED is reported before any player changes state.
    currentStatusCode = MediaConstants.MEDIA_STATE_STOPPED;
    mainCallbackContext = null;
    handler = null;
    playerServiceConnection = new AudioPlayerServiceConnection();
    playerServiceConnection.connect(cordova.getActivity());
  }

  /**
   * Executes the request.
   *
   * @param action the action to execute.
   * @param args the exec() arguments.
   * @param callbackContext the callback context used when calling back into JavaScript.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Created on the thread of the first execute call, so every MediaTask runs there.
    if(handler == null) {
      handler = new Handler();
    }
    if (action.equals("initWithURL")) { 
      execInitWithUrl(args, callbackContext);
    }
    else if (action.equals("initForRecording")) {
      execInitForRecording(args, callbackContext);
    }
    else if (action.equals("hasMicrophonePermission")) {
      // Replies with a boolean: true only when RECORD_AUDIO is granted.
      int microphonePermissionState = cordova.getActivity().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, microphonePermissionState == PackageManager.PERMISSION_GRANTED));
    }
    else if (action.equals("broadcastCurrentStatus")) { 
      postStatusCodeMessage();
      sendCallbackSuccess(callbackContext);
    }
    else if (action.equals("setEnableResumeInBackground")) {
      execSetEnableResumeInBackground(args, callbackContext);
    }
    else if (action.equals("getURL")) {
      execGetUrl(args, callbackContext);
    }
    else if (action.equals("updateNowPlaying")) {
      execUpdateNowPlaying(args, callbackContext);
    }
    else if (action.equals("enableRemoteControls")) {
      sendCallbackSuccess(callbackContext);
    }
    else if (action.equals("record")) {
      String id = args.getString(0);
      MXAudioPlayer audioFile = getMediaObjectForId(id);
      // Non-recorder or unknown ids are skipped silently, yet still get a success result.
      if(audioFile instanceof MXAudioRecorder) {
        ((MXAudioRecorder) audioFile).record();
      }
      sendCallbackSuccess(callbackContext);
    }
    else if (action.equals("play")) {
      String id = args.getString(0);
      MXAudioPlayer audioFile = getMediaObjectForId(id);
      if (audioFile != null) {
        audioFile.play();
      }
      sendCallbackSuccess(callbackContext);
    }
    else if (action.equals("pause")) {
      String id = args.getString(0);
      MXAudioPlayer audioFile = getMediaObjectForId(id);
      if (audioFile != null) {
        audioFile.pause();
      }
      sendCallbackSuccess(callbackContext);
    }
    else if (action.equals("stop")) {
      String id = args.getString(0);
      MXAudioPlayer audioFile = getMediaObjectForId(id);
      if (audioFile != null) {
        audioFile.stop();
      }
      sendCallbackSuccess(callbackContext);
    }
    else if (action.equals("destroy")) {
      execDestroy(args, callbackContext);
    }
    // Every action, known or not, returns true; an unknown action gets no result at all.
    return true;
  }

  private void execInitWithUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Each init makes this callback the target for all players' events, not only the new one.
    mainCallbackContext = callbackContext;
    String id = args.getString(0);
    String src = args.getString(1);
    MXAudioPlayer audioFile = new MXAudioPlayer(this, cordova.getActivity(), 1);
    audioFile.setDataSource(src);
    mediaObjects.put(id, audioFile);
    // The newest URL player becomes the service's current player; recorders never do.
    playerServiceConnection.setCurrentPlayer(audioFile);
    sendToMainCallback("{\"id\":\"" + id + "\",\"functionId\":\"success\"}");
  }

  private void execInitForRecording(JSONArray args, CallbackContext callbackContext) throws JSONException {
    mainCallbackContext = callbackContext;
    String id = args.getString(0);
    MXAudioRecorder audioFile = new MXAudioRecorder(this, cordova.getActivity(), 1);
    mediaObjects.put(id, audioFile);
    sendToMainCallback("{\"id\":\"" + id + "\",\"functionId\":\"success\"}");
    // Media controls are turned off while any recorder exists; execDestroy turns them back on
    // after the last one goes.
    setEnableExternalControls(false);
  }

  private void execSetEnableResumeInBackground(JSONArray args, CallbackContext callbackContext) throws JSONException {
    String arg1 = args.getString(0);
    // Any value other than "0" enables it, so "1", "" or "true" give true.
    enableResumeInBackground = (arg1 == null || !arg1.equals("0"));
    sendPlayerServiceRequest(enableResumeInBackground ? MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND : MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND);
    sendCallbackSuccess(callbackContext);
  }

  private void execGetUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
    String id = args.getString(0);
    MXAudioPlayer audioFile = getMediaObjectForId(id);
    String url = "";
    // Plain players and unknown ids return an empty string.
    if(audioFile instanceof MXAudioRecorder) {
      url = ((MXAudioRecorder) audioFile).getUrl();
    }
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, url));
  }

  private void execUpdateNowPlaying(JSONArray args, CallbackContext callbackContext) throws JSONException {
    String id = args.getString(0);
    // Read only so that a missing element still throws JSONException; its value is not used.
    args.getString(1);
    String title = args.getString(2);
    String artist = args.getString(3);
    String url = args.getString(4);
    MXAudioPlayer audioFile = getMediaObjectForId(id);
    if (audioFile != null) {
      audioFile.setTrackTitle(title);
      audioFile.setTrackArtist(artist);
      audioFile.setTrackArtwork(url);
      audioFile.updateNowPlaying();
    }
    sendCallbackSuccess(callbackContext);
  }

  private void execDestroy(JSONArray args, CallbackContext callbackContext) throws JSONException {
    String id = args.getString(0);
    MXAudioPlayer audioFile = getMediaObjectForId(id);
    if (audioFile != null) {
      // Destroyed while still the service's current player, so its destroy request reaches the
      // service; cleared from the service after that.
      audioFile.destroy();
      playerServiceConnection.deleteIfCurrentPlayer(audioFile);
      mediaObjects.remove(id);
    }
    // Recomputed even when the id was unknown, so controls follow whatever recorders remain.
    boolean recorderFound = false;
    for(Map.Entry<String, MXAudioPlayer> entry : mediaObjects.entrySet()) {
      if(entry.getValue() instanceof MXAudioRecorder) {
        recorderFound = true;
        break;
      }
    }
    setEnableExternalControls(!recorderFound);
    sendCallbackSuccess(callbackContext);
  }

  /**
   * Called when the system is about to start resuming a previous activity.
   *
   * @param multitasking  Flag indicating if multitasking is turned on for app
   */
  @Override
  public void onPause(boolean multitasking) {
    // The service is told first, then each player in map order.
    sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED);
    for(Map.Entry<String, MXAudioPlayer> entry : mediaObjects.entrySet()) {
      entry.getValue().onPause();
    }
  }

  /**
   * Called when the activity will start interacting with the user.
   *
   * @param multitasking  Flag indicating if multitasking is turned on for app
   */
  @Override
  public void onResume(boolean multitasking) {
    sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED);
    for(Map.Entry<String, MXAudioPlayer> entry : mediaObjects.entrySet()) {
      entry.getValue().onResume();
    }
  }

  /**
   * The final call you receive before your activity is destroyed.
   */
  @Override
  public void onDestroy() {
    // Players are destroyed but left in the map; onReset then empties it.
    playerServiceConnection.disconnect(cordova.getActivity());
    for(Map.Entry<String, MXAudioPlayer> entry : mediaObjects.entrySet()) {
      entry.getValue().destroy();
    }
  }

  /**
   * Called when a message is sent to plugin.
   *
   * @param id            The message id
   * @param data          The message data
   * @return              Object to stop propagation or null
   */
  @Override
  public Object onMessage(String id, Object data) {
    Boolean ret = null;
    try {
      if(id != null) {
        if(id.equals("RenlelixMediaQuery")) {
          // A null data here throws, and the catch leaves ret null.
          if(data.equals("STATUS_CODE")) {
            postStatusCodeMessage();
          }
        }
        else if(id.equals("dispatchKeyEvent")) {
          // True stops propagation of a handled media key; null lets the event pass on.
          ret = handleMediaKeyEvent((KeyEvent) data);
        }
      }
    }
    catch(Throwable t) {}
    return ret;
  }

  /**
   * Called when the page navigates or reloads.
   */
  @Override
  public void onReset() {
    onDestroy();
    // The page's players go with it, recorders included; the next page binds to the service anew.
    mediaObjects.clear();
    setEnableExternalControls(true);
    playerServiceConnection.connect(cordova.getActivity());
  }

  // Get MXAudioPlayer object by id, or null if it doesn't exist
  private MXAudioPlayer getMediaObjectForId(String id) {
    return mediaObjects.get(id);
  }
  
  // Get id from MXAudioPlayer object, or null if it doesn't exist
  private String getIdForMediaObject(MXAudioPlayer mediaObject) {
    // A linear scan by equals; for a player no longer in the map this returns null, and payloads
    // then carry the text null as the id.
    String ret = null;
    for(Map.Entry<String, MXAudioPlayer> entry : mediaObjects.entrySet()) {
      if(mediaObject.equals(entry.getValue())) {
        ret = entry.getKey();
        break;
      }
    }
    return ret;
  }
  
  private void sendCallbackSuccess(CallbackContext callback) {
    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
  }
  
  private void sendToMainCallback(String data) {
    if(mainCallbackContext != null) {
      PluginResult result = new PluginResult(PluginResult.Status.OK, data);
      // Keeping the callback lets the same JavaScript callback receive many events.
      result.setKeepCallback(true);
      mainCallbackContext.sendPluginResult(result);
    }
  }
  
  private void updateOtherAudioStates(int statusCode, MXAudioPlayer player) {
    for(Map.Entry<String, MXAudioPlayer> entry : mediaObjects.entrySet()) {
      MXAudioPlayer otherPlayer = entry.getValue();
      // The player that changed is skipped by reference; PLAYING interrupts every other player,
      // and any other code resumes them.
      if(otherPlayer != null && player != otherPlayer) {
        if(statusCode == MediaConstants.MEDIA_STATE_PLAYING) {
          otherPlayer.onAudioInterruptedForPlayer(otherPlayer);
        }
        else {
          otherPlayer.onAudioResumedForPlayer(otherPlayer);
        }
      }
    }
  }
  
  /**
   * Treated as a source change to STOPPED, so the other players are resumed.
   */
  public void onAudioStoppedForPlayer(MXAudioPlayer audioPlayer) {
    onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, audioPlayer);
  }
  
  public void onAudioInterruptedForPlayer(MXAudioPlayer audioPlayer) {
    
  }
  
  public void onAudioResumedForPlayer(MXAudioPlayer audioPlayer) {
    
  }
  
  public void onAudioStreamInfo(String mime, int sampleRate, int channels, long duration, MXAudioPlayer audioPlayer) {
    
  }
  
  public void onAudioProgress(int percentComplete, long elapsedTime, long totalTime, MXAudioPlayer audioPlayer) {
    MediaTask task = new MediaTask();
    task.type = MediaTask.TYPE_ON_AUDIO_PROGRESS;
    task.player = audioPlayer;
    // Progress payload, for example
    // {"id":"a","functionId":"audioProgress","args":[25,3000,12000]}.
    task.payload = "{\"id\":\"" + getIdForMediaObject(audioPlayer) + "\",\"functionId\":\"audioProgress\",\"args\":[" + percentComplete + "," + elapsedTime + "," + totalTime + "]}";
    task.postToHandler();
  }
  
  public void onAudioPlay(MXAudioPlayer audioPlayer) {
    
  }
  
  /**
   * The status code is stored only when the task runs on the handler, so currentStatusCode follows
   * the order of posted tasks.
   */
  public void onAudioStateChange(int statusCode, MXAudioPlayer audioPlayer) {
    MediaTask task = new MediaTask();
    task.type = MediaTask.TYPE_ON_AUDIO_STATE_CHANGE;
    task.player = audioPlayer;
    task.statusCode = statusCode;
    task.payload = "{\"id\":\"" + getIdForMediaObject(audioPlayer) + "\",\"functionId\":\"audioStateChange\",\"args\":[" + statusCode + "]}";
    task.postToHandler();
  }
  
  public void onAudioError(int errorCode, MXAudioPlayer audioPlayer) {
    MediaTask task = new MediaTask();
    task.type = MediaTask.TYPE_ON_AUDIO_ERROR;
    task.player = audioPlayer;
    task.payload = "{\"id\":\"" + getIdForMediaObject(audioPlayer) + "\",\"functionId\":\"audioError\",\"args\":[" + errorCode + "]}";
    task.postToHandler();
  }
  
  public void onAudioSourceChangeWithState(int statusCode, MXAudioPlayer audioPlayer) {
    MediaTask task = new MediaTask();
    task.type = MediaTask.TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE;
    task.player = audioPlayer;
    task.statusCode = statusCode;
    task.postToHandler();
  }
  
  /**
   * Stores the flag and sends the matching service request on every call, even when the value is
   * unchanged.
   */
  private void setEnableExternalControls(boolean enable) {
    enableExternalControls = enable;
    sendPlayerServiceRequest(enableExternalControls ? MediaConstants.MESSAGE_SERVICE_ENABLE_EXTERNAL_CONTROLS : MediaConstants.MESSAGE_SERVICE_DISABLE_EXTERNAL_CONTROLS);
  }
  
  public boolean isEnableResumeInBackground() {
    return enableResumeInBackground;
  }
  
  public boolean isEnableExternalControls() {
    return enableExternalControls;
  }
  
  public void sendPlayerServiceRequest(int message) {
    playerServiceConnection.sendServiceRequest(message);
  }
  
  /**
   * Maps the current code to a name, with UNKNOWN for any code not listed, and posts it off the
   * calling thread.
   */
  private void postStatusCodeMessage() {
    String statusCodeName;
    switch(currentStatusCode) {
    case MediaConstants.MEDIA_STATE_NONE:
      statusCodeName = "NONE";
      break;
    case MediaConstants.MEDIA_STATE_PREPARED:
      statusCodeName = "PREPARED";
      break;
    case MediaConstants.MEDIA_STATE_BUFFERING:
      statusCodeName = "BUFFERING";
      break;
    case MediaConstants.MEDIA_STATE_PLAYING:
      statusCodeName = "PLAYING";
      break;
    case MediaConstants.MEDIA_STATE_PAUSED:
      statusCodeName = "PAUSED";
      break;
    case MediaConstants.MEDIA_STATE_STOPPED:
      statusCodeName = "STOPPED";
      break;
    case MediaConstants.MEDIA_STATE_RECORDING:
      statusCodeName = "RECORDING";
      break;
    case MediaConstants.MEDIA_STATE_ENCODING:
      statusCodeName = "ENCODING";
      break;
    case MediaConstants.MEDIA_STATE_ERROR:
      statusCodeName = "ERROR";
      break;
    default:
      statusCodeName = "UNKNOWN";
      break;
    }
    cordova.getThreadPool().execute(new PostStatusCodeTask(statusCodeName));
  }
  
  private Boolean handleMediaKeyEvent(KeyEvent event) {
    Boolean ret = null;
    // Only key-down events are handled; key-up events return null.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      int keyCode = event.getKeyCode();
      switch (keyCode) {
        // The headset button is folded into play/pause, so both share one debounce entry.
        case KeyEvent.KEYCODE_HEADSETHOOK:
          keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
          break;
        default:
          break;
      }
      long currentTime = System.currentTimeMillis();
      // ignore repeats of the same key within 750 ms
      if (keyCode != lastKeyCode || (currentTime - lastKeyCodeTime) > 750) {
        int serviceRequest = -1;
        switch (keyCode) {
          case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            serviceRequest = MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE;
            break;
          case KeyEvent.KEYCODE_MEDIA_PLAY:
            serviceRequest = MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY;
            break;
          case KeyEvent.KEYCODE_MEDIA_PAUSE:
            serviceRequest = MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE;
            break;
        }
        if(serviceRequest != -1) { // we custom handle this in the plugin
          // Only mapped keys update the debounce; for example, play/pause at 1000 ms is sent,
          // again at 1500 ms is ignored, and again at 1800 ms is sent because 800 is more than
          // 750.
          lastKeyCode = keyCode;
          lastKeyCodeTime = currentTime;
          ret = true;
          playerServiceConnection.sendServiceRequest(serviceRequest);
        }
      }
    }
    return ret;
  }

}
