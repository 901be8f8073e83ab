/*
 * Holds one static Otto Bus created with ThreadEnforcer.ANY. Subscribers run on the posting
 * thread, so handlers that touch views must switch to the main thread themselves.
 */
package com.zalrolix.fplib.tools;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The photo picker's one event bus (Otto). Events may be posted from any thread.
 */
public class EventBus {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    protected EventBus() {
    }

    public static Bus getDefault() {
        return BUS;
    }
}
