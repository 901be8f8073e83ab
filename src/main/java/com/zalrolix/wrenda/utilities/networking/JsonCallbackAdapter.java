/*
 * Adapts RequestMerger.handleSuccess to RxJava's Consumer. It captures seven values at
 * construction, and on each emission it passes them, with the emission cast to JSONObject, to that
 * one static call.
 */
package com.zalrolix.wrenda.utilities.networking;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.zalrolix.wrenda.info.DoneCallback;
import io.reactivex.functions.Consumer;
import org.json.JSONObject;

public final class JsonCallbackAdapter implements Consumer {
    /**
     * The atomics, list and disposable are held by reference, so every adapter built from the same
     * instances shares their flag, count and contents.
     */
    public final AtomicBoolean flag;
    public final DoneCallback   doneCallback;
    public final List items;
    public final NetworkManager.NetworkCallback networkCallback;
    public final io.reactivex.disposables.CompositeDisposable disposable;
    public final boolean        relaunch;
    public final AtomicInteger  counter;

    public JsonCallbackAdapter(AtomicBoolean flag, DoneCallback doneCallback, List items, NetworkManager.NetworkCallback networkCallback, io.reactivex.disposables.CompositeDisposable disposable, boolean relaunch, AtomicInteger counter) {
        this.flag = flag;
        this.doneCallback = doneCallback;
        this.items = items;
        this.networkCallback = networkCallback;
        this.disposable = disposable;
        this.relaunch = relaunch;
        this.counter = counter;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // A non-JSONObject emission throws ClassCastException out of accept before handleSuccess
        // runs.
        RequestMerger.handleSuccess(this.flag, this.doneCallback, this.items, this.networkCallback, this.disposable, this.relaunch, this.counter, (JSONObject) obj);
    }
}
