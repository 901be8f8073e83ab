// Stand-in for androidx.core.view.ViewCompat (core AAR): hands on to the framework View.
package androidx.core.view;

import android.content.res.ColorStateList;
import android.view.View;

public class ViewCompat {
    protected ViewCompat() {
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static void setBackgroundTintList(View view, ColorStateList tintList) {
        view.setBackgroundTintList(tintList);
    }


}
