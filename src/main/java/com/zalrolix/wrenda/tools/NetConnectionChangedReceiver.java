package com.zalrolix.wrenda.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observable;

/**
 * Receives the connectivity broadcast and tells its observers whether the device is now online
 * (the Boolean argument of update).
 */
public class NetConnectionChangedReceiver extends BroadcastReceiver {
    private final NetworkObservable observable = new NetworkObservable();

    public Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            connected = info != null && info.isConnected();
        }
        observable.changed(connected);
    }

    private static class NetworkObservable extends Observable {
        void changed(boolean connected) {
            setChanged();
            notifyObservers(connected);
        }
    }
}
