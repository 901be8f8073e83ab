// Stand-in helper shared by the SDK stand-ins: delivers callbacks on the main looper, as the real
// SDKs do.
package sdkstubs;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private MainThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
