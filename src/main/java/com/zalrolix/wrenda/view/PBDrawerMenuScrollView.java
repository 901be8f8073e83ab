/*
 * Customizes the app's side drawer menu. It supplies the home fragment, switches account rows and
 * header sizes between signed-in and signed-out states, and routes menu taps to screens or
 * fragments. setAccountInfoVisibility sets every row for the login state and then calls
 * updateHolidayCardEntry, whose rules for the books and orders rows win over the branch above.
 * Three of the four handled taps run their navigation in a posted runnable, two of them 300 ms
 * later. showFragment2 and lockDrawer keep the static HomeFragment.showCartBadge flag and the
 * activity's cart container in step with whether the home fragment is current.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PADrawerMenuScrollView;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.NetworkAvailabilityChecker;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.workflow.pages.home.BaseHomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectBookListFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.tellafriend.FBYInviteAndEarnFragmentB;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;
import com.zalrolix.wrendafr.R;

import java.util.List;

public class PBDrawerMenuScrollView extends PADrawerMenuScrollView {

    /**
     * Created on the first invite tap and reused on later taps, so the same fragment instance is
     * shown each time.
     */
    private FBYInviteAndEarnFragmentB inviteFragment;

    public PBDrawerMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PBDrawerMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public BaseHomeFragment createHomeFragment() {
        return new HomeFragment();
    }
    /**
     * Signed in shows the account, deals and orders rows, hides login, greets the user with the
     * MENU_HI format and their first name, and sets a 74dp header with a 145x26dp logo. Signed out
     * reverses those rows, shows MENU_WELCOME with a -12dp bottom margin, and sets a 64dp header
     * with a 178x32dp logo. The invite row is hidden in both branches.
     */
    @Override
    public void setAccountInfoVisibility(boolean isLogin) {
        if (isLogin) {
            this.accountInfoLayout.setVisibility(View.VISIBLE);
            this.myDealsLayout.setVisibility(View.VISIBLE);
            this.loginLayout.setVisibility(View.GONE);
            this.accountLayout.setVisibility(View.VISIBLE);
            this.welcomeTitle.setText(String.format(AppStrings.getString(R.string.MENU_HI), AccountManager.getAccountFirstName()));
            this.remainingCountFrame.setVisibility(View.VISIBLE);
            // getParent returns null when pbLogoLayout is not attached, so the header height is
            // set only when a parent exists.
            ViewGroup parent = (ViewGroup)pbLogoLayout.getParent();
            if (parent != null) {
                parent.getLayoutParams().height = PageViewUtils.dipToPixels(74);
            }
            welcomeLogo.getLayoutParams().width = PageViewUtils.dipToPixels(145);
            welcomeLogo.getLayoutParams().height = PageViewUtils.dipToPixels(26);
            this.remainingCountText.setVisibility(View.VISIBLE);
            this.remainingTitle.setVisibility(View.VISIBLE);
            this.myOrdersLayout.setVisibility(View.VISIBLE);
            this.inviteEarnLayout.setVisibility(View.GONE);
        }
        else {
            this.accountInfoLayout.setVisibility(View.GONE);
            this.myDealsLayout.setVisibility(View.GONE);
            this.loginLayout.setVisibility(View.VISIBLE);
            this.accountLayout.setVisibility(View.GONE);
            this.welcomeTitle.setText(AppStrings.getString(R.string.MENU_WELCOME));
            ((ViewGroup.MarginLayoutParams)this.welcomeTitle.getLayoutParams()).bottomMargin = PageViewUtils.dipToPixels(-12);
            remainingCountFrame.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup)pbLogoLayout.getParent();
            if (parent != null) {
                parent.getLayoutParams().height = PageViewUtils.dipToPixels(64);
            }
            welcomeLogo.getLayoutParams().width = PageViewUtils.dipToPixels(178);
            welcomeLogo.getLayoutParams().height = PageViewUtils.dipToPixels(32);
            this.remainingCountText.setVisibility(View.GONE);
            this.remainingTitle.setVisibility(View.GONE);
            this.myOrdersLayout.setVisibility(View.GONE);
            this.inviteEarnLayout.setVisibility(View.GONE);
        }
        // update Holiday Card Entry
        updateHolidayCardEntry();
        bindSpringBoardItems();
    }

    /**
     * Books row is hidden only when the user is signed out and has no local book records. Orders
     * row is shown only when signed in and there is a local book or a non-empty last order number,
     * and then it copies the books row's visibility. Example: signed in, no local books, last
     * order set gives books visible and orders visible; signed out with one local book gives books
     * visible and orders gone.
     */
    private void updateHolidayCardEntry() {
        // A null list and an empty list both count as having no local book.
        boolean hasLocalBook = (PhotoBookManager.getInstance().loadBookRecords() != null && PhotoBookManager.getInstance().loadBookRecords().size() > 0);
        boolean hasPurchasedOrders = !TextUtils.isEmpty(AccountManager.getLastOrderNo());
        if (myBooksLayout != null) {
            if (!AccountManager.hasLogin() && !hasLocalBook) {
                myBooksLayout.setVisibility(View.GONE);
            } else {
                myBooksLayout.setVisibility(View.VISIBLE);
            }
        }
        if (myOrdersLayout != null) {
            if (!AccountManager.hasLogin() || !(hasLocalBook || hasPurchasedOrders))
                myOrdersLayout.setVisibility(View.GONE);
            else
                myOrdersLayout.setVisibility(myBooksLayout.getVisibility());
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the tapped view's id; ids not handled here go to the base drawer's
        // handler.
        switch (v.getId()) {
            case R.id.menu_inviteearn_layout: {
                // Continues only when the network check returns true and drawerLayout exists;
                // otherwise nothing is shown.
                if (NetworkAvailabilityChecker.checkNetworkAvailableAndAlert(getContext()) && null != drawerLayout) {
                    drawerLayout.c();
                    // Runs 300 ms later, creating the invite fragment once, showing it and setting
                    // the INVITE_FRIENDS title.
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (inviteFragment == null) {
                                inviteFragment = FBYInviteAndEarnFragmentB.newInstacne();
                            }
                            showFragment2(inviteFragment);
                            changeTitle(R.string.INVITE_FRIENDS);
                        }
                    }, 300);

                }
            } break;

            case R.id.menu_mybooks_layout: {
                if (drawerLayout != null) {
                    drawerLayout.c();
                    post(new Runnable() {
                        public void run() {
                            // Static flag set before the activity starts, so it already holds true
                            // when the projects screen is created.
                            WDProjectsFragment.pendingTabSwitch = true;
                            Intent intent = new Intent(activity, WDMyProjectsActivity.class);

                            List<PhotoBookManager.BookRecord> records = PhotoBookManager.getInstance().loadBookRecords();
                            boolean freeprintsBook = PremadeBookManager.getInstance().hasFreeprintsBooks();
                            boolean premadeBook = (PremadeBookManager.getInstance().hasBooks());
                            boolean hasLocalBook = (records != null && records.size() > 0);
                            // Opens the freeprintsbooks tab when free-prints books exist, or when
                            // premade books exist and the record list is non-null but empty; all
                            // other cases, a null record list included, open inprogress. Example:
                            // no free-prints books, premade books, zero records gives
                            // freeprintsbooks; the same with one local record gives inprogress.
                            if (freeprintsBook || (!freeprintsBook && premadeBook && records != null && !hasLocalBook)) {
                                intent.putExtra("subjump", "freeprintsbooks");
                            } else {
                                intent.putExtra("subjump", "inprogress");
                            }
                            // Tells the projects screen whether to offer the premade tab,
                            // independent of the subjump chosen above.
                            intent.putExtra("show_premadebook_tab", premadeBook);
                            intent.putExtra("fromWhere", "mybooks");
                            // FLAG_ACTIVITY_CLEAR_TOP reuses a WDMyProjectsActivity already in the
                            // task and removes activities above it instead of stacking another
                            // copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                            // Hosts other than BaseStartActivity are finished after the launch, so
                            // Back does not return to them; a BaseStartActivity host stays on the
                            // stack.
                            if (!(activity instanceof BaseStartActivity)) {
                                activity.finish();
                            }
                        }
                    });
                }
            } break;

            case R.id.menu_myorders_layout: {
                if (drawerLayout != null) {
                    drawerLayout.c();
                    drawerLayout.postDelayed(new Runnable() {
                        public void run() {
                            WDProjectsFragment.pendingTabSwitch = true;
                            Intent intent = new Intent(activity, WDMyProjectsActivity.class);

                            // Same launch path as My Books, but it always opens the purchased tab
                            // and runs 300 ms later rather than on the next post.
                            intent.putExtra("subjump", "purchased");
                            intent.putExtra("fromWhere", "myorders");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                            if (!(activity instanceof BaseStartActivity)) {
                                activity.finish();
                            }
                        }
                    }, 300);
                }
            } break;

            case R.id.menu_share_layout: {
                if (drawerLayout != null) {
                    drawerLayout.c();
                    // Starts the share screen at once, with no delay, no CLEAR_TOP and without
                    // finishing the host.
                    Intent intent = new Intent(activity, WDShareActivity.class);
                    activity.startActivity(intent);
                }
            } break;

            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * After the base class changes fragments, the badge flag and cart container follow whether
     * home is now current: both on for home, both off for any other fragment.
     */
    @Override
    public void showFragment2(Fragment newFragment) {
        super.showFragment2(newFragment);

        if (curFragment != homeFragment) {
            HomeFragment.showCartBadge = false;
            setCartContainerVisible(false);
        } else {
            HomeFragment.showCartBadge = true;
            setCartContainerVisible(true);
        }
    }

    /**
     * Looks up cart_container in the host activity on every call; when the layout has no such
     * view, nothing changes.
     */
    private void setCartContainerVisible(boolean showCartContainer) {
        FrameLayout cartContainer = null;
        cartContainer = (FrameLayout) activity.findViewById(R.id.cart_container);

        if (cartContainer != null) {
            if (showCartContainer) {
                cartContainer.setVisibility(View.VISIBLE);
            }else {
                cartContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the drawer to the home fragment. It does nothing if home is already current;
     * otherwise it runs the activity's back handling, makes calls on the support fragment manager,
     * marks home as current, sets the badge flag and resets the title to the HomeFragment class
     * name.
     */
    @Override
    public void lockDrawer() {
        if (curFragment == homeFragment) {
            return;
        }
        if (curFragment instanceof WDProjectsFragment) {
            // When leaving the projects screen, the cart badge stays hidden while that screen's
            // delete mode is active.
            HomeFragment.showCartBadge = !WDMyProjectBookListFragment.deleteModeActive;
            homeFragment.b();
        }
        activity.onBackPressed();
        
        if (this.activity.getSupportFragmentManager().f() != 0) {
            // The loop bound is re-read from the fragment manager on every pass; an exception on
            // one pass is printed and the loop goes on.
            for (int index = 0; index < this.activity.getSupportFragmentManager().f(); index++) {
                try {
                    this.activity.getSupportFragmentManager().a(null, 1);
                    this.activity.getSupportFragmentManager().b();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Runs only when homeFragment exists and is added, and the manager's f() value is 0 after
        // the loop.
        if (homeFragment != null && this.activity.getSupportFragmentManager().f() == 0 && homeFragment.isAdded()) {
            this.activity.getSupportFragmentManager().a().c(homeFragment).b();
            homeFragment.b();
        }

        // Home is marked current even if the block above did not run, so later showFragment2 and
        // lockDrawer calls treat home as current.
        curFragment = homeFragment;
        HomeFragment.showCartBadge = true;

        homeFragment.a(activity);
        changeTitle(0);
        setTitle(HomeFragment.class.getName());
    }
}
