// Stand-in for androidx.appcompat.widget.PopupMenu (appcompat AAR): the framework PopupMenu.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

/**
 * Appcompat's real PopupMenu extends Object instead.
 */
public class PopupMenu extends android.widget.PopupMenu {
    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public PopupMenu(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
    }
}
