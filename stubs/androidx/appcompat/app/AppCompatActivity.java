// Stand-in for androidx.appcompat.app.AppCompatActivity (appcompat AAR): a FragmentActivity whose
// support action bar is the framework action bar (a Toolbar set by setSupportActionBar becomes it).
package androidx.appcompat.app;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;
    private android.app.ActionBar mWrapped;

    public AppCompatActivity() {
    }

    /**
     * Wraps whatever the framework getActionBar returns, and gives null when that is null;
     * appcompat keeps its own action bar instead.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (bar != mWrapped) {
            mWrapped = bar;
            mSupportActionBar = new ActionBar(bar);
        }
        return mSupportActionBar;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return ActionMode.start(this, callback);
    }
}
