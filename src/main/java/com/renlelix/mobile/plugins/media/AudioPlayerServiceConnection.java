/*
 * Client side of the Messenger link to AudioPlayerService. It binds to the service, registers its
 * own messenger as the reply target, and sends request codes that the current MXAudioPlayer turns
 * into messages. Codes sent before the binding is up are queued and flushed on connection, and
 * replies are handed to the current player. requestQueue also serves as the lock for the server
 * messenger and the queue.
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

import java.util.ArrayList;

public final class AudioPlayerServiceConnection extends Handler implements ServiceConnection {

    private Messenger clientMessenger;
    private Messenger serverMessenger;

    private ArrayList<Integer> requestQueue;

    private MXAudioPlayer currentPlayer;

    public AudioPlayerServiceConnection() {

        super();

        // Wraps this handler, so service replies arrive in handleMessage on the thread whose
        // looper this object was created on.
        this.clientMessenger = new Messenger(this);
        this.serverMessenger = null;

        this.requestQueue = new ArrayList<Integer>();

        this.currentPlayer = null;

    }

    public void connect(Context context) {

        Intent intent = new Intent(context.getApplicationContext(), AudioPlayerService.class);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);

    }

    public void disconnect(Context context) {

        try {

            context.unbindService(this);

        } catch(Throwable t) {}

    }

    public void onServiceConnected(ComponentName componentName, IBinder service) {

        // Registration goes first, so the service has its reply target before any queued request.
        // Queued codes are sent only when a player is set; otherwise they are cleared unsent. If
        // the registration send throws, the clear is skipped and the codes stay queued.
        synchronized(requestQueue) {

            this.serverMessenger = new Messenger(service);

            try {

                Message message = Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST);
                message.replyTo = this.clientMessenger;

                this.serverMessenger.send(message);

                if(this.currentPlayer != null) {

                    for(int request : this.requestQueue) {

                        this.sendServiceRequestHelper(request);

                    }

                }

                this.requestQueue.clear();

            } catch(Throwable t) {}

        }

    }

    public void onServiceDisconnected(ComponentName componentName) {

        synchronized(requestQueue) {

            this.serverMessenger = null;

        }

    }

    public void handleMessage(Message message) {

        // A reply the player does not handle, or any reply while no player is set, goes to
        // Handler's default handling.
        if(this.currentPlayer == null || !this.currentPlayer.handleServiceMessage(message)) {

            super.handleMessage(message);

        }

    }

    public void sendServiceRequest(int requestCode) {

        synchronized (requestQueue) {

            // When unbound, the code is queued even with no player. When bound but without a
            // player, the code is dropped.
            if (this.serverMessenger == null) {

                this.requestQueue.add(requestCode);

            } else if(this.currentPlayer != null) {

                this.sendServiceRequestHelper(requestCode);

            }

        }

    }

    private void sendServiceRequestHelper(int requestCode) {

        try {

            // The player builds the message, including any bundle, and a null result means nothing
            // is sent.
            Message message = this.currentPlayer.createMessageForService(requestCode);

            if(message != null) {

                this.serverMessenger.send(message);

            }

        } catch(Throwable t) {}

    }

    public void sendClientRequest(int requestCode) {

        // Posts to this same handler, so a client-side code is handled like a service reply.
        this.sendMessage(Message.obtain(null, requestCode));

    }

    public void setCurrentPlayer(MXAudioPlayer player) {

        this.currentPlayer = player;

    }

    public void deleteIfCurrentPlayer(MXAudioPlayer player) {

        // Compared by identity, so only the exact registered player clears the field.
        if(this.currentPlayer == player) {

            this.currentPlayer = null;

        }

    }

}
