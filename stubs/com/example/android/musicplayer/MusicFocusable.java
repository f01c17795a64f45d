// Stand-in for the Android music player sample's MusicFocusable (sample code, in no registry):
// what AudioFocusHelper tells when audio focus is gained or lost.
package com.example.android.musicplayer;

public interface MusicFocusable {

    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
