// Stand-in for the Android music player sample's AudioFocusHelper (sample code, in no registry):
// requests and abandons music focus through AudioManager and hands focus changes on.
package com.example.android.musicplayer;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final MusicFocusable focusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    public boolean requestFocus() {
        return this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            this.focusable.onGainedAudioFocus();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            this.focusable.onLostAudioFocus(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            this.focusable.onLostAudioFocus(true);
        }
    }
}
