/*
 * Static helpers that activities call to open shared screens and to build and handle a common
 * options menu. CommangMenuOperation checks for the help id that CommonMenuCreation adds, while
 * the action item's id is left for each screen to handle.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrendafr.R;

/**
 * Screen helpers shared by the activities: the screen in front, the web page, sign-in and terms
 * screens, and the common options menu.
 */
public class AppContext {
    private AppContext() {
    }

    /** The activity in front, or the application when none is. */
    public static Context getCurrentContext() {
        Context context = FBYActivity.getContext();
        // Falls back to the last application instance when no activity is current; that context
        // cannot show windows such as dialogs.
        return context != null ? context : PurpleRainApp.getLastInstance();
    }

    public static void StartCommonWebViewActivity(Activity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The page and title travel as extras under these literal keys, so the receiving screen
        // has to read them under the same names.
        intent.putExtra("WebData", url);
        intent.putExtra("Title", title);
        activity.startActivity(intent);
    }

    public static void StartPolicyTermsActivity(Context context, Activity activity, int selectPage) {
        Intent intent = new Intent(context, PrivacyTermsActivity.class);
        intent.putExtra("SelectPage", selectPage);
        // The page number is also the request code, so onActivityResult can tell which page was
        // shown; a negative number starts the screen without a result.
        activity.startActivityForResult(intent, selectPage);
    }

    public static void SignWithEmail(Context context, Activity activity) {
        // The context builds the intent while the activity starts it.
        Intent intent = new Intent(context, SigninActivity.class);
        activity.startActivity(intent);
    }

    /** Adds one action item (Next, Done, Send...) with the id R.id.navigate_next that its screens handle. */
    public static void CommonMenuCreation(Menu menu, int titleId, int iconId) {
        MenuItem item = menu.add(0, R.id.navigate_next, 0, titleId);
        // -1 means text only; the item is always shown in the action bar, never in the overflow
        // menu.
        if (iconId != -1) {
            item.setIcon(iconId);
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /** Adds the help item when asked to. */
    public static void CommonMenuCreation(Menu menu, boolean withHelp) {
        if (withHelp) {
            MenuItem item = menu.add(0, R.id.menu_common_help, 0, R.string.core_help);
            item.setIcon(R.drawable.ic_help_livechat);
            // IF_ROOM lets the help item drop into the overflow menu when the bar is narrow.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Handles the items CommonMenuCreation adds: up closes the screen, help opens the help sheet.
     * True when the item was one of them.
     */
    public static boolean CommangMenuOperation(Context context, Activity activity, int requestCode, MenuItem item) {
        // android.R.id.home is the up button in the action bar.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        } else if (item.getItemId() == R.id.menu_common_help && activity instanceof FBYActivity) {
            ((FBYActivity) activity).showLiveChatHelpSheet();
            return true;
        }
        return false;
    }

    public static void CommonSetActionbarIcon(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Only the arrow drawable is changed; the screen still has to turn the up button on
            // itself.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);
        }
    }
}
