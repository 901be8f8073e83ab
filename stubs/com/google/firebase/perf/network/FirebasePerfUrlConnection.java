// Stand-in for Firebase Performance's FirebasePerfUrlConnection: hands the connection back
// unchanged and keeps the instrumented URLs in memory.
package com.google.firebase.perf.network;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class FirebasePerfUrlConnection {
    private static final List<String> instrumentedUrls = new ArrayList<>();

    private FirebasePerfUrlConnection() {
    }

    /**
     * Returns the connection itself and records its URL; the real one wraps it.
     */
    public static Object instrument(Object connection) {
        if (connection instanceof URLConnection) {
            synchronized (instrumentedUrls) {
                instrumentedUrls.add(String.valueOf(((URLConnection) connection).getURL()));
            }
        }
        return connection;
    }

    public static List<String> getInstrumentedUrls() {
        synchronized (instrumentedUrls) {
            return new ArrayList<>(instrumentedUrls);
        }
    }
}
