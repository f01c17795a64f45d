// Stand-in for Google Cloud Messaging's listener service base class (Google Play services, served
// only by Google's Maven repository): a received message's intent extras go to onMessageReceived,
// the sender ("from") as its own parameter and not in the data, as GCM hands them.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = (intent == null ? null : intent.getExtras());
        if (data != null) {
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
