// Stand-in for androidx.fragment.app.FragmentPagerAdapter (fragment AAR): each page is a fragment
// that stays in the FragmentManager once made; a page leaving the window is detached, and found
// again by its tag when it comes back. The code names it by its short name androidx.fragment.app.m
// and overrides the short-named members: a(int) getItem, b() getCount, c(int) getPageTitle,
// a(Object) getItemPosition; c() is notifyDataSetChanged. Made with behavior 1 (resume only the
// current fragment), the pages other than the current one stay started.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Keeps one fragment per page in the FragmentManager. instantiateItem adds or reattaches the
 * fragment, destroyItem detaches it, setPrimaryItem moves menu visibility and the max lifecycle or
 * visible hint, and finishUpdate commits the transaction, which is begun only when a step needs
 * it. Unlike the library, it also sets each fragment's container and keeps its own detached list.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    /** Only the current page's fragment is resumed; the others stay started. */
    private static final int BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1;
    private final FragmentManager mFragmentManager;
    private final int mBehavior;
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public FragmentPagerAdapter(FragmentManager fm) {
        this(fm, 0);
    }

    public FragmentPagerAdapter(FragmentManager fm, int behavior) {
        mFragmentManager = fm;
        mBehavior = behavior;
    }


    /** getItem(position) */
    public abstract Fragment a(int position);

    /** getCount() */
    public abstract int b();

    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    /** getPageTitle(position) */
    public CharSequence c(int position) {
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }

    /** getItemPosition(object) */
    public int a(Object object) {
        return POSITION_UNCHANGED;
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }

    /** notifyDataSetChanged() */
    public void c() {
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment == null) {
            // The library finds a detached page through findFragmentByTag alone; this fallback to
            // mDetached exists only in this stub.
            fragment = detachedByTag(name);
        }
        // The library reattaches any fragment the tag lookup returns. Here a fragment still
        // INITIALIZING is dropped for a fresh getItem call.
        if (fragment != null && fragment.mState != Fragment.INITIALIZING) {
            fragment.mContainer = container;
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            fragment.mContainer = container;
            mCurTransaction.add(container.getId(), fragment, name);
        }
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                mCurTransaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
            } else {
                fragment.setUserVisibleHint(false);
            }
        }
        return fragment;
    }

    private final java.util.ArrayList<Fragment> mDetached = new java.util.ArrayList<>();

    private Fragment detachedByTag(String name) {
        for (Fragment f : mDetached) {
            if (name.equals(f.mTag)) {
                mDetached.remove(f);
                return f;
            }
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach(fragment);
        mDetached.add(fragment);
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT && mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    mCurTransaction.setMaxLifecycle(mCurrentPrimaryItem, Lifecycle.State.STARTED);
                } else {
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    mCurTransaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
                } else {
                    fragment.setUserVisibleHint(true);
                }
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            FragmentTransaction tx = mCurTransaction;
            mCurTransaction = null;
            tx.commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
