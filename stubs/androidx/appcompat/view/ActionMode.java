// Stand-in for androidx.appcompat.view.ActionMode (appcompat AAR): hands on to the framework
// action mode that the activity starts.
package androidx.appcompat.view;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class ActionMode {
    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    private android.view.ActionMode mMode;
    private final Activity mActivity;

    private ActionMode(Activity activity) {
        mActivity = activity;
    }

    /** Starts a framework action mode for the activity and wraps it; null if none started. */
    public static ActionMode start(Activity activity, final Callback callback) {
        final ActionMode wrapper = new ActionMode(activity);
        // Starts a framework action mode, which the framework draws, while appcompat draws its own
        // action-mode bar.
        android.view.ActionMode mode = activity.startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                wrapper.mMode = m;
                return callback.onCreateActionMode(wrapper, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                return callback.onPrepareActionMode(wrapper, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(wrapper, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(wrapper);
            }
        });
        if (mode == null) {
            return null;
        }
        wrapper.mMode = mode;
        return wrapper;
    }

    public MenuInflater getMenuInflater() {
        return mMode != null ? mMode.getMenuInflater() : mActivity.getMenuInflater();
    }

    public Menu getMenu() {
        return mMode.getMenu();
    }

    public void finish() {
        mMode.finish();
    }

    public void invalidate() {
        mMode.invalidate();
    }

    public void setTitle(CharSequence title) {
        mMode.setTitle(title);
    }

    public void setTitle(int resId) {
        mMode.setTitle(resId);
    }

    public void setSubtitle(CharSequence subtitle) {
        mMode.setSubtitle(subtitle);
    }

    public void setCustomView(View view) {
        mMode.setCustomView(view);
    }

    public Object getTag() {
        return mMode.getTag();
    }

    public void setTag(Object tag) {
        mMode.setTag(tag);
    }
}
