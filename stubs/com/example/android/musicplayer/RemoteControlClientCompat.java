// Stand-in for the Android music player sample's RemoteControlClientCompat (sample code, in no
// registry): the lock-screen remote control, handed on to android.media.RemoteControlClient.
package com.example.android.musicplayer;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

public class RemoteControlClientCompat {

    private final RemoteControlClient remoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        this.remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    public void setPlaybackState(int state) {
        this.remoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        this.remoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(this.remoteControlClient.editMetadata(startEmpty));
    }

    public RemoteControlClient getActualRemoteControlClientObject() {
        return this.remoteControlClient;
    }

    public static class MetadataEditorCompat {

        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor editor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            this.editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            this.editor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            this.editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            this.editor.apply();
        }
    }
}
