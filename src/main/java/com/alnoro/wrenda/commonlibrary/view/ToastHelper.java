/*
 * Builds toasts on the application context when the given context has one, else on the given
 * context. A null text shows as empty, and the resource form reads the text and then takes the
 * same path.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.widget.Toast;

/** Makes the app's toasts; callers show them. */
public class ToastHelper {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                text == null ? "" : text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
