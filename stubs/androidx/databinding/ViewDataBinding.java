// Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime AAR): the base of a
// layout's binding class, holding the layout's root view; executePendingBindings runs the
// subclass's executeBindings.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
    private final View mRoot;
    private LifecycleOwner mLifecycleOwner;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    /** The subclass sets its views from its variables here. */
    protected void executeBindings() {
    }

    public void executePendingBindings() {
        executeBindings();
    }

    protected static <T extends ViewDataBinding> View inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        return inflater.inflate(layoutId, parent, attachToParent);
    }
}
