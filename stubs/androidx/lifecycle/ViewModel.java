// Stand-in for androidx.lifecycle.ViewModel (lifecycle-viewmodel AAR).
package androidx.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }

    final void clear() {
        onCleared();
    }
}
