/*
 * Hides the soft keyboard by handing the context and view to DisplayUtils.hideSoftKeyboard.
 */
package com.alnoro.wrenda.commonlibrary.tools.keyboard;

import android.content.Context;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

/** The soft keyboard. */
public class KeyboardUtils {

    public static void hideSoftKeyboard(Context context, View view) {
        DisplayUtils.hideSoftKeyboard(context, view);
    }
}
