// Stand-in for androidx.lifecycle.Observer (lifecycle-livedata AAR).
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
