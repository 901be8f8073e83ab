// Stand-in for androidx.constraintlayout.widget.ConstraintSet (constraintlayout AAR): the layout
// params and visibility of each child (by id) of a ConstraintLayout, taken from a layout on screen
// or from a layout resource, and put on another ConstraintLayout's children by applyTo. The code
// calls it by short names: b(layout) clone, a(context, layoutId) clone from a layout resource,
// c(layout) applyTo.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintSet {
    private static final class Constraint {
        ConstraintLayout.LayoutParams params;
        int visibility;
        float alpha;
    }

    private final SparseArray<Constraint> mConstraints = new SparseArray<>();

    public ConstraintSet() {
    }

    public void clone(ConstraintLayout layout) {
        mConstraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            int id = child.getId();
            if (id == View.NO_ID) {
                throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
            }
            Constraint c = new Constraint();
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            c.params = lp instanceof ConstraintLayout.LayoutParams
                    ? new ConstraintLayout.LayoutParams((ConstraintLayout.LayoutParams) lp)
                    : lp instanceof ViewGroup.MarginLayoutParams
                    ? new ConstraintLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp)
                    : new ConstraintLayout.LayoutParams(lp);
            c.visibility = child.getVisibility();
            c.alpha = child.getAlpha();
            mConstraints.put(id, c);
        }
    }

    public void clone(Context context, int constraintLayoutId) {
        View root = LayoutInflater.from(context).inflate(constraintLayoutId, null);
        if (!(root instanceof ConstraintLayout)) {
            throw new IllegalArgumentException("The layout's root must be a ConstraintLayout");
        }
        clone((ConstraintLayout) root);
    }

    /**
     * Treats the resource as a layout and clones it; the library's load instead parses a
     * ConstraintSet XML resource of Constraint tags.
     */
    public void load(Context context, int resourceId) {
        clone(context, resourceId);
    }

    /**
     * Restores only layout params, visibility and alpha; the library's applyTo also sets
     * elevation, rotation, scale and translation.
     */
    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Constraint c = mConstraints.get(child.getId());
            if (c == null) {
                continue;
            }
            child.setLayoutParams(new ConstraintLayout.LayoutParams(c.params));
            child.setVisibility(c.visibility);
            child.setAlpha(c.alpha);
        }
        layout.requestLayout();
    }

    // ---- the short names the code calls ----

    /** clone(layout) */
    public void b(ConstraintLayout layout) {
        clone(layout);
    }

    /** clone(context, layoutId) */
    public void a(Context context, int constraintLayoutId) {
        clone(context, constraintLayoutId);
    }

    /** applyTo(layout) */
    public void c(ConstraintLayout layout) {
        applyTo(layout);
    }
}
