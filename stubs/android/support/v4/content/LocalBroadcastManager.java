// Stand-in for the Android support library's LocalBroadcastManager (served only by Google's Maven
// repository): broadcasts delivered inside this process, on the main thread, to every receiver
// whose IntentFilter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler;
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private final ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // One per application context, as the app has one per process
        if (instance == null || instance.context != context.getApplicationContext()) {
            // In this stub a different application context gets a new instance with no receivers,
            // while the support library keeps the first instance it makes for the whole process.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.receivers.add(receiver);
        this.filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = this.receivers.size() - 1; i >= 0; i--) {
            if (this.receivers.get(i) == receiver) {
                this.receivers.remove(i);
                this.filters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean delivered = false;
        for (int i = 0; i < this.receivers.size(); i++) {
            IntentFilter filter = this.filters.get(i);
            if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(this.context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                final BroadcastReceiver receiver = this.receivers.get(i);
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(LocalBroadcastManager.this.context, intent);
                    }
                });
                delivered = true;
            }
        }
        return delivered;
    }
}
