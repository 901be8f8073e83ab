// Stand-in for androidx.appcompat.widget.Toolbar (appcompat AAR): the framework Toolbar, so that
// setSupportActionBar can make it the activity's action bar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Reads framework android: attributes only, not appcompat's app: toolbar attributes.
 */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
