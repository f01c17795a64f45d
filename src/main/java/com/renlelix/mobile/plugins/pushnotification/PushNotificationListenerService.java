package com.renlelix.mobile.plugins.pushnotification;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives GCM messages and hands their data, with the sender, to the plugin, marked with whether
 * the app is in the background.
 */
public class PushNotificationListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		// The sender goes into the same bundle under "from", replacing any data key of that name.
		data.putString("from", from);
		// Sent as an int, 1 or 0, not a boolean.
		data.putInt("background", PushNotificationService.isInBackground() ? 1 : 0);
		PushNotificationService.onReceiveNotification(data);
	}

}
