// Stand-in for the Android music player sample's MediaButtonHelper (sample code, in no registry):
// registers the media button receiver with AudioManager.
package com.example.android.musicplayer;

import android.content.ComponentName;
import android.media.AudioManager;

public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
