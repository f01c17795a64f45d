/*
 * Drives audio recording and playback in a separate bound service. Control requests go to the
 * service as Android messages, and replies come back to an inner handler that turns them into
 * progress, state, error and source-change callbacks. Requests made before the service connects
 * are queued under a lock and sent in order once it binds. A local state value keeps a recording
 * and a playback from being started over each other, and each stop or pause result from the
 * service returns it to IDLE.
 */
package com.renlelix.mobile.plugins.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;

public class MXAudioRecorder extends MXAudioPlayer {
  /**
   * Local view of what this object last asked the service to do; it moves to IDLE only when a stop
   * or pause result comes back.
   */
  private enum STATE { IDLE, RECORDING, PLAYING }
  
  /**
   * Keeps the service messenger in step with the binding, and takes the same lock as
   * sendServiceRequest so queued and new requests cannot interleave out of order.
   */
  private final class RecorderServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Holding the queue lock while the messenger is set and the queue is drained means a
      // concurrent sendServiceRequest either queues before the flush or sends after it, never in
      // between.
      synchronized(requestQueue) {
        serverMessenger = new Messenger(service);
        try {
          // register this client, then flush requests queued while unbound
          Message message = Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST);
          message.replyTo = clientMessenger;
          serverMessenger.send(message);
          for(int request : requestQueue) {
            serverMessenger.send(Message.obtain(null, request));
          }
          // Emptied only after every queued request went out; if a send throws, the catch skips
          // this line and the queue keeps its entries.
          requestQueue.clear();
        }
        catch(Throwable t) {}
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // With no messenger, later requests go back to being queued until the binding reconnects.
      synchronized(requestQueue) {
        serverMessenger = null;
      }
    }
  }
  
  /**
   * Handles the service's replies on the thread that owns clientMessenger's handler, forwarding
   * each result to the callbacks.
   */
  private final class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
        case MediaConstants.MESSAGE_START_RECORDING_RESULT:
          onAudioStateChange(MediaConstants.MEDIA_STATE_RECORDING, MXAudioRecorder.this);
          break;
        case MediaConstants.MESSAGE_START_PLAYING_RESULT:
          onAudioStateChange(MediaConstants.MEDIA_STATE_PLAYING, MXAudioRecorder.this);
          break;
        case MediaConstants.MESSAGE_PAUSE_PLAYING_RESULT:
          onAudioStateChange(MediaConstants.MEDIA_STATE_PAUSED, MXAudioRecorder.this);
          onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PAUSED, MXAudioRecorder.this);
          // A paused playback counts as IDLE here, so a later play() is accepted and sends a new
          // start-playing request.
          MXAudioRecorder.this.state = STATE.IDLE;
          break;
        case MediaConstants.MESSAGE_UPDATE_TIME_RESULT:
          if(updateTime) {
            // Both arguments are scaled by 1000 in long arithmetic, so a reply with arg1 3 and
            // arg2 12 yields 3000 and 12000.
            presentationTime = msg.arg1 * 1000L;
            duration = msg.arg2 * 1000L;
            // Integer percent of elapsed over total, e.g. 3000 of 12000 gives 25; a zero duration
            // gives 0.
            onAudioProgress(duration > 0 ? (int) ((presentationTime * 100) / duration) : 0, presentationTime, duration, MXAudioRecorder.this);
          }
          break;
        case MediaConstants.MESSAGE_STOP_RECORDING_RESULT:
          updateTime = false;
          presentationTime = msg.arg1 * 1000L;
          duration = msg.arg2 * 1000L;
          onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
          // Reports the recorded length as the total with zero elapsed; for example, arg1 12 gives
          // a total of 12000 and a percent of 0.
          onAudioProgress(0, 0, presentationTime, MXAudioRecorder.this);
          MXAudioRecorder.this.state = STATE.IDLE;
          break;
        case MediaConstants.MESSAGE_STOP_PLAYING_RESULT:
          updateTime = false;
          presentationTime = msg.arg1 * 1000L;
          duration = msg.arg2 * 1000L;
          onAudioProgress(duration > 0 ? (int) ((presentationTime * 100) / duration) : 0, presentationTime, duration, MXAudioRecorder.this);
          onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
          // Only a stop that arrives while still marked PLAYING fires the source change; after a
          // pause the state is already IDLE, so no second STOPPED source change is sent.
          if(MXAudioRecorder.this.state == STATE.PLAYING) {
            onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
          }
          MXAudioRecorder.this.state = STATE.IDLE;
          break;
        case MediaConstants.MESSAGE_END_SERVICE_RESULT:
          destroy();
          break;
        case MediaConstants.MESSAGE_AUDIO_ERROR_RESULT:
          onAudioError(msg.arg1, MXAudioRecorder.this);
          break;
        default:
          super.handleMessage(msg);
          break;
      }
    }
  }
  
  private Context context;
  /**
   * Request codes waiting for the service to connect; the list also serves as the lock that guards
   * serverMessenger.
   */
  private ArrayList<Integer> requestQueue;
  private RecorderServiceConnection recorderServiceConnection;
  private Messenger clientMessenger;
  /**
   * Null until onServiceConnected and again after a disconnect, which is how sendServiceRequest
   * decides to queue.
   */
  private Messenger serverMessenger;
  private long presentationTime;
  private long duration;
  /**
   * Gates progress forwarding: set when record or play is requested, cleared by either stop
   * result.
   */
  private boolean updateTime;
  private STATE state;
  private String url;

  public MXAudioRecorder(Media audioController, Context context) {
    this(audioController, context, 1);
  }
  
  public MXAudioRecorder(Media audioController, Context context, int backgroundMode) {
    super(audioController, context, backgroundMode);
    this.context = context;
    state = STATE.IDLE;
    presentationTime = 0;
    duration = 0;
    updateTime = false;
    url = null;
    
    // The messenger's handler receives every service reply; it goes out as replyTo in the register
    // message.
    clientMessenger = new Messenger(new MessageHandler());
    serverMessenger = null;
    recorderServiceConnection = new RecorderServiceConnection();
    requestQueue = new ArrayList<Integer>();
    
    // bind to service
    Intent audioIntent = new Intent(context.getApplicationContext(), AudioRecorderService.class);
    // Binding is asynchronous, so requests made right after construction are queued rather than
    // lost.
    context.bindService(audioIntent, recorderServiceConnection, Context.BIND_AUTO_CREATE);
  }
  
  /**
   * Ignored during playback; calling it again while recording sends another start request.
   */
  public void record() {
    if(state != STATE.PLAYING) {
      state = STATE.RECORDING;
      sendServiceRequest(MediaConstants.MESSAGE_START_RECORDING_REQUEST);
      updateTime = true;
    }
  }
  
  @Override
  public void play() {
    if(state != STATE.RECORDING) {
      // Other players are told about the new source before the service is asked to start playing.
      state = STATE.PLAYING;
      onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PLAYING, MXAudioRecorder.this);
      sendServiceRequest(MediaConstants.MESSAGE_START_PLAYING_REQUEST);
      updateTime = true;
    }
  }
  
  @Override
  public void pause() {
    // Only a playback can be paused; a pause during recording sends nothing.
    if(state == STATE.PLAYING) {
      sendServiceRequest(MediaConstants.MESSAGE_PAUSE_PLAYING_REQUEST);
    }
  }
  
  @Override
  public void stop() {
    // The stop request follows the local state, so a stop while IDLE sends nothing.
    if(state == STATE.RECORDING) {
      sendServiceRequest(MediaConstants.MESSAGE_STOP_RECORDING_REQUEST);
    }
    else if(state == STATE.PLAYING) {
      sendServiceRequest(MediaConstants.MESSAGE_STOP_PLAYING_REQUEST);
    }
  }
  
  @Override
  public void destroy() {
    try {
      context.unbindService(recorderServiceConnection);
    }
    catch(Throwable t) {}
  }
  
  /**
   * Sends right away when bound, otherwise appends to the queue that onServiceConnected flushes in
   * arrival order.
   */
  private void sendServiceRequest(int message) {
    synchronized(requestQueue) {
      if(serverMessenger != null) {
        try {
          serverMessenger.send(Message.obtain(null, message));
        }
        catch(Throwable t) {}
      }
      else {
        requestQueue.add(message);
      }
    }
  }
  
  @Override
  public String getUrl() {
    // Cached after the first success; if building the path throws, url stays null, null is
    // returned, and the next call tries again.
    if(url == null) {
      try {
        File recordFile = new File(context.getFilesDir(), "RecordedFile.mp3");
        String path = recordFile.getAbsolutePath();
        if(path.startsWith("/")) {
          url = "file://" + path;
        }
        else {
          url = "file:///" + path;
        }
      }
      catch(Throwable t) {}
    }
    return url;
  }

}
