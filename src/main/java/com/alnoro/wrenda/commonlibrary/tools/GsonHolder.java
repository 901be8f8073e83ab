/*
 * Forwards to GsonHelper, so both names return the very same Gson instance.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import com.google.gson.Gson;

/** The shared Gson under the name some callers use; see {@link GsonHelper}. */
public class GsonHolder {

    public static Gson getGsonInstance() {
        return GsonHelper.getGsonInstance();
    }
}
