/*
 * Forwards each broadcast it receives, as the notify argument, to every observer of its
 * Observable. Which broadcasts arrive depends on how the receiver is registered.
 */
package com.zalrolix.fplib.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * Tells its observers when the network connection changes.
 */
public class NetConnectionChangedReceiver extends BroadcastReceiver {
    private final ConnectionObservable observable = new ConnectionObservable();

    public Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observable.changed(intent);
    }

    private static class ConnectionObservable extends Observable {
        void changed(Intent intent) {
            // Must come first: Observable.notifyObservers does nothing unless the changed flag is
            // set, and it clears that flag afterwards.
            setChanged();
            notifyObservers(intent);
        }
    }
}
