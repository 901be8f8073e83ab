/*
 * Abstract drawer-menu base built on NestedScrollView. Subclasses supply the drawer operations,
 * fragment display and home detection. Built on those, this class provides showHome,
 * replaceFragment, refreshState and refreshContent, a recursive collapse of every
 * ExpandableListView inside it, and a single title-change listener fed from string resources.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.home.BaseHomeFragment;
import com.zalrolix.wrendafr.R;

abstract public class BaseDrawerMenuScrollView extends NestedScrollView {

    public BaseDrawerMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseDrawerMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Neither constructor here calls init, so each subclass has to call it itself.
     */
    protected abstract void init(Context context, AttributeSet attrs, int defStyle);

    //==============================================================================================
    // Layout and Parameter
    //==============================================================================================

    protected FBYDrawerBaseActivity activity = null;
    protected LayoutInflater layoutInflater;
    protected boolean enabled = true;
    protected int rootLayoutId = R.id.root_layout;
    protected Fragment curFragment;
    /**
     * Set by replaceFragment whenever a BaseHomeFragment is shown.
     */
    protected BaseHomeFragment homeFragment;

    public abstract void setDrawerLayout(DrawerLayout drawerLayout);

    protected abstract void setup();

    /**
     * True only on a tablet whose diagonal is at least 6.8 inches. A 7.0-inch tablet passes, a
     * 6.5-inch tablet does not, and a phone never does.
     */
    protected boolean meetsMinimumVersion() {
        return PurpleRainApp.getLastInstance().isTablet() && PurpleRainApp.getLastInstance().getRealDiagonalInches() >= 6.8f;
    }

    //==============================================================================================
    // Control
    //==============================================================================================

    public abstract void setCurFragment(Fragment fragment);

    public abstract Fragment getCurFragment();

    public abstract void openDrawer();

    public abstract void closeDrawer();

    public abstract boolean isHomeShowing();

    public abstract BaseHomeFragment getHomeFragment();

    public  void refresh() {}

    public void onEnterHome() {}

    public void onExitHome() {}

    public abstract void lockDrawer();

    public abstract void toggleDrawer();

    public abstract void setAccountInfoVisibility(final boolean value);

    public abstract void showFragment(Fragment fragment);

    public void setTitle(String str) {}

    /**
     * Shows the home fragment as the menu's content; the menu then enters home.
     */
    public void showHome() {
        // With no home fragment, nothing is shown and onEnterHome is not called.
        BaseHomeFragment home = getHomeFragment();
        if (home != null) {
            showFragment(home);
            onEnterHome();
        }
    }

    /**
     * Puts the fragment in place of the content. A home fragment becomes the menu's home.
     */
    public void replaceFragment(Fragment fragment) {
        // Only remembers the home fragment; onEnterHome is not called here, and refreshState
        // brings the menu in line later.
        if (fragment instanceof BaseHomeFragment) {
            homeFragment = (BaseHomeFragment) fragment;
        }
        showFragment(fragment);
    }

    /**
     * Brings the menu in line with the content shown: entering home or leaving it.
     */
    public void refreshState() {
        // Depends entirely on the subclass's isHomeShowing to choose the hook.
        if (isHomeShowing()) {
            onEnterHome();
        } else {
            onExitHome();
        }
    }

    /**
     * Shows the account rows for the current log-in and refreshes the menu's entries.
     */
    public void refreshContent() {
        setAccountInfoVisibility(AccountManager.hasLogin());
        refresh();
    }

    /**
     * Collapses every expanded group of the menu.
     */
    public void collapseAll() {
        collapseGroups(this);
    }

    /**
     * Walks the view tree depth-first and stops going down at an ExpandableListView, whose
     * children are its own rows. A list with no adapter is skipped.
     */
    private static void collapseGroups(View view) {
        if (view instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) view;
            if (list.getExpandableListAdapter() != null) {
                for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
                    list.collapseGroup(i);
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collapseGroups(group.getChildAt(i));
            }
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }
    //==============================================================================================
    // Custom Title Observable
    //==============================================================================================

    public interface OnTitleChangeListener {
        void onChangeTitle(String title);
    }

    private BaseDrawerMenuScrollView.OnTitleChangeListener titleListener = null;

    protected void changeTitle(int resId) {
        if (titleListener != null) {
            // A resId of 0 sends a null title. Any other id is resolved through activity, so
            // activity must be set before then. Nothing happens when no listener is registered.
            if (resId == 0) {
                titleListener.onChangeTitle(null);
            } else {
                titleListener.onChangeTitle(activity.getResources().getString(resId));
            }
        }
    }

    public BaseDrawerMenuScrollView.OnTitleChangeListener getTitleChangeListener() {
        return titleListener;
    }

    public void setTitleChangeListener(BaseDrawerMenuScrollView.OnTitleChangeListener listener) {
        titleListener = listener;
    }
}
