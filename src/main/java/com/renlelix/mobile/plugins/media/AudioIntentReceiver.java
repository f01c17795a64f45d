/*
 * Turns notification button presses and headset or media key presses into one local ORDER
 * broadcast whose ORDER_KEY extra names the playback order. Notification actions map straight to
 * an order. A media button counts only on key down, and its key code picks toggle, play, pause or
 * stop. Any other action or key leaves the order null and nothing is sent, and the broadcast goes
 * through LocalBroadcastManager, so only receivers registered with it in this process get it.
 */
package com.renlelix.mobile.plugins.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Receives the notification's buttons and the media buttons, and passes each on to
 * AudioPlayerService's OrderReceiver as a local order broadcast.
 */
public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any failure here is swallowed, including equals on a null action, so an odd intent sends
        // no order at all.
        try {

            String action = intent.getAction();
            String order = null;

            if(action.equals("com.renlelix.mobile.plugins.media.action.PLAY_PAUSE")) {

                order = "com.renlelix.mobile.plugins.media.action.TOGGLE_PLAYBACK";

            } else if(action.equals("com.renlelix.mobile.plugins.media.action.STOP")) {

                order = "com.renlelix.mobile.plugins.media.action.STOP";

            } else if(action.equals(Intent.ACTION_MEDIA_BUTTON)) {

                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key downs count, so one press gives one order
                if(keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    switch(keyEvent.getKeyCode()) {

                        // The headset hook toggles like play/pause, so a one-button headset can
                        // both start and pause the stream.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            order = "com.renlelix.mobile.plugins.media.action.TOGGLE_PLAYBACK";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            order = "com.renlelix.mobile.plugins.media.action.PLAY";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            order = "com.renlelix.mobile.plugins.media.action.PAUSE";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            order = "com.renlelix.mobile.plugins.media.action.STOP";
                            break;

                    }

                }

            }

            // Unknown actions, key ups, a missing key event and unmapped key codes all reach here
            // with order still null.
            if(order != null) {

                // The order name rides as an extra on one fixed action, so a single receiver
                // registration sees every kind of order.
                Intent orderIntent = new Intent("com.renlelix.mobile.plugins.media.action.ORDER");
                orderIntent.putExtra("com.renlelix.mobile.plugins.media.action.ORDER_KEY", order);
                LocalBroadcastManager.getInstance(context).sendBroadcast(orderIntent);

            }

        } catch(Throwable t) { }

    }

}
