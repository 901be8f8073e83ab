/*
 * Launches SelectPhotoActivity with its options packed into intent extras, and passes the picker's
 * callbacks on to one caller-supplied listener. A lazily created singleton holds that listener and
 * registers itself as SelectPhotoMainFragment's static updater; each show overload replaces the
 * listener before launching. A static shown flag is set on each launch and cleared by
 * dismissProgress, onFinish or resetIsShown. The overloads without a mode skip launching while
 * that flag is set. When no listener is set, the callbacks return fixed defaults such as
 * CAN_SELECT, null, false or an empty string.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppType;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.PhotoPickerContract;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;

import java.util.ArrayList;

public class SelectPhotoPicker implements PhotoPickerContract.PhotoPickerCallback, SelectPhotoMainFragment.SelectPhotoCallback {

    public enum SelectPhotoMode {
        MODE_SELECTPHOTO,
        MODE_SINGLECHOICE,
        MODE_SINGLECHOICE_NODUPLICATE,
        MODE_SELECTPHOTO_POP_NODUPLICATE,
        MODE_SELECTPHOTO_ADDPAGES;

        /**
         * Maps 0 to 4 onto the constants in declaration order, the same numbers that
         * launchModeActivity writes as the mode ordinal; any other value, such as 5 or -1, returns
         * null. Example: 3 gives MODE_SELECTPHOTO_POP_NODUPLICATE.
         */
        public static SelectPhotoMode valueOf(int intValue) {
            switch (intValue) {
                case 0:
                    return MODE_SELECTPHOTO;
                case 1:
                    return MODE_SINGLECHOICE;
                case 2:
                    return MODE_SINGLECHOICE_NODUPLICATE;
                case 3:
                    return MODE_SELECTPHOTO_POP_NODUPLICATE;
                case 4:
                    return MODE_SELECTPHOTO_ADDPAGES;
            }
            return null;
        }
    }

    public enum SelectState {

        CAN_SELECT,
        CANNOT_SELECT,
        CANNOT_SELECT_DIALOG,
        FILE_TOO_LARGE,
        WARNING,
        ASK_CONFIRM_SELECT,
        COVER_CAN_SELECT;

        /**
         * Each enum constant is a single shared instance, so texts set here stay on that constant
         * for every user until they are set again.
         */
        public String title;
        public String message;

        /**
         * WARNING and COVER_CAN_SELECT still allow selection, while CANNOT_SELECT,
         * CANNOT_SELECT_DIALOG, FILE_TOO_LARGE and ASK_CONFIRM_SELECT do not.
         */
        public boolean isSelectable() {
            return this == CAN_SELECT || this == WARNING || this == COVER_CAN_SELECT;
        }

        public void setTexts(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Receives the callbacks this picker passes on, several under other names, for example
     * onPhotoSelected becomes onPhotoClicked and isMaxReached becomes hasSelectedPhotos.
     */
    public interface SelectPhotoListener {
        void onPickerDismissed(Activity activity);
        void onPickerFinished(Context context);
        void onPickerClosed();
        SelectState checkSelectState(Photo photo);
        void onPhotoSelected(String thumbnail, Photo photo, Album album, WDFaceResult result);
        void onPhotoClicked(Photo photo);
        SelectState getDefaultSelectState();

        ArrayList<String> getSelectedPaths();
        boolean hasSelectedPhotos();

        void onSourceChanged(Activity activity, PhotoSource source);

        void onFragmentAttached(Fragment fragment);

        String getModeTitle(SelectPhotoMode mode, int fbAlbumPhotoCount);
    }



    /**
     * One listener shared by all show calls: each show replaces it, and
     * removeSelectPhotoPickerListener clears it.
     */
    private SelectPhotoListener listener;

    private static SelectPhotoPicker instance;
    /**
     * True from a launch until dismissProgress, onFinish or resetIsShown clears it.
     */
    private static boolean shown;
    /**
     * Creates the singleton on first use and registers it as SelectPhotoMainFragment's static
     * updater at that moment; later calls return the same object without registering it again.
     */
    private static SelectPhotoPicker getInstance() {
        if (instance == null) {
            instance = new SelectPhotoPicker();
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(instance);
        }
        return instance;
    }

    /**
     * Shorthand for the seven-argument overload, with forced-enable mode on and new-book editing
     * off; it returns without launching while a picker is shown.
     */
    public static void show(Context context, boolean singleMode, PhotoSource source, String tips, SelectPhotoListener listener) {

        if (SelectPhotoPicker.isShown() == true)
            return;

        show(context, singleMode, true, source, tips, false, listener);
    }

    public static void show(Context context, boolean singleMode, boolean forEnableMode, PhotoSource source, String tips,
                            boolean isNewBookEditing, SelectPhotoListener listener) {

        if (SelectPhotoPicker.isShown() == true)
            return;

        // Reads the instance field directly, so on the very first call this passes null, and
        // getInstance below then registers the new instance.
        if (SelectPhotoMainFragment.callback == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(SelectPhotoPicker.instance);
        }

        SelectPhotoPicker.getInstance().setListener(listener);
        SelectPhotoPicker.getInstance().startPicker(context, singleMode, forEnableMode, source, tips, isNewBookEditing);
    }

    /**
     * Fixes the remaining launch options: no clear-top, PNG allowed and square photos supported.
     */
    private void startPicker(Context context, boolean singleMode, boolean forceEnableMode, PhotoSource source,
                             String tips, boolean isNewBookEditing) {
        launchSelectActivity(context, singleMode, forceEnableMode, source, tips, isNewBookEditing, false, false, true);
    }

    private void launchSelectActivity(Context context, boolean singleMode, boolean forceEnableMode, PhotoSource source,
                                      String tips, boolean isNewBookEditing, boolean clearTop, boolean noPng, boolean supportSquarePhoto) {
        // Setting shown first lets isShown block a second launch while this one opens. Half-screen
        // mode is cleared, undoing the flag that SelectPhotoHalfScreenFragment sets.
        SelectPhotoPicker.shown = true;
        AppContext.getInstance().setHalfScreenMode(false);
        Intent intent = new Intent(context, SelectPhotoActivity.class);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("singlemode", singleMode);
        intent.putExtra("forceEnableSelectMode", forceEnableMode);
        intent.putExtra("tips", tips);
        intent.putExtra("is_createnewbook", isNewBookEditing);
        intent.putExtra("noPNG", noPng);
        intent.putExtra("isSupportSquarePhoto", supportSquarePhoto);
        // target_source is added only when a source is given; otherwise the extra is absent.
        if (source != null) {
            intent.putExtra("target_source", source);
        }
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // An optional app-wide decorator edits the intent last, after all extras and flags are
        // set.
        if (AppContext.getInstance().getIntentDecorator() != null) {
            AppContext.getInstance().getIntentDecorator().decorate(intent);
        }
        // context must be an Activity, because the cast that follows for the enter and exit
        // animation throws otherwise.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.picker_enter, R.anim.picker_exit);
    }

    /**
     * Mode-based launch with forced-enable on, no source and no new-book editing. Unlike the
     * singleMode overloads, it does not check isShown, and the caller decides recent-photo
     * support.
     */
    public static void show(Context context, SelectPhotoMode mode, String tips, boolean isSupportRecent,
                            boolean noPng, boolean supportSquarePhoto, SelectPhotoListener listener) {

        if (SelectPhotoMainFragment.callback == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(SelectPhotoPicker.instance);
        }

        SelectPhotoPicker.getInstance().setListener(listener);
        SelectPhotoPicker.getInstance().launchModeActivity(context, mode, true , null, tips,
                false, false, noPng, supportSquarePhoto, isSupportRecent);
    }


    /**
     * Mode-based launch that also does not check isShown; recent-photo support is decided in
     * startPickerWithModeDefaults.
     */
    public static void show(Context context, SelectPhotoMode mode, boolean forEnableMode, PhotoSource source, String tips,
                            boolean isNewBookEditing, SelectPhotoListener listener) {
        if (SelectPhotoMainFragment.callback == null) {
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(SelectPhotoPicker.instance);
        }

        SelectPhotoPicker.getInstance().setListener(listener);
        SelectPhotoPicker.getInstance().startPickerWithMode(context, mode, forEnableMode, source, tips, isNewBookEditing);
    }

    private void startPickerWithMode(Context context, SelectPhotoMode mode, boolean forEnableMode, PhotoSource source, String tips,
                                     boolean isNewBookEditing) {
        startPickerWithModeDefaults(context, mode, forEnableMode, source, tips, isNewBookEditing, false, false, true);
    }

    private void startPickerWithModeDefaults(Context context, SelectPhotoMode mode, boolean forEnableMode, PhotoSource source,
                                             String tips, boolean isNewBookEditing, boolean clearTop, boolean noPng, boolean supportSquarePhoto) {
        // Recent photos are supported only when the configured app type is PhotoBooks.
        launchModeActivity(context, mode, forEnableMode, source, tips,
                isNewBookEditing, clearTop, noPng, supportSquarePhoto,
                AppConfig.getAppName() == AppType.PhotoBooks);
    }

    /**
     * mode must be non-null, because its ordinal is written as the mode extra.
     */
    private void launchModeActivity(Context context, SelectPhotoMode mode, boolean forceEnableMode, PhotoSource source,
                                    String tips, boolean isNewBookEditing, boolean clearTop,
                                    boolean noPng, boolean supportSquarePhoto, boolean isSupportRecent) {
        SelectPhotoPicker.shown = true;
        AppContext.getInstance().setHalfScreenMode(false);
        Intent intent = new Intent(context, SelectPhotoActivity.class);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("mode", mode.ordinal());
        // singlemode is true only for MODE_SINGLECHOICE and MODE_SINGLECHOICE_NODUPLICATE.
        // Example: MODE_SELECTPHOTO_ADDPAGES writes mode 4 and singlemode false.
        intent.putExtra("singlemode", SelectPhotoMode.MODE_SINGLECHOICE_NODUPLICATE == mode || SelectPhotoMode.MODE_SINGLECHOICE == mode);
        intent.putExtra("forceEnableSelectMode", forceEnableMode);
        intent.putExtra("tips", tips);
        intent.putExtra("noPNG", noPng);
        intent.putExtra("isSupportSquarePhoto", supportSquarePhoto);
        intent.putExtra("is_createnewbook", isNewBookEditing);
        intent.putExtra("isSupportRecent", isSupportRecent);
        if (source != null) {
            intent.putExtra("target_source", source);
        }
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (AppContext.getInstance().getIntentDecorator() != null) {
            AppContext.getInstance().getIntentDecorator().decorate(intent);
        }
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.picker_enter, R.anim.picker_exit);
    }

    public void setListener(SelectPhotoListener listener) {
        this.listener = listener;
    }

    /**
     * The thumbnail source is ignored and only the photo reaches the listener; without a listener
     * every photo is selectable.
     */
    @Override
    public SelectState checkSelectable(String thumbnailSource, Photo photo) {
        return listener != null ? listener.checkSelectState(photo) : SelectState.CAN_SELECT;
    }

    /**
     * Drops the view and passes the source string, photo, album and face result to
     * onPhotoSelected.
     */
    @Override
    public void onPhotoSelectedWithFace(View view, String src, Photo result, Album album, WDFaceResult faceData) {
        if (listener != null) {
            listener.onPhotoSelected(src, result, album, faceData);
        }
    }

    /**
     * A selection without face data is reported to the listener as a click, through
     * onPhotoClicked.
     */
    @Override
    public void onPhotoSelected(View view, String src, Photo result) {
        if (listener != null) {
            listener.onPhotoClicked(result);
        }
    }

    @Override
    public SelectState getConfirmStatus() {
        return listener != null ? listener.getDefaultSelectState() : SelectState.CAN_SELECT;
    }

    /**
     * Clears shown before notifying, so onPickerClosed can open a new picker.
     */
    @Override
    public void dismissProgress() {
        SelectPhotoPicker.shown = false;
        if (listener != null) {
            listener.onPickerClosed();
        }
    }

    /**
     * Also clears shown first, then passes the activity to onPickerFinished as its Context.
     */
    @Override
    public void onFinish(Activity activity) {
        SelectPhotoPicker.shown = false;
        if (listener != null) {
            listener.onPickerFinished(activity);
        }
    }

    /**
     * Returns null, not an empty list, when no listener is set.
     */
    @Override
    public ArrayList<String> getSelectedList() {
        return listener != null ? listener.getSelectedPaths() : null;
    }

    @Override
    public boolean isMaxReached() {
        return listener != null ? listener.hasSelectedPhotos() : false;
    }

    @Override
    public void openSource(Activity activity, PhotoSource source) {
        if (listener != null) {
            listener.onSourceChanged(activity, source);
        }
    }

    /**
     * Only a SelectPhotoActivity is reported to the listener, and shown is left unchanged here.
     */
    @Override
    public void onCancel(Activity activity) {
        if (listener != null && activity instanceof SelectPhotoActivity) {
            listener.onPickerDismissed((SelectPhotoActivity) activity);
        }
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
        if (listener != null) {
            listener.onFragmentAttached(fragment);
        }
    }

    @Override
    public String getSelectionText(SelectPhotoMode mode, int fbAlbumPhotoCount) {
        return listener != null ? listener.getModeTitle(mode, fbAlbumPhotoCount) : "";
    }

    /**
     * Only listeners that also implement PhotoPickerActionCallback are told the picker is ready.
     */
    @Override
    public void onPickerReady() {
        if (listener != null && listener instanceof PhotoPickerContract.PhotoPickerActionCallback) {
            ((PhotoPickerContract.PhotoPickerActionCallback) listener).onReady();
        }
    }

    /**
     * Goes through getInstance, so it creates and registers the singleton if none exists yet.
     */
    public static void removeSelectPhotoPickerListener() {
        getInstance().setListener(null);
    }

    public static boolean isShown() {
        return shown;
    }

    /**
     * Lets a later show call launch even if no close or finish callback has arrived.
     */
    public static void resetIsShown() {
        shown = false;
    }
}
