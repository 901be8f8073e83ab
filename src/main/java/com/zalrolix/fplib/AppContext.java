package com.zalrolix.fplib;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The photo picker library's view of the app that hosts it: the application context, the product
 * photos are picked for, the sources to offer and the hooks the host registers.
 */
public class AppContext {
    private static AppContext instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LibConfig config = new LibConfig();
    private final PrintProvider printProvider = new PrintProvider(PrintProvider.PrintProviderType.PHOTOBOOKS, false);

    private Context context;
    private JSONArray photoSources;
    private boolean halfScreenMode;
    private boolean embeddedMode;

    public SelectPhotoCommonInterface selectPhotoCommonInterface;
    private SelectPhotoListener selectPhotoListener;
    private PhotoPickerHostContract.PickResult pickResult;
    private PhotoPickerHostContract.PhotoListProvider photoListProvider;
    private IntentDecorator intentDecorator;
    private ActivityController activityController;
    private SelectionTracker selectionTracker;
    private PrintConfig printConfig;
    private BookSession bookSession;
    private AuthResultHandler authResultHandler;
    private ActionSheet actionSheet;

    /** Banner and font choices of the host app for the picker screen. */
    public interface SelectPhotoCommonInterface {
        boolean shouldAlwaysShowBanner();

        boolean shouldShowBanner();

        int getPremadeBookCount();

        Typeface getTypeface(Activity activity, int styleId);
    }

    /** Told when the picker activity starts, stops and goes back. */
    public interface SelectPhotoListener {
        void onStart();

        void onStop();

        void onBackPressed();
    }

    /** Adds the host's extras to the intent that opens the picker. */
    public interface IntentDecorator {
        void decorate(Intent intent);
    }

    /** Keeps track of the picker activities that are alive. */
    public interface ActivityController {
        void register(Activity activity);

        void unregister(Activity activity);
    }

    /** Collects the selections of a picker session. */
    public interface SelectionTracker {
        void flush();

        void reset();
    }

    /** The print product's own settings screen, attached to the picker activity. */
    public interface PrintConfig {
        void attachActivity(Activity activity);
    }

    /** The book being filled. */
    public interface BookSession {
        boolean isNewBook();
    }

    /** Handles the result of a sign-in that comes back to the picker activity. */
    public interface AuthResultHandler {
        boolean handleAuthResult(Activity activity, Intent intent);
    }

    /** The sheet of actions on the picked photos. */
    public interface ActionSheet {
        void show(FragmentManager fragmentManager, boolean singleMode, boolean photoBookEditing);
    }

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /** The application the picker runs in. */
    public Context getContext() {
        if (context == null) {
            context = ActivityThread.currentApplication();
        }
        return context;
    }

    public LibConfig getConfig() {
        return config;
    }

    public LibConfig getAppConfig() {
        return config;
    }

    public PrintProvider getPrintProvider() {
        return printProvider;
    }

    public JSONArray getPhotoSources() {
        return photoSources;
    }

    public void setPhotoSources(JSONArray photoSources) {
        this.photoSources = photoSources;
    }

    public void setHalfScreenMode(boolean halfScreenMode) {
        this.halfScreenMode = halfScreenMode;
    }

    public void setEmbeddedMode(boolean embeddedMode) {
        this.embeddedMode = embeddedMode;
    }

    /** The picker runs inside a flow (half screen or embedded in a host screen). */
    public boolean isFlowMode() {
        return halfScreenMode || embeddedMode;
    }

    /** Selected photos get a border; the full-screen picker marks them with its icon only. */
    public boolean useBorderSelection() {
        return halfScreenMode || embeddedMode;
    }

    public boolean useSmallAlbumThumbnails() {
        return halfScreenMode;
    }

    public boolean isSelectionIconAtBottomRight() {
        return !halfScreenMode;
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * The host's flow callback (handed over where the host registers it): the picker activity
     * shown and hidden, and the help sheet of the picker's menu.
     */
    public void setFlowCallback(final PhotoPickerHostContract.FlowCallback callback) {
        if (callback == null) {
            activityController = null;
            actionSheet = null;
            return;
        }
        activityController = new ActivityController() {
            @Override
            public void register(Activity activity) {
                callback.onActivityShown(activity);
            }

            @Override
            public void unregister(Activity activity) {
                callback.onActivityHidden(activity);
            }
        };
        // A single-pick picker replaces a photo; a picker over a book being edited asks about the
        // book's content.
        actionSheet = new ActionSheet() {
            @Override
            public void show(FragmentManager fragmentManager, boolean singleMode, boolean photoBookEditing) {
                callback.onShowHelp(fragmentManager, singleMode, photoBookEditing);
            }
        };
    }

    /** The host's screen callback: the picker screen started, stopped, left and confirmed. */
    public void setScreenCallback(final PhotoPickerHostContract.ScreenCallback callback) {
        if (callback == null) {
            selectPhotoListener = null;
            selectionTracker = null;
            return;
        }
        selectPhotoListener = new SelectPhotoListener() {
            @Override
            public void onStart() {
                callback.onScreenDisplayed();
            }

            @Override
            public void onStop() {
                callback.onScreenHidden();
            }

            @Override
            public void onBackPressed() {
                callback.onHomeButtonTapped();
            }
        };
        selectionTracker = new SelectionTracker() {
            @Override
            public void flush() {
                callback.onNextButtonTapped();
                callback.onPhotosConfirmed();
            }

            @Override
            public void reset() {
                // The host counts the confirmed photos from the book itself and keeps no tally.
            }
        };
    }

    /** The host's access callback: the picker's intent extras and sign-in results. */
    public void setAccessCallback(final PhotoPickerHostContract.AccessCallback callback) {
        if (callback == null) {
            intentDecorator = null;
            authResultHandler = null;
            return;
        }
        intentDecorator = new IntentDecorator() {
            @Override
            public void decorate(Intent intent) {
                callback.onIntent(intent);
            }
        };
        authResultHandler = new AuthResultHandler() {
            @Override
            public boolean handleAuthResult(Activity activity, Intent intent) {
                return callback.handleRedirect(activity, intent);
            }
        };
    }

    /**
     * The host's content callback: the photos the book already uses, the online ones, and the
     * answer the picker gives when the user leaves the book.
     */
    public void setContentCallback(final PhotoPickerHostContract.ContentCallback callback) {
        if (callback == null) {
            pickResult = null;
            return;
        }
        pickResult = new PhotoPickerHostContract.PickResult() {
            @Override
            public void setResult(int result) {
                callback.onSortChanged(result);
            }

            @Override
            public ArrayList<String> getUsedPhotoIds() {
                return callback.getSelectedPhotoIds();
            }

            @Override
            public ArrayList<String> getOtherPhotoFiles() {
                return callback.getOnlineItemIds();
            }
        };
    }

    /** The host's own photo list, offered as the recent photos source. */
    public void setPhotoListProvider(PhotoPickerHostContract.PhotoListProvider photoListProvider) {
        this.photoListProvider = photoListProvider;
    }

    public SelectPhotoListener getSelectPhotoListener() {
        return selectPhotoListener;
    }

    public PhotoPickerHostContract.PickResult getPickResult() {
        return pickResult;
    }

    public PhotoPickerHostContract.PhotoListProvider getPhotoListProvider() {
        return photoListProvider;
    }

    public IntentDecorator getIntentDecorator() {
        return intentDecorator;
    }

    public ActivityController getActivityController() {
        return activityController;
    }

    public SelectionTracker getSelectionTracker() {
        return selectionTracker;
    }

    public PrintConfig getPrintConfig() {
        return printConfig;
    }

    public BookSession getBookSession() {
        return bookSession;
    }

    public AuthResultHandler getAuthResultHandler() {
        return authResultHandler;
    }

    public ActionSheet getActionSheet() {
        return actionSheet;
    }
}
