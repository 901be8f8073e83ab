// Stand-in for androidx.recyclerview.widget.DefaultItemAnimator (recyclerview AAR): the
// RecyclerView's own animator; the stand-in RecyclerView shows changes at once.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends SimpleItemAnimator {
}
