// Stand-in for androidx.recyclerview.widget.SimpleItemAnimator (recyclerview AAR). The stand-in
// RecyclerView does not animate; this keeps the setting the code makes.
package androidx.recyclerview.widget;

public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    /**
     * Only stored here; the library's adapter reads it when deciding ViewHolder reuse.
     */
    boolean mSupportsChangeAnimations = true;


    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        mSupportsChangeAnimations = supportsChangeAnimations;
    }
}
