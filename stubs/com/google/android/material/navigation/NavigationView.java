// Stand-in for com.google.android.material.navigation.NavigationView (Material AAR): the drawer
// panel; here a FrameLayout that holds the drawer's own content views.
package com.google.android.material.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.FrameLayout;

public class NavigationView extends FrameLayout {
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private OnNavigationItemSelectedListener mListener;

    public NavigationView(Context context) {
        super(context);
    }

    /**
     * Menu and header attributes are ignored here, unlike Material, which inflates them.
     */
    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


}
