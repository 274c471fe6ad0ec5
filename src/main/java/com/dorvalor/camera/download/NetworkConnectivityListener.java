/*
 * Keeps one app-wide listener that does nothing until startListening has run. After that, each
 * connectivity broadcast re-reads the active network and then posts every registered handler the
 * message code it was registered with. state and networkInfo are volatile, so the getters see the
 * last read from any thread. The handler map is guarded by its own lock, so registering and
 * unregistering cannot interleave with a broadcast walking the map.
 */
package com.dorvalor.camera.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches connectivity changes and sends each registered handler its message on every change.
 * One instance for the whole app.
 */
public class NetworkConnectivityListener {

    public enum State {
        UNKNOWN, CONNECTED, NOT_CONNECTED
    }

    private static NetworkConnectivityListener listener;

    /**
     * Keyed by handler, so registering the same handler again replaces its message code instead of
     * adding a second message.
     */
    private final HashMap<Handler, Integer> handlers = new HashMap<Handler, Integer>();
    private Context context;
    private boolean listening = false;
    /**
     * Stays UNKNOWN until startListening reads the network for the first time.
     */
    private volatile State state = State.UNKNOWN;
    private volatile NetworkInfo networkInfo;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            // The state is read before the handlers are told, so a handler that calls getState or
            // getNetworkInfo sees the new values.
            readNetworkState();
            synchronized (handlers) {
                for (Map.Entry<Handler, Integer> entry : handlers.entrySet()) {
                    Handler handler = entry.getKey();
                    handler.sendMessage(handler.obtainMessage(entry.getValue()));
                }
            }
        }
    };

    public static synchronized NetworkConnectivityListener getNetWorkListener() {
        if (listener == null) {
            listener = new NetworkConnectivityListener();
        }
        return listener;
    }

    /**
     * Starts watching; later calls are ignored.
     */
    public synchronized void startListening(Context context) {
        if (!listening) {
            // readNetworkState uses this context, so it is set before the first read and before
            // the receiver is registered.
            this.context = context.getApplicationContext();
            readNetworkState();
            this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            listening = true;
        }
    }

    public void registerHandler(Handler handler, int what) {
        synchronized (handlers) {
            handlers.put(handler, what);
        }
    }

    public void unregisterHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    public State getState() {
        return state;
    }

    /**
     * The active network at the last change, or null when there is none.
     */
    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    private void readNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as NOT_CONNECTED, and so does having
        // no active network at all.
        state = (networkInfo != null && networkInfo.isConnected()) ? State.CONNECTED : State.NOT_CONNECTED;
    }
}
