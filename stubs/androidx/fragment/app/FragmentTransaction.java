// Stand-in for androidx.fragment.app.FragmentTransaction (fragment AAR): a list of add, replace,
// remove, hide and show steps that its FragmentManager runs on commit, optionally kept on the back
// stack so that a pop undoes them. The code also calls it under its short name
// androidx.fragment.app.q, with short method names (a, b, c, f...).
package androidx.fragment.app;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

/**
 * Records add, replace, remove, hide, show, detach, attach and max-lifecycle steps as Op entries,
 * then hands itself to its FragmentManager to run on commit.
 */
public class FragmentTransaction {
    static final int OP_ADD = 1;
    static final int OP_REPLACE = 2;
    static final int OP_REMOVE = 3;
    static final int OP_HIDE = 4;
    static final int OP_SHOW = 5;
    static final int OP_DETACH = 6;
    static final int OP_ATTACH = 7;
    static final int OP_SET_MAX_LIFECYCLE = 8;

    static final class Op {
        final int cmd;
        final Fragment fragment;
        /** For OP_SET_MAX_LIFECYCLE: the new and the previous highest state. */
        int maxState;
        int oldMaxState;
        /** Fragments a replace took out, put back when the step is undone. */
        final ArrayList<Fragment> removed = new ArrayList<>();

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    final FragmentManager mManager;
    final ArrayList<Op> mOps = new ArrayList<>();
    boolean mAddToBackStack;
    String mName;
    boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction addOp(int cmd, Fragment fragment, int containerId, String tag) {
        // The library throws IllegalStateException when a fragment's container id or tag would
        // change to a different value. Here both are overwritten without a check.
        if (containerId != 0) {
            fragment.mContainerId = containerId;
        }
        if (tag != null) {
            fragment.mTag = tag;
        }
        mOps.add(new Op(cmd, fragment));
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return addOp(OP_ADD, fragment, 0, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return addOp(OP_ADD, fragment, containerViewId, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return addOp(OP_ADD, fragment, containerViewId, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        return addOp(OP_REPLACE, fragment, containerViewId, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return addOp(OP_REMOVE, fragment, 0, null);
    }

    public FragmentTransaction hide(Fragment fragment) {
        return addOp(OP_HIDE, fragment, 0, null);
    }

    public FragmentTransaction show(Fragment fragment) {
        return addOp(OP_SHOW, fragment, 0, null);
    }

    public FragmentTransaction detach(Fragment fragment) {
        return addOp(OP_DETACH, fragment, 0, null);
    }

    public FragmentTransaction attach(Fragment fragment) {
        return addOp(OP_ATTACH, fragment, 0, null);
    }

    public FragmentTransaction setMaxLifecycle(Fragment fragment, Lifecycle.State state) {
        Op op = new Op(OP_SET_MAX_LIFECYCLE, fragment);
        // Any state other than RESUMED or STARTED becomes CREATED here, while the library throws
        // for DESTROYED.
        op.maxState = state == Lifecycle.State.RESUMED ? Fragment.RESUMED
                : state == Lifecycle.State.STARTED ? Fragment.STARTED : Fragment.CREATED;
        mOps.add(op);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        mName = name;
        return this;
    }





    public boolean isEmpty() {
        return mOps.isEmpty();
    }

    public int commit() {
        return mManager.enqueue(this, false);
    }

    public int commitAllowingStateLoss() {
        return mManager.enqueue(this, true);
    }

    public void commitNow() {
        mManager.runNow(this);
    }

    public void commitNowAllowingStateLoss() {
        // Goes to the same runNow call as commitNow, so nothing tells the two apart. In the
        // library, commitNow throws once the manager's state is saved.
        mManager.runNow(this);
    }

    public String getName() {
        return mName;
    }

    // ---- the short names the code calls ----

    /** add(containerViewId, fragment) */
    public FragmentTransaction a(int containerViewId, Fragment fragment) {
        return add(containerViewId, fragment);
    }

    /** addToBackStack(name) */
    public FragmentTransaction a(String name) {
        return addToBackStack(name);
    }

    /** replace(containerViewId, fragment) */
    public FragmentTransaction b(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment);
    }

    /** hide(fragment) */
    public FragmentTransaction b(Fragment fragment) {
        return hide(fragment);
    }

    /** show(fragment) */
    public FragmentTransaction c(Fragment fragment) {
        return show(fragment);
    }

    /** show(fragment), as the callers use it on an already added fragment */
    public FragmentTransaction f(Fragment fragment) {
        return show(fragment);
    }

    /** commit() */
    public int b() {
        return commit();
    }

    /** commitAllowingStateLoss() */
    public int c() {
        return commitAllowingStateLoss();
    }
}
