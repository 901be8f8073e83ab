/*
 * Shared base for the photobook design fragments: it keeps the host activity while attached,
 * listens to PhotoBook page-list events and offers helpers for opening pages, dialogs and metadata
 * changes. When the host is a WDDesignPhotoBookActivity, a typed reference is kept between
 * onAttach and onDetach; page helpers and the book-edit notice go through it and do nothing
 * without it. Book, page, cover and photo change events funnel into onDone, which tells the design
 * activity the book was edited. The other listener methods and menu hooks are empty or only send
 * analytics, for subclasses to override.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYBaseFragment;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem3;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrendafr.R;

import java.lang.reflect.Field;

public abstract class WDPageBaseFragment extends FBYBaseFragment
        implements PhotoBook.PageListListener, WDBackgroundColorMenuView.OnColorSelectedListener {

    private static final String TAG = WDPageBaseFragment.class.getSimpleName();

    /**
     * static variables
     */
    private static boolean showEnlargeDialog = true;

    /**
     * class variables
     */
    protected Activity activity;
    protected ActionBar actionBar;
    protected WDDesignPhotoBookActivity photoBookActivity;
    protected DisplayMetrics displayMetrics;
    protected Album album;
    protected PhotoSource photoSource;
    protected boolean optionsEnabled = false;
    protected WDCommonMenuView commonMenuView = null;
    // house keeping
    protected boolean paused = false;
    /** While set, size changes of the page area do not lay the pages out again. */
    protected boolean ignoreSizeChange = false;
    protected MenuItem2 menuListener = null;
    /**
     * When passed to showEnlargeShrinkDialog, runs after a page changed: it records the page for
     * undo and then broadcasts a local dialog_enlarge_shrink intent carrying the page index.
     */
    protected PageViewListener enlargeShrinkListener = new PageViewListener() {
        @Override public void onPageViewAction(WDPageView pageView) {
            Intent undoShortlyUIIntent = new Intent();
            undoShortlyUIIntent.setAction("dialog_enlarge_shrink");
            undoShortlyUIIntent.putExtra("page_index", pageView.getPageIndex());
            UndoRedoManager.INSTANCE.recordPageChange(pageView.getPageIndex());

            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance())
                    .sendBroadcast(undoShortlyUIIntent);
        }
    };

    /**
     * The host must be an AppCompatActivity or the cast fails; display metrics come from the
     * default display through the application's window service.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Each resume invalidates the options menu so the host rebuilds it for this fragment, then
     * clears paused.
     */
    @Override public void onResume() {
        super.onResume();
        refreshOptionsMenu();
        paused = false;
    }

    @Override public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Under any other host photoBookActivity stays null, and showEditPage and onDone then do
        // nothing.
        if (getActivity() instanceof WDDesignPhotoBookActivity) {
            photoBookActivity = (WDDesignPhotoBookActivity) getActivity();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clearing both references lets helpers that run after detaching see null and skip their work.
     */
    @Override public void onDetach() {
        super.onDetach();
        activity = null;
        photoBookActivity = null;
    }

    protected void refreshOptionsMenu() {
        if (activity == null) {
            Logger.e(TAG, "invalidateOptionMenu: m_context == null");
            return;
        }
        // Invalidating makes the host call its options-menu callbacks again; a detached fragment
        // only logs.
        activity.invalidateOptionsMenu();
    }

    /**
     * Redraws what this base shows, the options menu. Fragments that draw the pages redraw those
     * as well.
     */
    public void refreshUI() {
        refreshOptionsMenu();
    }

    public void hideKeyboard(View view) {
        DisplayUtils.hideSoftKeyboard(getContext(), view);
    }

    /**
     * Compares the default display's width and height, so a square display counts as portrait;
     * returns false when detached.
     */
    public boolean isLandscape() {
        if (activity == null) {
            Logger.e(TAG, "isLandscape: m_context == null");
            return false;
        }
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        boolean isLandscape = display.getWidth() > display.getHeight();
        return isLandscape;
    }
    /**
     * Events that change the book's content report an edit through onDone; saving, closing and the
     * page-level events do nothing here.
     */
    public void onBookLoaded() { onDone();}
    public void onBookChanged() {
        onDone();
    }
    public void onBookSaved() {}
    public void onBookClosed() {}
    public void onPagesChanged() { onDone();}
    public void onCoverChanged() {
        onDone();
    }
    public void onLayoutChanged() {
    }
    public void onPhotosChanged() {
        onDone();
    }
    public void onPageIndexChanged(WDPageView pageView, int index) {}
    public void onPageAdded() {
    }
    public void onPageRemoved() {
    }
    public void onPageMoved() {
    }
    public void onPageReset() {
    }
    public void onPageRefreshed() {
    }
    public void onPageSelectionChanged() {
    }
    public void onPageListRefreshed() {
    }
    public void onEditFinished() {
    }
    public void onEditCancelled() {
    }

    /** Taps on the items of the edit menu (WDEditMenuView); the edit page fragment acts on them. */
    public void onCrop() {
    }
    public void onEnlargeShrink() {
    }
    public void onCoverColor() {
    }
    public void onCaption() {
    }
    public void onDelete() {
    }
    public void onLogo() {
    }
    public void onProfile() {
    }
    public void onChangeShape() {
    }

    /**
     * Menu bar taps. The base reports the tap; the book and arrange fragments then open what the
     * item stands for.
     */
    public void onClickBackground() {
        trackMenuClick("Background");
    }

    public void onClickArrangePages() {
        trackMenuClick("ArrangePages");
    }

    public void onClickMoreMenu() {
        trackMenuClick("More");
    }

    public void onClickAddPages() {
        trackMenuClick("AddPages");
    }

    public void onClickDeletePage() {
        trackMenuClick("DeletePage");
    }

    public void onClickMetadata() {
        trackMenuClick("Metadata");
    }

    /**
     * Every menu bar tap sends one DesignBook / MenuClicked analytics event labeled with the item
     * name and value 1.
     */
    private void trackMenuClick(String item) {
        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "DesignBook", "MenuClicked", item, 1L);
    }

    /** A background picked in a background menu: kept as the selected one. */
    public void onColorSelected(MenuItem2 item) {
        // Shares the field with setMenuListener, so whichever call runs last decides the stored
        // item.
        this.menuListener = item;
    }

    public MenuItem2 getMenuListener() {
        return menuListener;
    }

    public void setCommonMenuView(WDCommonMenuView menuView) {
        this.commonMenuView = menuView;
    }

    public interface PageViewListener {
        void onPageViewAction(WDPageView pageView);
    }

    public void setMenuListener(MenuItem2 menuListener) {
        this.menuListener = menuListener;
    }

    /**
     * A tap on a page opens it for editing, not as a preview.
     */
    protected void onPageTapped(WDPageView pageView) {
        showEditPage(pageView, false);
    }

    /**
     * The edit state names only the page index and preview flag; no item on the page starts
     * selected.
     */
    protected void showEditPage(WDPageView pageView, boolean preview) {
        if (photoBookActivity != null) {
            WDEditPageFragment.PageViewState state = new WDEditPageFragment.PageViewState();
            state.pageIndex = pageView.getPageIndex();
            state.selectedItem = null;
            state.preview = preview;
            photoBookActivity.openEditPage(state);
        }
    }

    /**
     * The design activity is tried first; under a WDArrangePageActivity host selectPhotoForPage
     * gets the page instead, and under any other host nothing happens.
     */
    protected void showPage(WDPage page) {
        if (photoBookActivity != null) {
            photoBookActivity.showPage(page);
        } else if (getActivity() != null && getActivity() instanceof WDArrangePageActivity) {
            ((WDArrangePageActivity) getActivity()).selectPhotoForPage(page);
        }
    }

    /**
     * Reads the platform's internal status_bar_height dimension id by reflection and converts it
     * with this fragment's resources; any failure, including a detached fragment, leaves the
     * result 0.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            resourceId = x;
            result = getContext().getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * The one place where book events reach the host.
     */
    private void onDone() {
        if (photoBookActivity != null) {
            photoBookActivity.onBookEdited();
        }
    }

    /**
     * Null arguments keep the previous album or source, so either can be updated alone.
     */
    public void setAlbumSource(Album album, PhotoSource source) {
        if (album != null) {
            this.album = album;
        }
        if (source != null) {
            this.photoSource = source;
        }
    }

    /**
     * Requires PhotoBookManager to hold a current book.
     */
    protected boolean isBookMetadataShown() {
        return PhotoBookManager.getInstance().getCurrentBook().isSocialBook();
    }

    /**
     * No effect here; the logo dialog's confirm button calls it with the show flag the dialog was
     * opened with.
     */
    protected void applyBackCoverLogo(boolean show) {
    }

    protected void showBackCoverLogoDialog(final boolean show) {
        // Without a context the resources cannot be read.
        if (getContext() == null) {
            return;
        }

        // Show and hide each use their own message and confirm label; cancel only dismisses the
        // dialog.
        final String hideLogoMessage = getContext().getResources().getString(R.string.DLG_TXT_HIDELOGO_BACKCOVER);

        AlertDialog.Builder
                dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setMessage(show ? getContext().getResources().getString(R.string.DLG_TXT_SHOWLOGO_BACKCOVER)
                :
                hideLogoMessage).setPositiveButton(show ? R.string.TXT_SHOW : R.string.TXT_HIDE, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        applyBackCoverLogo(show);
                    }
                }).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.show();
    }

    /**
     * Each of the four switches defaults to true when its extra is absent: a book with comments
     * off receiving only metadata_likes=false gets likes off and comments on. Returns true only
     * when a flag changed; a null intent, no extras or no current book give false.
     */
    protected boolean applyMetadataFromIntent(Intent dataIntent, int menuItemID) {
        if (dataIntent == null || dataIntent.getExtras() == null) {
            return false;
        }
        boolean isDataChanged = false;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book != null) {
            boolean metadata_likes = dataIntent.getBooleanExtra("metadata_likes", true);
            if (metadata_likes != book.isSocialLike()) {
                book.setSocialLike(metadata_likes);
                isDataChanged = true;
            }
            boolean metadata_caption = dataIntent.getBooleanExtra("metadata_caption", true);
            if (metadata_caption != book.isSocialComments()) {
                book.setSocialComments(metadata_caption);
                isDataChanged = true;
            }

            boolean metadata_location = dataIntent.getBooleanExtra("metadata_location", true);
            if (metadata_location != book.isSocialLocation()) {
                book.setSocialLocation(metadata_location);
                isDataChanged = true;
            }
            boolean metadata_date = dataIntent.getBooleanExtra("metadata_date", true);
            if (metadata_date != book.isSocialDate()) {
                book.setSocialDate(metadata_date);
                isDataChanged = true;
            }
            // The social book is refreshed once after all four flags are applied, not after each
            // one.
            if (isDataChanged) {
                book.refreshSocialBook();
                return true;
            }
        }
        return false;
    }

    public void onMenuAction(MenuItem2 menuItem) {
    }

    public void onMenuAction(MenuItem3 menuItem3) {

    }

    protected void showEnlargeShrinkDialog(final WDPageView pageView, final PageViewListener listener) {
        // Pages in mask mode are never enlarged or shrunk from here.
        if (pageView.getWDPage() != null && pageView.getWDPage().isMaskMode()) {
            return;
        }
        if (pageView.getPageType() == WDPage.PageType.Page) {
            // showEnlargeDialog is static, so the choice below holds for every instance for the
            // life of the process: until someone picks the this-page option once, a regular page
            // asks first.
            if (showEnlargeDialog) {
                try {
                    final WDPage wdPage = pageView.getWDPage();
                    final int pageViewIndex = pageView.getPageIndex();
                    // The page's current mode picks the texts: an enlarged page is offered
                    // shrinking, any other page enlarging.
                    int titleID = wdPage.isEnlargeMode() ? R.string.DLG_TITLE_SHRINK : R.string.DLG_TITLE_ENLARGE;
                    String title = AppStrings.getString(titleID);
                    titleID = wdPage.isEnlargeMode() ? R.string.DLG_TXT_SHRINK : R.string.DLG_TXT_ENLARGE;
                    String message = AppStrings.getString(titleID);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(WDPageBaseFragment.this.getActivity());
                    AlertDialog alertDialog = builder.setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(R.string.DLG_BTN_ENLARGEORSHRINK_THISPAGE, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Only this button turns the dialog off for later calls; it
                                    // toggles just this page and lets the listener record and
                                    // announce it.
                                    showEnlargeDialog = false;
                                    wdPage.switchBetweenEnlargeShrink(!wdPage.isEnlargeMode());

                                    if (listener != null) {
                                        listener.onPageViewAction(pageView);
                                    }
                                }
                            })
                            .setPositiveButton(R.string.DLG_BTN_ENLARGEORSHRINK_ALLPAGES, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    PhotoBook currentbook = PhotoBookManager.getInstance().getCurrentBook();
                                    if (currentbook != null) {
                                        // Every photo page is set to the opposite of this page's
                                        // current mode, so all shrink when this one is enlarged;
                                        // without a current book nothing happens.
                                        currentbook.setPhotoPagesFlag(!wdPage.isEnlargeMode());

                                        if (listener != null) {
                                            listener.onPageViewAction(pageView);
                                        }
                                    }
                                }
                            })
                            .setNeutralButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                            .create();
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else {
                // Without the dialog the page toggles at once and the change is recorded for undo.
                pageView.enlargeOrShrink();
                UndoRedoManager.INSTANCE.recordPageChange(pageView.getPageIndex());
            }
        } else {
            // Other page types toggle directly, with no dialog and no undo record.
            pageView.enlargeOrShrink();
        }
    }
}
