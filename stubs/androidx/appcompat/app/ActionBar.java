// Stand-in for androidx.appcompat.app.ActionBar (appcompat AAR): hands each call on to the
// activity's framework action bar. The code also calls some members by short names: b(boolean)
// setDisplayHomeAsUpEnabled, a(boolean) setDisplayShowHomeEnabled, d(boolean)
// setDisplayShowTitleEnabled, e(boolean) setHomeButtonEnabled, c(int) setTitle, d(int)
// setNavigationMode, b(int) setSelectedNavigationItem, a(int, int) setDisplayOptions, e(int)
// setHomeAsUpIndicator, e() isShowing.
package androidx.appcompat.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

@SuppressWarnings("deprecation")
public class ActionBar {
    public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;

    private final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setCustomView(View view) {
        mBar.setCustomView(view);
    }


    public void setCustomView(int resId) {
        mBar.setCustomView(resId);
    }

    public View getCustomView() {
        return mBar.getCustomView();
    }

    public void setIcon(int resId) {
        mBar.setIcon(resId);
    }

    public void setIcon(Drawable icon) {
        mBar.setIcon(icon);
    }


    public void setTitle(CharSequence title) {
        mBar.setTitle(title);
    }

    public void setTitle(int resId) {
        mBar.setTitle(resId);
    }

    public CharSequence getTitle() {
        return mBar.getTitle();
    }

    public void setSubtitle(CharSequence subtitle) {
        mBar.setSubtitle(subtitle);
    }

    public void setSubtitle(int resId) {
        mBar.setSubtitle(resId);
    }

    public void setDisplayOptions(int options) {
        mBar.setDisplayOptions(options);
    }

    public void setDisplayOptions(int options, int mask) {
        mBar.setDisplayOptions(options, mask);
    }



    public void setDisplayShowHomeEnabled(boolean showHome) {
        mBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mBar.setHomeButtonEnabled(enabled);
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        mBar.setHomeAsUpIndicator(indicator);
    }

    public void setHomeAsUpIndicator(int resId) {
        mBar.setHomeAsUpIndicator(resId);
    }

    public void setBackgroundDrawable(Drawable d) {
        mBar.setBackgroundDrawable(d);
    }

    public void setNavigationMode(int mode) {
        mBar.setNavigationMode(mode);
    }

    /**
     * In standard mode this stub silently drops the call, whereas appcompat's own action bar
     * throws IllegalStateException because standard mode has no item to select.
     */
    public void setSelectedNavigationItem(int position) {
        // Only list and tab modes have items to select.
        if (mBar.getNavigationMode() != NAVIGATION_MODE_STANDARD) {
            mBar.setSelectedNavigationItem(position);
        }
    }

    public void setElevation(float elevation) {
        mBar.setElevation(elevation);
    }


    public int getHeight() {
        return mBar.getHeight();
    }

    public void show() {
        mBar.show();
    }

    public void hide() {
        mBar.hide();
    }

    public boolean isShowing() {
        return mBar.isShowing();
    }

    public Context getThemedContext() {
        return mBar.getThemedContext();
    }

    // ---- the short names the code calls ----

    public void a(boolean showHome) {
        setDisplayShowHomeEnabled(showHome);
    }

    public void b(boolean showHomeAsUp) {
        setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void d(boolean showTitle) {
        setDisplayShowTitleEnabled(showTitle);
    }

    public void e(boolean enabled) {
        setHomeButtonEnabled(enabled);
    }

    public void c(int resId) {
        setTitle(resId);
    }

    public void d(int mode) {
        setNavigationMode(mode);
    }

    public void b(int position) {
        setSelectedNavigationItem(position);
    }

    public void e(int resId) {
        setHomeAsUpIndicator(resId);
    }

    public boolean e() {
        return isShowing();
    }

    public void a(int options, int mask) {
        setDisplayOptions(options, mask);
    }
}
