/*
 * Hosts the my-books screen inside the drawer base activity. onCreate picks the start tab from
 * intent extras and stored book state, builds a WDProjectsFragment with those arguments and
 * attaches it to root_layout. Later events are routed into that fragment: back key presses go to
 * its handleBackPressed, rename results are forwarded to WDMyProjectBookListFragment children, and
 * the up action ends the list's delete mode before it leaves the screen. Static flags shared with
 * other screens (isOpen, HomeFragment.showCartBadge, WDMyProjectBookListFragment.deleteModeActive)
 * are read or written here, and a "notification_info" extra is shown in an alert once the screen
 * is built.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.Navigation;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendafr.R;

import java.util.List;

public class WDMyProjectsActivity extends FBYDrawerBaseActivity {
    /**
     * Static so other screens can read it without a reference; set to true at the end of onCreate.
     */
    public static boolean isOpen = false;
    /**
     * Null until onCreate builds it and again after releaseDrawer, so the null check in onCreate
     * decides whether a new fragment is built.
     */
    private WDProjectsFragment projectsFragment;

    @Override protected void initContent() {
        setContentView(R.layout.activity_choose_photo_book);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager.requestUpdate();
        HomeFragment.showCartBadge = false;

        if (projectsFragment == null) {
            Bundle bundle = null;
            if (getIntent() != null) {
                // process argument
                List<PhotoBookManager.BookRecord> inProgressBooks = PhotoBookManager.getInstance().loadBookRecords();
                boolean hasUnreadGBooks = PremadeBookManager.getInstance().hasUnreadBooks();
                boolean hasShownMyBookTab = PremadeBookManager.getInstance().hasBooks();
                String from = "";
                if (getIntent() != null) {
                    from = getIntent().getStringExtra("fromWhere");
                }
                // A "fromWhere" of "mybooks", in any letter case, records the plain class name as
                // the screen name; any other value, including none, appends "Purchased".
                if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("mybooks")) {
                    setTitle(AppStrings.getString(R.string.TXT_MY_BOOKS));
                    FragmentNavigator.setScreenName(WDMyProjectsActivity.class.getName());
                }else {
                    FragmentNavigator.setScreenName(WDMyProjectsActivity.class.getName() + "Purchased");
                }

                // Create my project bundle

                String subjump = getIntent().getStringExtra("subjump");
                // Default tab when the intent names none. The first test needs hasUnreadGBooks to
                // be false, so the group after it reduces to: no premade books, no loaded record
                // list, or at least one in-progress record. Example: no unread books, premade
                // books present and an empty record list gives "freeprintsbooks"; the same with
                // one in-progress record gives "inprogress"; any unread book gives
                // "freeprintsbooks".
                if (TextUtils.isEmpty(subjump)) {
                    if (! hasUnreadGBooks && (hasUnreadGBooks || ! hasShownMyBookTab || inProgressBooks == null || inProgressBooks.size() > 0)) {
                        subjump = "inprogress";
                    } else {
                        subjump = "freeprintsbooks";
                    }
                }

                boolean showPreamdeBooks = getIntent().getBooleanExtra("show_premadebook_tab", false);
                // The premade-books tab is turned on whenever PremadeBookManager reports books,
                // whatever the extra said.
                if (!showPreamdeBooks && hasShownMyBookTab)
                    showPreamdeBooks = true;
                if (subjump != null) {
                    bundle = new Bundle();
                    bundle.putString("subjump", subjump);
                    bundle.putBoolean("show_premadebook_tab", showPreamdeBooks);
                    // order_item is forwarded only when non-empty, so the fragment sees either a
                    // real value or no key.
                    if(!TextUtils.isEmpty(getIntent().getStringExtra("order_item"))){
                        bundle.putString("order_item", getIntent().getStringExtra("order_item"));
                    }
                }
            }
            projectsFragment = WDProjectsFragment.newInstacne(this, bundle);
        }
        // Runs on every onCreate; showFragment either shows an already-added fragment or adds it.
        showFragment(projectsFragment);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setTitle(AppStrings.getString(R.string.TXT_MY_BOOKS));

        // Records that the my-books tab and banner have been seen, so later reads of these keys
        // return true.
        AppPreferences.instance().putBoolean("premade_books_hasmybooksshown", true);
        AppPreferences.instance().putBoolean("premade_books_hasbannershown", true);

        isOpen = true;
        // Reads extras from the launching intent, after the fragment transaction has been
        // committed.
        processNotification(getIntent());
    }

    /**
     * Rename results come back to this activity rather than to the nested list fragment. They are
     * passed by hand to every WDMyProjectBookListFragment in the projects fragment's child
     * manager. Other request codes and null data are ignored, and an exception in one child is
     * printed while the loop goes on.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == WDMyProjectsSingleBookActivity.renameRequestCode && data != null && projectsFragment != null){

            FragmentManager fm = projectsFragment.getChildFragmentManager();
            if (fm == null)
                return;
            if (fm.getFragments() != null && fm.getFragments().size() > 0) {
                List<Fragment> fragments = fm.getFragments();
                for (Fragment fragment : fragments) {
                    if(fragment instanceof WDMyProjectBookListFragment) {
                        try {
                            ((WDMyProjectBookListFragment)fragment).onActivityResult(requestCode, resultCode, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && projectsFragment != null) {
            // When the fragment reports that it consumed the back press, returning true skips the
            // activity's default back handling.
            if (projectsFragment.handleBackPressed()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Up/home works in two modes. While the list is in delete mode, it ends the action mode on
     * each book-list child, clears the static flag and stays on this screen. Otherwise it switches
     * to the home activity with a slide-in animation. Any exception is reported through
     * PhotobookLogger instead of being thrown.
     */
    @Override public void navigateHome() {
        try {
            if(WDMyProjectBookListFragment.deleteModeActive) {
                if (projectsFragment != null) {
                    FragmentManager fm = projectsFragment.getChildFragmentManager();
                    if (fm != null && fm.getFragments() != null && fm.getFragments().size() > 0) {
                        List<Fragment> fragments = fm.getFragments();
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof WDMyProjectBookListFragment) {
                                try {
                                    ((WDMyProjectBookListFragment)fragment).finishActionMode();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                // Cleared even when no child fragment was found, so the next press navigates home.
                WDMyProjectBookListFragment.deleteModeActive = false;
            } else {
                Navigation.switchToHomeActivity(this, true);
                overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /** Rebuilds the screen under the language just chosen in the settings. */
    public void reloadWithNewLocale() {
        recreate();
    }

    /** Leaves the settings page for the projects list. */
    public void closeSettings() {
        navigateHome();
    }

    /**
     * After a login change the app returns home through the language-update variant of the switch.
     */
    @Override public void onLoginStateChanged() {
        Navigation.switchToHomeActivityLanguageUpdated(this, true, true);
        overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
    }

    /**
     * Dropping the reference makes onCreate build a new fragment instead of reusing one tied to
     * the released drawer.
     */
    @Override protected void releaseDrawer() {
        super.releaseDrawer();
        projectsFragment = null;
    }

    @Override protected void onResume() {
        super.onResume();
        AnalyticsTracker.sendTaplyticsView(this, "MyBook-History");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * An already-added fragment is only shown. Otherwise any back-stack entry is popped first, and
     * the fragment is added to root_layout on the back stack. Either way, FragmentNavigator is
     * told the current fragment.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStack();
                if (FragmentNavigator.getHomeFragment() != null && FragmentNavigator.getHomeFragment().isHidden()) {
                    ft.hide(FragmentNavigator.getHomeFragment());
                }
            }
            ft.add(R.id.root_layout, fragment).addToBackStack(null);
        }
        try{
            // commit throws IllegalStateException once the activity state is saved; the fallback
            // commits anyway and accepts that this change may be lost on restore.
            ft.commit();
        } catch (IllegalStateException e){
            ft.commitAllowingStateLoss();
        }
        FragmentNavigator.setCurFragment(fragment);
    }

    private void processNotification(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("notification_info")) {
            String msg = bundle.getString("notification_info");
            // An empty message shows no dialog.
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Logger.info(WDMyProjectsActivity.class.getSimpleName(), "processNotification: " + msg);
            try {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
                aBuilder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                        .setMessage(msg)
                        .setPositiveButton(R.string.TXT_OK, null);

                aBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
