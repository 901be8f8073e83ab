/*
 * Lazily creates one Gson shared by the whole app, using double-checked locking.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import com.google.gson.Gson;

/** The one shared Gson of the app. */
public class GsonHelper {

    /**
     * volatile makes a Gson built by one thread fully visible to threads that skip the lock.
     */
    private static volatile Gson gson;

    public static Gson getGsonInstance() {
        if (gson == null) {
            synchronized (GsonHelper.class) {
                if (gson == null) {
                    gson = new Gson();
                }
            }
        }
        return gson;
    }
}
