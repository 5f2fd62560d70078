// Stand-in for the support library's LocalBroadcastManager (not served by any registry here):
// in-process delivery to the receivers whose IntentFilter matches, on the main thread; one per application.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering again replaces the receiver's filter here; the support library keeps each
        // filter given.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public boolean sendBroadcast(final Intent intent) {
        handler.post(() -> {
            ArrayList<BroadcastReceiver> targets = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<BroadcastReceiver, IntentFilter> e : receivers.entrySet()) {
                    if (e.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) targets.add(e.getKey());
                }
            }
            for (BroadcastReceiver receiver : targets) {
                synchronized (this) {
                    if (!receivers.containsKey(receiver)) continue;
                }
                receiver.onReceive(context, intent);
            }
        });
        // Always true here, unlike the support library, which returns false when no registered
        // filter matched.
        return true;
    }
}
