/*
 * Runs a bound background service that owns an AudioPlayer and mirrors its playing, paused and
 * stopped states into a notification, a remote control client and a media button registration. A
 * bound client talks to it only through Messenger messages. MessageHandler runs each request on
 * the thread that created the service, and replies go back through the messenger the client gave
 * at registration. Local broadcast orders and audio focus callbacks end up as player calls or as
 * messages to that same handler. A change of track info starts an ArtworkDownloadTask thread,
 * which stores the image and its sample sizes under SYNC_LOCK and then asks the handler to redraw.
 * The counters trackInfoId, playInfoId and updateInfoId decide when metadata must be pushed again.
 */
package com.renlelix.mobile.plugins.media;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.example.android.musicplayer.AudioFocusHelper;
import com.example.android.musicplayer.MediaButtonHelper;
import com.example.android.musicplayer.MusicFocusable;
import com.example.android.musicplayer.RemoteControlClientCompat;
import com.example.android.musicplayer.RemoteControlHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Implements MusicFocusable so that AudioFocusHelper can report focus gain and loss, and both are
 * passed straight to the player.
 */
public class AudioPlayerService extends Service implements MusicFocusable {

    /**
     * The state shown to the outside world. updatePlayState acts only on a change into Playing,
     * while the pause and stop updates run every time they are asked.
     */
    private State state;

    private AudioPlayer player;

    private ComponentName mediaButtonReceiverComponent;
    private String defaultTrackTitle;
    private String trackTitle;
    private String trackArtist;
    private String trackArtwork;
    /**
     * Holds the trackInfoId that was current when the play state last pushed track info. When the
     * two differ, play does a full metadata refresh; stop resets this to 0.
     */
    private int playInfoId;
    /**
     * Incremented by updateTrackInfo each time the title or artist changes. It starts at 1 so that
     * the first play, with playInfoId at 0, always refreshes everything.
     */
    private int trackInfoId;
    /**
     * Holds the trackInfoId last handled by updateTrackInfo, so repeated requests with the same
     * title and artist do not restart the artwork download.
     */
    private int updateInfoId;
    /**
     * Sample sizes chosen by ArtworkDownloadTask, the first for the large remote-control bitmap
     * and the second for the notification icon. Each is a power of two, and 1 means full size.
     */
    private int artworkImageSampleSize;
    private int artworkIconSampleSize;
    /**
     * Raw downloaded image bytes, decoded each time they are shown. They stay null until a
     * download for the current artwork finishes, and a failed download for the current URL sets
     * them back to null.
     */
    private byte[] artworkImageData;

    private boolean enableResumeInBackground;
    /**
     * Both flags are set by client messages. External controls gate the remote toggle, play, pause
     * and stop messages, and the resume flag is exposed through the getter below.
     */
    private boolean enableExternalControls;
    private boolean pausedActivity;
    /**
     * Tracks whether the media button receiver and the remote control client are registered with
     * AudioManager, so play registers each only once and stop unregisters only what was
     * registered.
     */
    private boolean registeredMediaButton;
    private boolean registeredRemoteClient;

    private AudioManager audioManager;
    private RemoteControlClientCompat remoteControlClientCompat;

    private AudioFocusHelper audioFocusHelper;
    private AudioPlayerNotification audioPlayerNotification;

    /**
     * Kept so that onDestroy can unregister the same instance from LocalBroadcastManager.
     */
    private BroadcastReceiver orderReceiver;

    /**
     * Static, so every instance of the service shares it. It guards the track, artwork,
     * notification and remote client state, which the download thread also touches.
     */
    private final static Object SYNC_LOCK = new Object();

    /**
     * The code the handler matches for client registration; the other message codes come from
     * MediaConstants.
     */
    private final static int PLAYER_SERVICE_REGISTER_CLIENT = 1;
    private final static int PLAYER_SERVICE_UPDATE_NOW_PLAYING = 2004;

    /**
     * serverMessenger receives requests and is what onBind hands out. clientMessenger is the reply
     * target captured at registration and stays null until then.
     */
    private Messenger serverMessenger;
    private Messenger clientMessenger;

    /**
     * Created in onCreate without a Looper argument, so posted actions run on the thread that
     * created the service.
     */
    private Handler serviceHandler;

    @Override
    public IBinder onBind(Intent intent) {

        // Clients get only the messenger's binder, so every call into the service arrives as a
        // Message on MessageHandler.
        return this.serverMessenger.getBinder();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Not sticky: if the system kills the process, the service is not restarted for this start
        // request.
        return Service.START_NOT_STICKY;
        
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        
        try {

            // A null root intent or action throws here and the catch swallows it. So only a
            // removed task launched with the main action tells the client that the service has
            // ended.
            if(rootIntent.getAction().equals(Intent.ACTION_MAIN)) {

                this.sendClientRequest(MediaConstants.MESSAGE_END_SERVICE_RESULT);

            }

        } catch(Throwable t) { }
        
    }

    /**
     * Replaces any earlier reply target, marks the activity as not paused and acknowledges the
     * registration, so only the most recent client receives callbacks.
     */
    private void registerClient(Message message) {

        this.clientMessenger = message.replyTo;
        this.pausedActivity = false;
        this.sendClientRequest(MediaConstants.MESSAGE_REGISTER_CLIENT_RESULT);
        
    }

    /**
     * Does nothing if the state is already Playing. Otherwise, under SYNC_LOCK, it requests audio
     * focus, creates the notification if stop removed it, and registers the media button receiver
     * and the remote control client. It then either pushes full track info, when there is new info
     * since the last play, or only switches the existing UI to playing. Each step has its own
     * catch, so one failing part does not stop the rest.
     */
    private void updatePlayState() {

        if(this.state != State.Playing) {

            this.state = State.Playing;
            
            synchronized(SYNC_LOCK) {

                try {
                    
                    if(this.audioFocusHelper != null) {

                        this.audioFocusHelper.requestFocus();

                    }
                    
                } catch(Throwable t) { }

                try {
                
                    if(this.audioPlayerNotification == null) {

                        this.audioPlayerNotification = new AudioPlayerNotification();

                    }
                
                } catch(Throwable t) { }

                try {

                    if(!this.registeredMediaButton) {

                        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiverComponent);
                        this.registeredMediaButton = true;

                    }

                    // The remote control client is created once and reused across pause and play.
                    // Stop unregisters it and keeps the object, so a later play registers it again.
                    if(this.remoteControlClientCompat == null) {

                        // The PendingIntent sends media button broadcasts to the explicit receiver
                        // component, so the transport keys of the remote control client reach
                        // AudioIntentReceiver.
                        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                        mediaButtonIntent.setComponent(mediaButtonReceiverComponent);

                        this.remoteControlClientCompat = new RemoteControlClientCompat(
                                PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
                        
                    }

                    if(!this.registeredRemoteClient) {

                        RemoteControlHelper.registerRemoteControlClient(audioManager, this.remoteControlClientCompat);
                        this.registeredRemoteClient = true;

                    }

                } catch(Throwable t) { }

                // Example: after onCreate, trackInfoId is 1 and playInfoId is 0, so the first play
                // takes the full refresh. A pause followed by play with no new track sees 1 equal
                // to 1 and only changes the playing flag.
                if(this.playInfoId != this.trackInfoId) {

                    this.updatePlayStateAndTrackInfo();
                    
                } else {

                    if(this.audioPlayerNotification != null) {

                        try {

                            this.audioPlayerNotification.setPlaying(true);
                            this.audioPlayerNotification.update();

                        } catch (Throwable t) {}

                    }

                    if(this.remoteControlClientCompat != null) {

                        try {
                            
                            this.remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                            this.remoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

                        } catch(Throwable t) {}

                    }

                }

                // Records which track info is now shown, so the next play after a pause skips the
                // full refresh.
                this.playInfoId = this.trackInfoId;

            }

        }
        
    }

    /**
     * Called under SYNC_LOCK from updatePlayState. It turns a null title or artist into an empty
     * string and fills the notification with context, service, title (the app label if the title
     * is empty), artist and any stored artwork. It sets the remote control client to playing with
     * full metadata, then starts a fresh artwork download for the current URL, whose result
     * arrives later through updateArtwork.
     */
    private void updatePlayStateAndTrackInfo() {

        this.trackTitle  = AudioPlayerService.convertNullStringToEmptyString(this.trackTitle);
        this.trackArtist = AudioPlayerService.convertNullStringToEmptyString(this.trackArtist);

        if(this.audioPlayerNotification != null) {

            try {

                this.audioPlayerNotification.setContext(this);
                this.audioPlayerNotification.setService(this);
                this.audioPlayerNotification.setTrackTitle(this.getNonEmptyTrackTitle(this.trackTitle));
                this.audioPlayerNotification.setTrackArtist(this.trackArtist);
                // The stored artwork may still belong to an earlier URL at this point. The
                // download started below replaces it once it finishes for the current track.
                this.audioPlayerNotification.setTrackArtwork(this.artworkImageData, this.artworkIconSampleSize);
                this.audioPlayerNotification.setPlaying(true);
                this.audioPlayerNotification.update();

            } catch (Throwable t) {}

        }

        if(this.remoteControlClientCompat != null) {

            Bitmap bitmap = null;

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = this.artworkImageSampleSize;

                // With no artwork stored, the null array makes this throw; the catch leaves bitmap
                // null, and the metadata goes out without an image.
                bitmap = BitmapFactory.decodeByteArray(this.artworkImageData, 0, this.artworkImageData.length, options);

            } catch(Throwable t) {}

            try {

                this.remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                this.remoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

                // editMetadata(true) starts from empty metadata, so every field is written each
                // time, with the album sent empty and the duration as zero.
                this.remoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.getNonEmptyTrackTitle(this.trackTitle))
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.trackArtist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0L)
                        .putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, bitmap)
                        .apply();

            } catch(Throwable t) {}

        }

        (new Thread(new ArtworkDownloadTask(this.trackArtwork, this))).start();

    }

    /**
     * Unlike play, this runs even when the state is already Paused. It keeps focus, registrations
     * and the notification, and only shows the paused state.
     */
    private void updatePauseState() {

        this.state = State.Paused;
        
        synchronized(SYNC_LOCK) {

            if(this.audioPlayerNotification != null) {

                try {

                    this.audioPlayerNotification.setPlaying(false);
                    this.audioPlayerNotification.update();

                } catch(Throwable t) {}

            }

            if(this.remoteControlClientCompat != null) {

                try {

                    this.remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

                } catch(Throwable t) {}

            }

        }

    }

    /**
     * Undoes what play set up, in this order: abandons focus, cancels and drops the notification,
     * marks the remote client stopped and unregisters it, then unregisters the media buttons.
     * Resetting playInfoId and updateInfoId to 0 makes the next play and the next track info
     * request push everything again.
     */
    private void updateStopState() {

        this.state = State.Stopped;
        
        synchronized(SYNC_LOCK) {

            if(this.audioFocusHelper != null) {

                try {
                    this.audioFocusHelper.abandonFocus();
                } catch(Throwable t) { }

            }

            if(this.audioPlayerNotification != null) {

                try {

                    this.audioPlayerNotification.cancel();

                } catch(Throwable t) {}

                // Dropped so that the next play builds a new notification object.
                this.audioPlayerNotification = null;

            }

            if(this.remoteControlClientCompat != null) {

                try {

                    this.remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

                } catch(Throwable t) {}

                if(this.registeredRemoteClient) {

                    try {

                        RemoteControlHelper.unregisterRemoteControlClient(this.audioManager, this.remoteControlClientCompat);
                        
                    } catch(Throwable t) {}

                    this.registeredRemoteClient = false;

                }

            }

            if(this.registeredMediaButton) {

                try {

                    MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiverComponent);

                } catch(Throwable t) {}

                this.registeredMediaButton = false;

            }

            this.playInfoId = 0;
            this.updateInfoId = 0;

        }

    }

    /**
     * Passes the URL from the message bundle to the player; a missing key passes null.
     */
    private void updateStreamUrl(Message message) {

        synchronized(SYNC_LOCK) {

            try {

                Bundle bundle = message.getData();
                String streamUrl = bundle.getString("STREAM_URL", null);

                this.player.setStreamUrl(streamUrl);

            } catch(Throwable t) { }

        }

    }

    /**
     * Reads the title, artist and artwork URL, and bumps trackInfoId only when the title or artist
     * differs from the stored values. A new artwork URL with the same title and artist is ignored.
     * When the id has moved since the last call, it clears the shown artwork, pushes the text to
     * whatever UI exists and starts a download for the new URL.
     */
    private void updateTrackInfo(Message message) {

        synchronized(SYNC_LOCK) {

            try {

                Bundle bundle   = message.getData();
                String newTitle = bundle.getString("TRACK_TITLE", "");
                String newArtist= bundle.getString("TRACK_ARTIST", "");
                String newArt   = bundle.getString("TRACK_ARTWORK", null);

                newTitle  = AudioPlayerService.convertNullStringToEmptyString(newTitle);
                newArtist = AudioPlayerService.convertNullStringToEmptyString(newArtist);

                this.trackTitle  = AudioPlayerService.convertNullStringToEmptyString(this.trackTitle);
                this.trackArtist = AudioPlayerService.convertNullStringToEmptyString(this.trackArtist);

                // Example: stored values are A and B and the request brings A and C. The artist
                // changed, so the URL is replaced and trackInfoId goes from 3 to 4. A repeat of A
                // and C leaves it at 4.
                if(!this.trackTitle.equals(newTitle) || !this.trackArtist.equals(newArtist)) {

                    this.trackTitle   = newTitle;
                    this.trackArtist  = newArtist;
                    this.trackArtwork = newArt;
                    this.trackInfoId++;

                }

            } catch(Throwable t) { }

            // Stop resets updateInfoId to 0, so after a stop the next request pushes the info
            // again even when it is unchanged.
            if(this.updateInfoId != this.trackInfoId) {

                if(this.audioPlayerNotification != null) {

                    try {

                        this.audioPlayerNotification.setTrackTitle(this.getNonEmptyTrackTitle(this.trackTitle));
                        this.audioPlayerNotification.setTrackArtist(this.trackArtist);
                        // Artwork is cleared at once, so the old image does not stay beside the
                        // new title while the download runs.
                        this.audioPlayerNotification.setTrackArtwork(null, 1);
                        this.audioPlayerNotification.update();

                    } catch (Throwable t) { }

                }

                if(this.remoteControlClientCompat != null) {

                    try {

                        this.remoteControlClientCompat.editMetadata(true)
                                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.getNonEmptyTrackTitle(this.trackTitle))
                                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.trackArtist)
                                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0L)
                                .putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, null)
                                .apply();
                        
                    } catch(Throwable t) {}

                }

                (new Thread(new ArtworkDownloadTask(this.trackArtwork, this))).start();

            }
            
            // Set outside the change check, so after each call it always equals trackInfoId.
            this.updateInfoId = this.trackInfoId;

        }
        
    }

    /**
     * The handler-side half of the download. It redraws the notification icon and the remote
     * control artwork from the bytes and sample sizes the task stored, reusing the current title
     * and artist.
     */
    private void updateArtwork() {
        
        synchronized(SYNC_LOCK) {

            if(this.audioPlayerNotification != null) {

                try {
                    
                    this.audioPlayerNotification.setTrackArtwork(this.artworkImageData, this.artworkIconSampleSize);
                    this.audioPlayerNotification.update();

                } catch (Throwable t) { }

            }

            if(this.remoteControlClientCompat != null) {

                Bitmap bitmap = null;

                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = this.artworkImageSampleSize;

                    bitmap = BitmapFactory.decodeByteArray(this.artworkImageData, 0, this.artworkImageData.length, options);

                } catch(Throwable t) {}

                try {

                    this.remoteControlClientCompat.editMetadata(true)
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, this.getNonEmptyTrackTitle(this.trackTitle))
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, this.trackArtist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0L)
                            .putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, bitmap)
                            .apply();
                        
                } catch(Throwable t) {}

            }

        }
        
    }

    /**
     * Called by AudioFocusHelper; focus changes go straight to the player.
     */
    public void onGainedAudioFocus() {

        this.player.onFocusGained();

    }

    public void onLostAudioFocus(boolean canDuck) {

        this.player.onFocusLost();

    }

    /**
     * Stops the UI and registrations, then drops both messengers. Later sendClientRequest calls
     * see null and do nothing, and sendServiceRequest fails inside its catch.
     */
    private void endService() {

        this.updateStopState();
        this.serverMessenger = null;
        this.clientMessenger = null;
        
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // MessageHandler is bound to the looper of the creating thread, which runs every request
        // and every artwork callback one at a time.
        this.serverMessenger = new Messenger(new MessageHandler());
        this.clientMessenger = null;
        this.serviceHandler = new Handler();

        this.enableResumeInBackground = true;
        this.enableExternalControls = true;
        this.pausedActivity = false;

        this.player = new AudioPlayer(this);

        try {

            // The application label becomes the title shown when a track has none; if loading
            // fails or the label is empty, a fixed literal is used below.
            this.defaultTrackTitle = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();

        } catch (Throwable t) {
            
            t.printStackTrace();

        }

        if(this.defaultTrackTitle == null || this.defaultTrackTitle.length() <= 0) {
            
            this.defaultTrackTitle = "RenleLix Mobile";
            
        }

        this.trackTitle  = "";
        this.trackArtist = "";
        this.trackArtwork = null;
        // trackInfoId starts one ahead of playInfoId and updateInfoId, so the first play and the
        // first track request both do a full update.
        this.trackInfoId = 1;
        this.playInfoId  = 0;
        this.updateInfoId = 0;
        this.artworkImageSampleSize = 1;
        this.artworkIconSampleSize  = 1;

        this.state = State.Stopped;

        this.registeredMediaButton   = false;
        this.registeredRemoteClient  = false;

        this.orderReceiver = new OrderReceiver();

        // Orders are received through LocalBroadcastManager, which delivers only broadcasts sent
        // inside this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                this.orderReceiver, new IntentFilter("com.renlelix.mobile.plugins.media.action.ORDER"));

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Audio focus needs API level 8 or later. With a null helper, play and stop skip focus
        // handling.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            this.audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
            
        } else {
            
            this.audioFocusHelper = null;
            
        }

        this.mediaButtonReceiverComponent = new ComponentName(this, AudioIntentReceiver.class);

    }

    @Override
    public void onDestroy() {

        this.endService();
        // Runs after endService, which leaves the receiver registered.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.orderReceiver);
        super.onDestroy();

    }

    /**
     * Queues a message to this service's own handler, which lets other threads, such as the
     * download task and OrderReceiver, hand work to the handler thread. After endService the null
     * messenger throws and the request is dropped.
     */
    public void sendServiceRequest(int message) {

        try {

            this.serverMessenger.send(Message.obtain(null, message));

        } catch(Throwable t) { }
        
    }

    /**
     * Sends a bare code to the registered client; when there is no client, the code is dropped.
     */
    public void sendClientRequest(int message) {

        if(this.clientMessenger != null) {

            try {

                this.clientMessenger.send(Message.obtain(null, message));

            } catch(Throwable t) { }
            
        }
        
    }

    public void postToHandler(Runnable action) {
        
        this.serviceHandler.post(action);
        
    }

    public void onAudioStoppedForPlayer() {
        
        this.sendClientRequest(MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER);
        
    }

    /**
     * The new state, like the error code below, travels in arg1 of the message, with arg2 left at
     * 0.
     */
    public void onAudioStateChange(int newState) {
        
        if(this.clientMessenger != null) {

            try {

                this.clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE, newState, 0));

            } catch(Throwable t) {}
            
        }
        
    }

    public void onAudioError(int errorCode) {
        
        if(this.clientMessenger != null) {

            try {

                this.clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR, errorCode, 0));

            } catch(Throwable t) {}
            
        }
        
    }

    public boolean isPausedActivity() {

        return pausedActivity;

    }

    public boolean isEnableResumeInBackground() {

        return enableResumeInBackground;

    }

    public void requestUpdateNowPlaying() {

        this.sendClientRequest(PLAYER_SERVICE_UPDATE_NOW_PLAYING);
        
    }

    private static String convertNullStringToEmptyString(String value) {
        
        return (value == null ? "" : value);
        
    }

    /**
     * Null or empty titles become the application label.
     */
    private String getNonEmptyTrackTitle(String value) {
        
        return (value == null || value.length() <= 0 ? this.defaultTrackTitle : value);
        
    }

    /**
     * Dispatches every client and internal request on the service thread. Remote messages from
     * OrderReceiver are honoured only while external controls are enabled, while the plain stream
     * messages always reach the player.
     */
    private final class MessageHandler extends Handler {

        public void handleMessage(Message message) {

            switch(message.what) {

                case PLAYER_SERVICE_REGISTER_CLIENT:
                {

                    AudioPlayerService.this.registerClient(message);
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE:
                {

                    AudioPlayerService.this.updatePlayState();
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE:
                {

                    AudioPlayerService.this.updatePauseState();
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE:
                {

                    AudioPlayerService.this.updateStopState();
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_SET_STREAM_URL:
                {

                    AudioPlayerService.this.updateStreamUrl(message);
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_PLAY_STREAM:
                {

                    AudioPlayerService.this.player.play();
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM:
                {

                    AudioPlayerService.this.player.pause();
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_STOP_STREAM:
                {

                    AudioPlayerService.this.player.stop();
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM:
                {

                    AudioPlayerService.this.player.destroy();
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE:
                {

                    // The toggle reads the player's own playing flag, not this service's state
                    // field.
                    if(enableExternalControls) {

                        if (AudioPlayerService.this.player.isPlaying()) {

                            AudioPlayerService.this.player.pause();

                        } else {

                            AudioPlayerService.this.player.play();

                        }

                    }

                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY:
                {

                    if(enableExternalControls) {

                        AudioPlayerService.this.player.play();

                    }

                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE:
                {

                    if(enableExternalControls) {

                        AudioPlayerService.this.player.pause();

                    }
                    

                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_REMOTE_STOP:
                {

                    if(enableExternalControls) {

                        // Remote stop force-stops the player and takes down the UI straight away
                        // instead of waiting for a stop state message.
                        AudioPlayerService.this.player.forceStop();
                        AudioPlayerService.this.updateStopState();

                    }

                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_ENABLE_EXTERNAL_CONTROLS:
                {

                    AudioPlayerService.this.enableExternalControls = true;
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_DISABLE_EXTERNAL_CONTROLS:
                {

                    AudioPlayerService.this.enableExternalControls = false;
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED:
                {

                    AudioPlayerService.this.pausedActivity = false;
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED:
                {

                    AudioPlayerService.this.pausedActivity = true;
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND:
                {

                    AudioPlayerService.this.enableResumeInBackground = true;
                    break;

                }
                case MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND:
                {

                    AudioPlayerService.this.enableResumeInBackground = false;
                    break;

                }
                case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST:
                {

                    AudioPlayerService.this.updateTrackInfo(message);
                    break;

                }
                case MediaConstants.MESSAGE_UPDATE_ARTWORK_REQUEST:
                {

                    AudioPlayerService.this.updateArtwork();
                    break;

                }
                case MediaConstants.MESSAGE_END_SERVICE_REQUEST:
                {

                    AudioPlayerService.this.endService();
                    break;

                }
                // Unknown codes go to Handler's default handling, which ignores them.
                default:
                {

                    super.handleMessage(message);
                    break;

                }

            }

        }

    }

    /**
     * Turns local broadcast orders into remote messages for the handler and drops quick repeats of
     * the same order.
     */
    private final class OrderReceiver extends BroadcastReceiver {

        private String lastOrderReceived;
        private long   lastActionTime;

        public OrderReceiver() {

            this.lastOrderReceived = "";
            this.lastActionTime = System.currentTimeMillis();

        }

        public void onReceive(Context context, Intent intent) {

            try {

                long time = System.currentTimeMillis();
                // A missing extra gives null, which throws on equals and is swallowed, so such a
                // broadcast does nothing.
                String order = intent.getStringExtra("com.renlelix.mobile.plugins.media.action.ORDER_KEY");

                // Repeats of the same order within 750 ms are ignored
                if(!order.equals(this.lastOrderReceived) || (time - this.lastActionTime) > 750) {

                    // A dropped repeat does not move lastActionTime. Example: TOGGLE at 0 ms and
                    // again at 500 ms runs once, and a third at 1300 ms runs because 800 ms have
                    // passed since the last accepted one. PLAY then PAUSE 100 ms apart both run
                    // because the orders differ.
                    this.lastActionTime = time;
                    this.lastOrderReceived = order;

                    // Any other order still updates the repeat filter but sends nothing.
                    if(order.equals("com.renlelix.mobile.plugins.media.action.TOGGLE_PLAYBACK")) {

                        AudioPlayerService.this.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE);

                    } else if(order.equals("com.renlelix.mobile.plugins.media.action.PLAY")) {

                        AudioPlayerService.this.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY);

                    } else if(order.equals("com.renlelix.mobile.plugins.media.action.PAUSE")) {

                        AudioPlayerService.this.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE);

                    } else if(order.equals("com.renlelix.mobile.plugins.media.action.STOP")) {

                        AudioPlayerService.this.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_STOP);

                    }

                }

            } catch(Throwable t) { }

        }

    }

    private enum State {
        Stopped, Playing, Paused
    };

    /**
     * Runs on its own thread. It downloads the whole image into memory, reads only its bounds to
     * pick sample sizes, then stores the results on the service if the service still exists and
     * still wants this URL. The weak reference lets the service be collected while a slow download
     * runs.
     */
    private final static class ArtworkDownloadTask implements Runnable {

        String imageUrl;
        WeakReference<AudioPlayerService> audioPlayerServiceRef;

        ArtworkDownloadTask(String url, AudioPlayerService service) {
            
            this.imageUrl = url;
            this.audioPlayerServiceRef = new WeakReference<AudioPlayerService>(service);
            
        }

        public void run() {

            InputStream inputStream  = null;
            ByteArrayOutputStream outputStream = null;
            byte[] imageBuffer = null;
            int imageSampleSize = 1;
            int iconSampleSize  = 1;

            try {

                // A null or malformed URL, or any network error, ends in the catch with no image.
                inputStream  = (new URL(this.imageUrl)).openStream();
                outputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[4096];
                int bytesRead;

                while((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {

                    outputStream.write(buffer, 0, bytesRead);

                }

                outputStream.flush();

                imageBuffer = outputStream.toByteArray();

            } catch(Throwable e) {

                imageBuffer = null;

            } finally {

                if(inputStream != null) {

                    try {

                        inputStream.close();

                    } catch(Throwable t) { }

                }

                if(outputStream != null) {

                    try {

                        outputStream.close();

                    } catch(Throwable t) { }

                }

            }

            AudioPlayerService audioPlayerService = this.audioPlayerServiceRef.get();

            if(imageBuffer != null) {

                // Targets are in dp, 512 for the large artwork and 64 for the icon, and are
                // converted to pixels for the screen. If the service is gone or the conversion
                // throws, the image target goes back to 512 pixels.
                int idealImageSize = 512;
                int idealIconSize  = 64;

                try {

                    idealImageSize = (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, idealImageSize, audioPlayerService.getResources().getDisplayMetrics());

                    idealIconSize  = (int)TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, idealIconSize, audioPlayerService.getResources().getDisplayMetrics());

                } catch(Throwable t) {

                    idealImageSize = 512;

                }

                try {

                    imageSampleSize = 1;
                    iconSampleSize  = 1;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    // Undecodable data leaves them at -1, so no sampling happens.
                    BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);

                    // Example at one pixel per dp with a 2000x1500 image: imageSize is 1500 and
                    // sampledSize is 750. For the image, 750 is over 512, so the size becomes 2
                    // and 375 stops the loop. For the icon, 750, 375, 187 and 93 all exceed 64, so
                    // it ends at 16. Testing half the short side keeps the decoded short side
                    // (1500/2 = 750, 1500/16 = 93) above each target.
                    int imageSize = Math.min(options.outWidth, options.outHeight);
                    int sampledSize = imageSize / 2;

                    if(imageSize > idealImageSize) {

                        while((sampledSize / imageSampleSize) > idealImageSize) {

                            imageSampleSize *= 2;

                        }

                    }

                    if(imageSize > idealIconSize) {

                        while((sampledSize / iconSampleSize) > idealIconSize) {

                            iconSampleSize *= 2;

                        }

                    }

                } catch(Throwable t) {

                    imageSampleSize = 1;
                    iconSampleSize  = 1;

                }

            }

            // Read again after the slow work, since the service may have been collected in the
            // meantime.
            audioPlayerService = this.audioPlayerServiceRef.get();

            if(audioPlayerService != null) {

                // These fields are written from the download thread, under the service's lock and
                // only while the track still has this artwork, so an older track's download is
                // dropped. The redraw happens on the handler thread only after message 23 arrives.
                synchronized(SYNC_LOCK) {

                    // TextUtils.equals treats two nulls as equal. A failed download also reaches
                    // this point, with null bytes and sample sizes of 1, and so clears any stored
                    // artwork.
                    if(TextUtils.equals(this.imageUrl, audioPlayerService.trackArtwork)) {

                        audioPlayerService.artworkImageData = imageBuffer;
                        audioPlayerService.artworkImageSampleSize = imageSampleSize;
                        audioPlayerService.artworkIconSampleSize  = iconSampleSize;
                        audioPlayerService.sendServiceRequest(MediaConstants.MESSAGE_UPDATE_ARTWORK_REQUEST);

                    }

                }

            }

        }

    }
    
}
