// Stand-in for the Android music player sample's RemoteControlHelper (sample code, in no
// registry): registers the remote control client with AudioManager.
package com.example.android.musicplayer;

import android.media.AudioManager;

public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
    }
}
