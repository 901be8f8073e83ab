// Stand-in for androidx.core.view.GravityCompat (core AAR): the framework Gravity constants.
package androidx.core.view;

import android.view.Gravity;

public final class GravityCompat {
    public static final int START = Gravity.START;

    private GravityCompat() {
    }


}
