/*
 * Builds and refreshes one media-player notification whose custom layout and view ids are looked
 * up by name at runtime. Callers set the context and service, push the title, artist, artwork
 * bytes and play state through the setters, then call update. update resolves the ids, builds or
 * reuses the RemoteViews and builder, and posts the result under a fixed id. While playing, the
 * service runs in the foreground with this notification; otherwise it leaves the foreground, and
 * dismissing the notification broadcasts a stop action. cancel removes the notification and clears
 * the cached views and track fields, so the next update rebuilds them.
 */
package com.renlelix.mobile.plugins.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 *
 * Helper class to show a custom rich notification for the audio player.
 *
 */
public class AudioPlayerNotification
{
    // Environment
    private Context context                     = null;
    private Service service                     = null;

    // Notification creation
    private NotificationCompat.Builder notificationBuilder = null;
    private RemoteViews notificationView        = null;

    /**
     * Guards the name lookup; until it runs every id below stays 0, and getIdentifier also returns
     * 0 for a name it cannot find.
     */
    private boolean areResourceIdentifersSet  = false;
    private int drawableIconResId               = 0;
    private int drawableArtworkResId            = 0;
    private int layoutMxAudioNotificationResId  = 0;
    private int idNotificationArtworkResId      = 0;
    private int idNotificationButtonPlayResId   = 0;
    private int idNotificationTextTitleResId    = 0;
    private int idNotificationTextArtistResId   = 0;

    private String trackTitle                   = null;
    private String trackArtist                  = null;
    private byte[] trackArtwork                 = null;
    /**
     * Pending artwork set by setTrackArtwork; initializeBuilder copies it into trackArtwork and
     * compares the two by reference to decide whether to decode again.
     */
    private byte[] newTrackArtwork;
    /**
     * Downsampling factor for BitmapFactory, so 4 decodes at a quarter of the width and height
     * (1/16 of the pixels).
     */
    private int newSampleSize                   = 1;
    private boolean playing                     = false;

    /**
     * The lookup runs at most once per instance; with a null context the flag stays false, so a
     * later call retries.
     */
    private void setResourceIdentifiers(Context context)
    {
        if (areResourceIdentifersSet == false && context != null)
        {
            Resources res           = context.getResources();
            String packageName      = context.getPackageName();
            drawableIconResId               = res.getIdentifier("mx_audio_icon", "drawable", packageName);
            drawableArtworkResId            = res.getIdentifier("mx_audio_artwork", "drawable", packageName);
            layoutMxAudioNotificationResId  = res.getIdentifier("mx_audio_notification", "layout", packageName);
            idNotificationArtworkResId      = res.getIdentifier("notification_artwork", "id", packageName);
            idNotificationButtonPlayResId   = res.getIdentifier("notification_button_play", "id", packageName);
            idNotificationTextTitleResId    = res.getIdentifier("notification_text_title", "id", packageName);
            idNotificationTextArtistResId   = res.getIdentifier("notification_text_artist", "id", packageName);

            areResourceIdentifersSet = true;
        }
    }

    /**
     * Needs a non-null context and resolved ids. The RemoteViews and its play-button intent are
     * created once and reused, and each call rewrites only the button icon, texts and artwork.
     */
    private void initializeBuilder()
    {
        String packageName = context.getPackageName();

        // Remote Views
        if (notificationView == null)
        {
            // Customized notification
            notificationView = new RemoteViews(packageName, layoutMxAudioNotificationResId);

            // Play Intent
            Intent buttonPlayIntent = new Intent(this.context, AudioIntentReceiver.class);
            buttonPlayIntent.setAction("com.renlelix.mobile.plugins.media.action.PLAY_PAUSE");
            // Request code 0 is shared with the STOP intent below, but the actions differ, so the
            // system keeps them as separate PendingIntents.
            PendingIntent buttonPlayPendingIntent = PendingIntent.getBroadcast(this.context, 0, buttonPlayIntent, 0);
            notificationView.setOnClickPendingIntent(idNotificationButtonPlayResId, buttonPlayPendingIntent);
        }

        // Set dynamic components
        notificationView.setImageViewResource(idNotificationButtonPlayResId, this.playing? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        notificationView.setTextViewText(idNotificationTextTitleResId, this.trackTitle);
        notificationView.setTextViewText(idNotificationTextArtistResId, this.trackArtist);

        Bitmap bitmap = null;
        // Reference comparison: passing the same array object again counts as unchanged and skips
        // decoding, while a new array holding equal bytes is decoded again.
        boolean trackArtworkHasChanged = (trackArtwork != newTrackArtwork);
        trackArtwork = newTrackArtwork;
        if (trackArtworkHasChanged && trackArtwork != null)
        {
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = this.newSampleSize;

                // Any decode failure, including running out of memory, is swallowed and leaves
                // bitmap null.
                bitmap = BitmapFactory.decodeByteArray(trackArtwork, 0, trackArtwork.length, options);
            } catch (Throwable t) {}
        }

        // If the artwork changed but decoding failed, neither branch runs and the reused view
        // keeps its previous image. Unchanged non-null artwork also keeps the bitmap set earlier,
        // while null artwork resets to the default drawable on every call.
        if (trackArtworkHasChanged && bitmap != null)
        {
            notificationView.setImageViewBitmap(idNotificationArtworkResId, bitmap);
        }
        else if (trackArtwork == null)
        {
            notificationView.setImageViewResource(idNotificationArtworkResId, drawableArtworkResId);
        }

        // Builder
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(this.context);
        }

        // Set text
        StringBuilder ticker = new StringBuilder();
        // The artist is added only when non-empty, so "Song" with "Band" gives the ticker "Song -
        // Band", and with an empty artist it gives just "Song".
        ticker.append(trackTitle);
        if (trackArtist != null && trackArtist.length() > 0)
        {
            ticker.append(" - ").append(trackArtist);
        }

        // Notification Builder
        notificationBuilder
                .setSmallIcon(drawableIconResId)
                .setTicker(ticker.toString())
                .setOngoing(playing)
                .setContentTitle(trackTitle)
                .setContentText(trackArtist)
                .setContent(notificationView);

        // Tapping the notification opens the app's launch activity
        if (context != null)
        {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            // FLAG_UPDATE_CURRENT makes each update replace the extras of any existing matching
            // PendingIntent instead of creating a new one.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentPendingIntent);
        }

        // Delete Intent: none while playing, stop the audio when dismissed otherwise
        if (playing)
        {
            // While playing, the notification is ongoing as well, so it cannot be swiped away and
            // has nothing to broadcast on delete.
            notificationBuilder.setDeleteIntent(null);
        }
        else
        {
            Intent stopAudioIntent = new Intent(this.context, AudioIntentReceiver.class);
            stopAudioIntent.setAction("com.renlelix.mobile.plugins.media.action.STOP");
            PendingIntent stopAudioPendingIntent = PendingIntent.getBroadcast(this.context, 0, stopAudioIntent, 0);
            notificationBuilder.setDeleteIntent(stopAudioPendingIntent);
        }
    }

    // ----------------------------------------------------------------------

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setService(Service service)
    {
        this.service = service;
    }

    public void setTrackTitle(String trackTitle)
    {
        this.trackTitle = trackTitle;
    }

    public void setTrackArtist(String trackArtist)
    {
        this.trackArtist = trackArtist;
    }

    /**
     * A sampleSize of 0 or less keeps the previous factor, and null artwork makes the next update
     * show the default drawable.
     */
    public void setTrackArtwork(byte[] trackArtwork, int sampleSize)
    {
        this.newTrackArtwork = trackArtwork;
        if (sampleSize > 0)
        {
            this.newSampleSize = sampleSize;
        }
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    /**
     * setContext and setService must be called first; the setters only store values, and nothing
     * is shown until this call.
     */
    public void update()
    {
        setResourceIdentifiers(this.context);
        initializeBuilder();

        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();

        // Sticky notifications
        if (this.playing)
        {
            // Uses the same id as the notify call below, so both refer to the same notification.
            service.startForeground(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, notification);
        }
        else
        {
            // Passing false leaves the notification visible; notify then reposts it with the
            // paused state and the stop-on-dismiss intent.
            service.stopForeground(false);
        }

        // Show notification
        notificationManager.notify(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, notification);
    }

    public void cancel()
    {
        // Cancel current notification if it exist and is set
        if (this.context != null)
        {
            NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID);
        }

        // Make sure the service is not sticky anymore
        if (this.service != null)
        {
            // Passing true also removes the foreground notification.
            service.stopForeground(true);
        }

        // Dropping the views and builder makes the next initializeBuilder recreate them and the
        // play intent. newTrackArtwork is kept while trackArtwork becomes null, so pending artwork
        // counts as changed and is decoded again; playing is not reset.
        notificationView = null;
        notificationBuilder = null;
        trackTitle = null;
        trackArtist = null;
        trackArtwork = null;
    }
}
