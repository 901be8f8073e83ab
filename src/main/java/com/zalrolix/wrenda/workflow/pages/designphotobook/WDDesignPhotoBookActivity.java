/*
 * Hosts the photo book designer. The book fragment sits in design_container, a page editor
 * fragment is added to edit_container on demand, and a MenuBarController swaps menu views at the
 * bottom of the screen. The fragments call back in to open and close the editor, switch menus,
 * mark the book edited and show the tutorial guide. The book always comes from PhotoBookManager's
 * current book; without one, onCreate finishes at once. menuResetNeeded records that a menu other
 * than the common one is up, so Back can restore it first, and bookEdited decides whether the book
 * is saved on leaving or at checkout.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.Navigation;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBackground;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarCallbacks;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarController;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.LayoutMenu.WDLayoutMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDBackgroundColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCoverColorMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDEditMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDPageThemePatternMenuView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.DragGridViewNew;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrendafr.R;

/**
 * The book designer. It shows the open book (WDPhotoBookFragment) and, over it, the page editor
 * (WDEditPageFragment) for one page, and keeps the menu bar at the bottom: the book's common menu,
 * or while a page is edited its edit menu and the colour, background, theme and layout menus it
 * opens. The fragments drive it through the calls below.
 */
public class WDDesignPhotoBookActivity extends FBYDrawerBaseActivity {

    private static final String TAG = "WDDesignPhotoBookActivity";
    /**
     * The tags let onCreate find fragments the system restored, instead of adding a second copy.
     */
    private static final String BOOK_FRAGMENT_TAG = "design_book";
    private static final String EDIT_FRAGMENT_TAG = "design_edit_page";

    /** True while the add/remove pages screen is up (both names are used). */
    public static boolean sIsAddRemovePageShown = false;
    public static boolean isAddRemovePageShown = false;

    /** How the book is designed: type 1 is the classic designer whose menus size the page. */
    public static class DesignStyle {
        private final int type;

        public DesignStyle(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /** Where the open book stands: 0 a draft being designed, 1 shown as a preview, 2 a self-service book. */
    public static class BookListState {
        private final int status;

        public BookListState(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    private WDPhotoBookFragment photoBookFragment;
    private WDEditPageFragment editPageFragment;
    private MenuBarController menuBar;
    private WDCommonMenuView commonMenuView;
    private WDEditMenuView editMenuView;
    private WDMenuViewBase colorMenuView;
    private WDLayoutMenuTabView layoutMenuView;

    private String previousScreen;
    private boolean sendToFriends = false;
    private boolean previewMode = false;
    private boolean menuExpanded = false;
    private boolean menuResetNeeded = false;
    private boolean backgroundChanged = false;
    private boolean bookEdited = false;
    private boolean tutorialPending = false;
    private boolean checkoutHidden = false;
    private int currentPageIndex = 0;
    private MenuItem2 selectedMenuItem;

    @Override
    protected void initContent() {
        setContentView(R.layout.activity_design_photo_book);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // All extras are optional: the previous screen, where the request came from, the
            // preview flag and the starting page index.
            previousScreen = intent.getStringExtra("designphotobook_previous_screen");
            sendToFriends = "send_to_friends".equals(intent.getStringExtra("action_from"));
            // This extra puts the designer in preview mode, which also hides checkout and never
            // offers the tutorial.
            previewMode = intent.getBooleanExtra("isOnlyShowFoilCover", false);
            currentPageIndex = intent.getIntExtra("INTENT_PARAM_PAGE_INDEX", 0);
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // Finishes before anything is built, so menuBar and the book fragment stay null in that
        // case.
        if (book == null) {
            Logger.e(TAG, "no current book to design");
            finish();
            return;
        }
        checkoutHidden = previewMode;
        // The tutorial is offered until showTutorialGuide stores KEY_TUTORIAL_SHOWN, and never in
        // preview mode.
        tutorialPending = !previewMode && !AppPreferences.instance().getBoolean(KEY_TUTORIAL_SHOWN, false);

        menuBar = new MenuBarController(this);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the book fragment under its
        // tag; reusing it keeps the container from holding two.
        Fragment existing = fm.findFragmentByTag(BOOK_FRAGMENT_TAG);
        if (existing instanceof WDPhotoBookFragment) {
            photoBookFragment = (WDPhotoBookFragment) existing;
        } else {
            photoBookFragment = new WDPhotoBookFragment();
            fm.beginTransaction().add(R.id.design_container, photoBookFragment, BOOK_FRAGMENT_TAG).commit();
        }
        // An editor that was open before recreation is picked up as well, so isEditPageVisible
        // stays true for it.
        Fragment edit = fm.findFragmentByTag(EDIT_FRAGMENT_TAG);
        if (edit instanceof WDEditPageFragment) {
            editPageFragment = (WDEditPageFragment) edit;
        }
        // The common menu is shown even when an editor was restored, since resetMenus drops the
        // edit menus.
        resetMenus();
    }

    /**
     * The screens the fragments start from this activity answer here: the page editor's while it
     * is open, the book's otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started by a fragment carry a non-zero value in the upper 16 bits of the code,
        // and super has already delivered them. Only the activity's own codes are forwarded here.
        if ((requestCode >> 16) != 0) {
            // A fragment's own request: super handed it to that fragment.
        } else if (isEditPageVisible()) {
            editPageFragment.onActivityResult(requestCode, resultCode, data);
        } else if (photoBookFragment != null && photoBookFragment.isAdded()) {
            photoBookFragment.onActivityResult(requestCode, resultCode, data);
        }
        // The book's own refresh acts only in landscape: after Arrange pages or Delete page the
        // page views are built again from the book here, as after the page editor.
        if (photoBookFragment != null && photoBookFragment.isAdded() && (resultCode == RESULT_OK && (requestCode & 0xffff) == 1008
                || requestCode == 1001 && data != null && data.getBooleanExtra("isOrderChanged", false))) {
            // Runs for an OK result whose code is 1008 in its low 16 bits, which includes a
            // fragment's request, or for request 1001 with isOrderChanged set, whatever its result
            // code, because && binds before ||. The page index is halved with integer division, so
            // page 7 gives 3.
            photoBookFragment.refreshToIndex(photoBookFragment.getCurrentPageIndex() / 2, true);
        }
    }

    @Override
    protected void onDestroy() {
        if (menuBar != null) {
            // menuBar is null when onCreate finished early, hence the check.
            menuBar.clear();
        }
        super.onDestroy();
    }

    // ---- book and pages ------------------------------------------------------------------

    public DesignStyle getStyle() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // Social books get type 2 and all others type 1; a missing book counts as type 1.
        return new DesignStyle(book != null && book.isSocialBook() ? 2 : 1);
    }

    public BookListState getBookListState() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // A social book reports 2 even in preview mode; otherwise preview gives 1 and design gives
        // 0.
        if (book != null && book.isSocialPhotoBook()) {
            return new BookListState(2);
        }
        return new BookListState(previewMode ? 1 : 0);
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public boolean isCheckoutHidden() {
        return checkoutHidden;
    }

    public boolean hasBlankPhotoSlots() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        return book != null && book.hasBlankPhotoSlots();
    }

    public void setCurrentPageIndex(int index) {
        this.currentPageIndex = index;
    }

    /** The book was changed by an editor: it is marked and the others are told. */
    public void onBookEdited() {
        bookEdited = true;
        PhotoBookManager.getInstance().broadcastBookEdited();
    }

    /** The book is designed to be sent to friends (opened from a purchased book). */
    public boolean isSendToFriends() {
        return sendToFriends;
    }

    /** An edit is under way that must be saved when the designer is left. */
    public void setPendingEditFlag(boolean pending) {
        // Can only set bookEdited: passing false keeps an earlier edit, and nothing in the
        // designer clears the flag.
        bookEdited = bookEdited || pending;
    }

    /** Remembers the page last edited (-1: the page opened) and marks the book edited. */
    public void markPageEdited(int pageIndex) {
        // A negative index keeps the current page but still marks the book edited and broadcasts
        // the change.
        if (pageIndex >= 0) {
            currentPageIndex = pageIndex;
        }
        onBookEdited();
    }

    /** Flips the book to the page. */
    public void showPage(WDPage page) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book == null || page == null) {
            return;
        }
        // The index comes from the list's indexOf, which compares with equals; a page not in the
        // book changes nothing.
        int index = book.getPages().indexOf(page);
        if (index < 0) {
            return;
        }
        currentPageIndex = index;
        if (photoBookFragment != null && photoBookFragment.isAdded()) {
            photoBookFragment.notifyFlipToPageByIndex(index);
        }
    }

    public void onPageSwiped(int pageIndex) {
        currentPageIndex = pageIndex;
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // The index is stored even when out of range, but the menu is rebuilt only for a page that
        // exists.
        if (book != null && pageIndex >= 0 && pageIndex < book.getPages().size()) {
            refreshMenu(book.getPages().get(pageIndex));
        }
    }

    public void refreshThumbnails() {
        if (photoBookFragment != null && photoBookFragment.isAdded()) {
            photoBookFragment.refreshVisiblePage();
        }
    }

    public void refreshPageList(boolean reloadPageViews) {
        if (photoBookFragment != null && photoBookFragment.isAdded()) {
            photoBookFragment.doUIRefresh(reloadPageViews);
        }
    }

    /** Makes the theme (or colour or pattern) the book's background. */
    public void applyTheme(MenuItem2 theme) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book == null || theme == null) {
            return;
        }
        // The item becomes the book's background and the remembered selection; the page views are
        // then reloaded so that every page shows it.
        book.setBackgroundColor(theme);
        selectedMenuItem = theme;
        backgroundChanged = true;
        onBookEdited();
        refreshPageList(true);
    }

    public void setSelectedMenuItem(MenuItem2 item) {
        this.selectedMenuItem = item;
    }

    public void setSelectedBackground(MenuItem2 item) {
        // Only the common menu's highlighted item is redrawn; the book is not changed.
        this.selectedMenuItem = item;
        if (commonMenuView != null) {
            commonMenuView.refreshSelection(this, false, null);
        }
    }

    public void setBackgroundChanged(boolean changed) {
        this.backgroundChanged = changed;
    }

    public boolean isRearCoverBadgeEnabled() {
        // True only while the editor is open and the designer is not in preview mode.
        return !previewMode && isEditPageVisible();
    }

    // ---- the page editor -----------------------------------------------------------------

    /** Opens the page editor over the book for the page the info names. */
    public void openEditPage(WDEditPageFragment.EditInfo info) {
        // No fragment transactions are started for a closing activity.
        if (info == null || isFinishing()) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt("page_index", info.pageIndex);
        // The editor opens on a caption only when a slot tag is given; the tag names the slot.
        args.putBoolean("auto_show_edit_caption", info.slotTag != null);
        args.putString("auto_show_slot_name", info.slotTag);
        currentPageIndex = info.pageIndex;

        FragmentManager fm = getSupportFragmentManager();
        // An open editor is first removed synchronously, so the container never holds two editors
        // and the new one can take the same tag.
        if (editPageFragment != null && editPageFragment.isAdded()) {
            fm.beginTransaction().remove(editPageFragment).commitNowAllowingStateLoss();
        }
        editPageFragment = new WDEditPageFragment();
        editPageFragment.setArguments(args);
        // This add is committed asynchronously: editPageFragment already points to the new editor,
        // but isEditPageVisible turns true only once the transaction has run.
        fm.beginTransaction().add(R.id.edit_container, editPageFragment, EDIT_FRAGMENT_TAG).commit();
        View editContainer = findViewById(R.id.edit_container);
        if (editContainer != null) {
            editContainer.setVisibility(View.VISIBLE);
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // A missing book or an out-of-range index gives the edit menu a null page.
        WDPage page = book != null && info.pageIndex >= 0 && info.pageIndex < book.getPages().size()
                ? book.getPages().get(info.pageIndex) : null;
        showEditMenu(true, page);
    }

    public boolean isEditPageVisible() {
        return editPageFragment != null && editPageFragment.isAdded();
    }

    /** Closes the page editor and goes back to the book and its menu. */
    public void finishEditPage() {
        if (editPageFragment != null && editPageFragment.isAdded()) {
            // commitAllowingStateLoss lets the editor close even after state has been saved; the
            // removal is then not kept if the activity is recreated.
            getSupportFragmentManager().beginTransaction().remove(editPageFragment).commitAllowingStateLoss();
        }
        // Cleared at once, so isEditPageVisible is already false when resetMenuBar runs, and the
        // common menu is restored.
        editPageFragment = null;
        View editContainer = findViewById(R.id.edit_container);
        if (editContainer != null) {
            editContainer.setVisibility(View.GONE);
        }
        setTitle(null);
        resetMenuBar();
        // The page views are built again from the book, with every page's edits, and the book
        // turns to the page last edited.
        if (photoBookFragment != null && photoBookFragment.isAdded()) {
            photoBookFragment.refreshToIndex(photoBookFragment.getCurrentPageIndex() / 2, true);
            photoBookFragment.notifyFlipToPageByIndex(currentPageIndex);
        }
    }

    // ---- menus -----------------------------------------------------------------------------

    private WDCommonMenuView getCommonMenuView() {
        // Built once, as variant 1 for a social book and 0 otherwise; later calls reuse it even if
        // the book changes.
        if (commonMenuView == null) {
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            commonMenuView = WDCommonMenuView.createInstance(this, book != null && book.isSocialBook() ? 1 : 0);
        }
        // The two-way link between menu and book fragment is renewed on every call, not only when
        // the menu is built.
        if (photoBookFragment != null) {
            commonMenuView.setPhotoBookFragmentObj(photoBookFragment);
            photoBookFragment.setCommonMenuView(commonMenuView);
        }
        return commonMenuView;
    }

    private void switchTo(WDMenuViewBase menu, MenuBarCallbacks.MenuBarCallback callback) {
        if (menuBar == null) {
            return;
        }
        // Menu switches here are always animated.
        menuBar.switchMenu(menu, true, callback);
        // Also before the book's view exists, so that its first layout keeps the pages above the menu.
        if (photoBookFragment != null && menu != null) {
            // Reached even when the menu is null-safe-checked only for the fragment, so the book
            // fragment resizes its pages for every non-null menu shown.
            photoBookFragment.updateLayoutByMenuSwitch(menu);
        }
    }

    /** Puts the common menu back (the menus a page editor opened are dropped). */
    public void resetMenus() {
        // Dropping the editor's menus means the next showEditMenu builds a fresh edit menu, and
        // Back no longer has a menu to reset.
        menuResetNeeded = false;
        editMenuView = null;
        colorMenuView = null;
        layoutMenuView = null;
        switchTo(getCommonMenuView(), null);
    }

    /** Shows the bar again: with the page editor's menus while it is open, else the common menu. */
    public void resetMenuBar() {
        // While the editor is open, its current menu stays; only the bar is shown again.
        if (!isEditPageVisible()) {
            resetMenus();
        }
        menuBar.showBar(true, false, null);
    }

    public boolean needsMenuReset() {
        return menuResetNeeded;
    }

    /** Shows (true) the common menu, or the more menu when the bar is expanded. */
    public void switchMenu(boolean showCommon, MenuBarCallbacks.MenuBarCallback callback) {
        // An expanded bar always gets the common menu, whatever showCommon says. With neither flag
        // set and no edit menu, nothing changes.
        if (showCommon || menuExpanded) {
            switchTo(getCommonMenuView(), callback);
        } else if (editMenuView != null) {
            switchTo(editMenuView, callback);
        }
    }

    public boolean isMenuExpanded() {
        return menuExpanded;
    }

    public void setMenuExpanded(boolean expanded) {
        this.menuExpanded = expanded;
    }

    public void showMenuBar(boolean visible, MenuBarCallbacks.MenuBarCallback callback) {
        if (menuBar != null) {
            menuBar.showBar(visible, true, callback);
        }
    }

    public void setMenuBarVisible(boolean visible, MenuBarCallbacks.MenuBarCallback callback) {
        showMenuBar(visible, callback);
    }

    /** Shows the background colour menu of the book (true) or the common menu again. */
    public void toggleBackgroundMenu(boolean show) {
        if (show) {
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            // Square books get the square variant of the colour menu.
            WDBackgroundColorMenuView menu = WDBackgroundColorMenuView.createInstance(this, book != null && book.isSquare());
            if (photoBookFragment != null) {
                // Colours chosen here go to the book fragment, not the editor.
                menu.setOnColorSelectedListener(photoBookFragment);
            }
            colorMenuView = menu;
            // From now on Back first restores the common menu.
            menuResetNeeded = true;
            switchTo(menu, null);
        } else {
            resetMenus();
        }
    }

    public int getMenuHeight() {
        // 0 when the designer finished before menuBar was created.
        return menuBar != null ? menuBar.getMenuHeight() : 0;
    }

    /** Shows the edit menu for the page (true) or hides it. */
    public void showEditMenu(boolean show, WDPage page) {
        if (!show) {
            // Hides only when the edit menu is the one on screen. Switching to null leaves the bar
            // empty, and editMenuView is kept for the next show.
            if (editMenuView != null && menuBar != null && menuBar.getCurrentMenu() == editMenuView) {
                menuBar.switchMenu(null, true, null);
            }
            return;
        }
        if (editMenuView == null) {
            // Built once and refreshed for later pages until resetMenus drops it.
            editMenuView = WDEditMenuView.createInstance(this, page);
        } else {
            editMenuView.refresh(this, page);
        }
        if (editPageFragment != null) {
            // The editor is handed over through the same setter the book fragment uses.
            editMenuView.setPhotoBookFragmentObj(editPageFragment);
        }
        menuResetNeeded = true;
        switchTo(editMenuView, null);
    }

    /** Rebuilds the edit menu for the page now shown. */
    public void refreshMenu(WDPage page) {
        if (editMenuView != null) {
            editMenuView.refresh(this, page);
            editMenuView.reloadMenu();
        }
    }

    public void setMenuEnabled(boolean enabled) {
        if (editMenuView != null) {
            // Covers every item, delete included.
            for (int i = 0; i < editMenuView.getMenuItemCount(); i++) {
                editMenuView.setItemEnabled(i, enabled);
            }
        }
    }

    public void setDeleteEnabled(boolean enabled) {
        if (editMenuView != null) {
            // deleteSlotIndex is the delete item's position in the edit menu.
            editMenuView.setItemEnabled(WDEditMenuView.deleteSlotIndex, enabled);
        }
    }

    /** Delete mode is over: every edit item works again. */
    public void exitDeleteMode() {
        setMenuEnabled(true);
    }

    public void setEditMenuEnabled(WDPage page, boolean[] enabled) {
        refreshMenu(page);
        if (editMenuView != null && enabled != null) {
            // The flags name every item a page can have; a cover's menu has fewer.
            for (int i = 0; i < enabled.length && i < editMenuView.getMenuItemCount(); i++) {
                // Flags beyond the menu's item count are ignored, and items beyond the flags keep
                // their state.
                editMenuView.setItemEnabled(i, enabled[i]);
            }
        }
    }

    public void setEditMenuItemsEnabled(WDPage page, boolean... enabled) {
        // setEditMenuItemsEnabled(page, true, false) enables item 0 and disables item 1; with no
        // flags it only refreshes the menu for the page.
        setEditMenuEnabled(page, enabled);
    }

    public void setPageMenuEnabled(WDPage page, boolean enabled) {
        // The menu is rebuilt for the page before the flag is applied to all of its items.
        refreshMenu(page);
        setMenuEnabled(enabled);
    }

    /** Shows the cover colour menu (true) for the page, or the edit menu again. */
    public void showColorMenu(boolean show, WDPage page, boolean isSquare) {
        if (!show) {
            // Closing forgets the colour menu; the edit menu comes back only if one exists.
            colorMenuView = null;
            if (editMenuView != null) {
                switchTo(editMenuView, null);
            }
            return;
        }
        WDCoverColorMenuView menu = WDCoverColorMenuView.createInstance(this, page, false);
        if (editPageFragment != null) {
            // Colours chosen here go to the editor fragment.
            menu.setOnColorSelectedListener(editPageFragment);
        }
        colorMenuView = menu;
        menuResetNeeded = true;
        switchTo(menu, null);
    }

    /** Shows the colours and patterns of a theme for the page (true), or the edit menu again. */
    public void showBackgroundMenu(boolean show, WDPage page, boolean isSquare, MenuBackground theme) {
        // A missing theme is handled like closing: the colour menu is dropped and the edit menu
        // returns.
        if (!show || theme == null) {
            showColorMenu(false, page, isSquare);
            return;
        }
        WDPageThemePatternMenuView menu = WDPageThemePatternMenuView.createInstance(this, page, false, theme);
        if (editPageFragment != null) {
            menu.setOnColorSelectedListener(editPageFragment);
        }
        colorMenuView = menu;
        menuResetNeeded = true;
        switchTo(menu, null);
    }

    /** Shows the layouts of the page in the layout menu (the menu lists those of the book's cover page). */
    public void showCoverLayoutMenu(WDPage page) {
        if (page != null) {
            // The page becomes the book's cover page before the menu is built, because the menu
            // lists that cover's layouts.
            PhotoBookManager.getInstance().getCurrentBook().setCoverPage(page);
        }
        // A new layout menu on every call, tied to the current editor, which is null when none is
        // open.
        layoutMenuView = WDLayoutMenuTabView.createInstance(this, editPageFragment);
        layoutMenuView.setPhotoBookFragmentObj(editPageFragment);
        if (page != null && page.getTemplate() != null) {
            // The page's current template is marked by its versioned id.
            layoutMenuView.setCurrentTemplateUID(page.getTemplate().getVersionedId());
        }
        menuResetNeeded = true;
        switchTo(layoutMenuView, null);
    }

    public void setLayoutMenuVisible(boolean visible) {
        if (visible) {
            // Reuses the menu from the last showCoverLayoutMenu, or builds one without changing
            // the cover page.
            if (layoutMenuView == null) {
                showCoverLayoutMenu(null);
            } else {
                switchTo(layoutMenuView, null);
            }
        } else if (editMenuView != null) {
            switchTo(editMenuView, null);
        }
    }

    // ---- tutorial --------------------------------------------------------------------------

    private static final String KEY_TUTORIAL_SHOWN = "design_tutorial_shown";

    /** A dimmed layer over the designer with a clear circle on the spot to tap and a hint. */
    private static class TutorialOverlay extends View {
        /**
         * One overlay per activity, with a dim paint, a paint that clears the spot and a paint for
         * the hint; point sets the spot and hint and redraws.
         */
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float spotX, spotY, spotRadius;
        private String hint = "";

        TutorialOverlay(Context context) {
            super(context);
            // The CLEAR transfer mode needs a software layer here to cut a transparent hole
            // through the dim paint; drawn on the hardware canvas without a layer, the circle
            // would come out black.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            // Black at 170 of 255 opacity.
            dimPaint.setColor(Color.argb(170, 0, 0, 0));
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // 16 sp, so the hint follows the user's font size setting.
            textPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any tap on the overlay hides it; it stays attached so it can be shown again.
                    setVisibility(GONE);
                }
            });
        }

        void point(float x, float y, float radius, String hint) {
            spotX = x;
            spotY = y;
            spotRadius = radius;
            this.hint = hint == null ? "" : hint;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
            // A zero radius leaves the whole screen dimmed with no spot.
            if (spotRadius > 0) {
                canvas.drawCircle(spotX, spotY, spotRadius, clearPaint);
            }
            // The hint goes two text heights below the circle. If that lands within one text
            // height of the bottom, it moves to one text height above the circle, but no higher
            // than two text heights from the top. With 40 px text, spot y 1700, radius 100 and an
            // 1800 px view: 1880 is more than 1760, so y = max(80, 1560) = 1560.
            float textY = spotY + spotRadius + textPaint.getTextSize() * 2;
            if (textY > getHeight() - textPaint.getTextSize()) {
                textY = Math.max(textPaint.getTextSize() * 2, spotY - spotRadius - textPaint.getTextSize());
            }
            canvas.drawText(hint, getWidth() / 2f, textY, textPaint);
        }
    }

    private TutorialOverlay tutorialOverlay;

    /** The first time the designer opens, a guide shows which page to tap. */
    public boolean isTutorialPending() {
        return tutorialPending;
    }

    /** Puts the (still hidden) guide over the designer, ready to show. */
    public void prepareTutorial() {
        if (tutorialOverlay == null) {
            // Created hidden and added once over the whole content frame; both guides reuse it.
            tutorialOverlay = new TutorialOverlay(this);
            tutorialOverlay.setVisibility(View.GONE);
            ViewGroup content = findViewById(android.R.id.content);
            // Without a content frame the overlay is kept but never attached, so showing it has no
            // visible effect.
            if (content != null) {
                content.addView(tutorialOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /** Shows the guide around (x, y); it is then never pending again. */
    public void showTutorialGuide(String title, String message, int x, int y, float radius, float pageHeight) {
        // The tutorial is marked done and stored before anything is drawn, so it is not offered
        // again.
        tutorialPending = false;
        AppPreferences.instance().putBoolean(KEY_TUTORIAL_SHOWN, true);
        prepareTutorial();
        // A null message falls back to the standard tap-the-page hint.
        String hint = message != null ? message : AppStrings.getString(R.string.design_tutorial_tap_page);
        tutorialOverlay.point(x, y, radius, hint);
        tutorialOverlay.setVisibility(View.VISIBLE);
        // Raised above views added to the content frame since, such as the menu bar.
        tutorialOverlay.bringToFront();
    }

    /** Shows the arrange guide over the first page of the grid. */
    public void showArrangeTutorial(DragGridViewNew gridView, PhotoBookArrangeAdapter adapter, int x, int y,
                                   float width, float height) {
        prepareTutorial();
        float spotX = x;
        float spotY = y;
        float radius = Math.max(width, height) / 2f;
        // When the grid has children, the first child's window position replaces x, y, width and
        // height: a 200 by 300 px child at (40, 500) gives a spot at (140, 650) with radius 150.
        if (gridView != null && gridView.getChildCount() > 0) {
            View first = gridView.getChildAt(0);
            int[] location = new int[2];
            first.getLocationInWindow(location);
            spotX = location[0] + first.getWidth() / 2f;
            spotY = location[1] + first.getHeight() / 2f;
            radius = Math.max(first.getWidth(), first.getHeight()) / 2f;
        }
        tutorialOverlay.point(spotX, spotY, radius, AppStrings.getString(R.string.DLG_TEXT_ARRANGEPAGES_TIPS_INPORTRAIT));
        tutorialOverlay.setVisibility(View.VISIBLE);
        tutorialOverlay.bringToFront();
    }

    public boolean isTutorialShowing() {
        return tutorialOverlay != null && tutorialOverlay.getVisibility() == View.VISIBLE;
    }

    /** Hides the guide for a moment (showTutorialOverlay brings it back). */
    public void hideTutorialIcons() {
        if (tutorialOverlay != null) {
            // Only hidden: the spot and hint stay for showTutorialOverlay.
            tutorialOverlay.setVisibility(View.GONE);
        }
    }

    public void showTutorialOverlay() {
        if (tutorialOverlay != null) {
            tutorialOverlay.setVisibility(View.VISIBLE);
            tutorialOverlay.bringToFront();
        }
    }

    public int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension by name; getIdentifier returns 0 when
        // it does not exist, and 0 is returned then.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- leaving -----------------------------------------------------------------------------

    /** Back inside the designer: closes the editor first. True when it was handled here. */
    public boolean handleBackPressed() {
        // The editor gets Back first, then an open non-common menu, and only after that does the
        // activity leave.
        if (isEditPageVisible()) {
            // The editor is closed only when its handleBack returns false, that is, when it had
            // nothing of its own to undo.
            if (!editPageFragment.handleBack()) {
                finishEditPage();
            }
            // Back is consumed either way while the editor is open.
            return true;
        }
        if (menuResetNeeded) {
            resetMenus();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            goBack();
        }
    }

    /** Leaves the designer for the screen it came from (home when none). */
    public void goBack() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // The book is written only when something was edited.
        if (book != null && bookEdited) {
            book.saveToStorage();
        }
        // finish returns to the activity below only when no previous screen was named and this is
        // not the task's root; any named previous screen, or a root designer, goes home instead.
        if (previousScreen == null && !isTaskRoot()) {
            finish();
        } else {
            navigateHome();
        }
    }

    public void handleClose() {
        goBack();
    }

    /** Orders the book: its size and cover are chosen next. */
    public void checkout() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        if (book == null) {
            return;
        }
        if (bookEdited) {
            // Edits are written before the next screen is started with the book's id.
            book.saveToStorage();
        }
        Intent intent = new Intent(this, WDChooseYourPhotoBookAcitivity.class);
        intent.putExtra("from", TAG);
        intent.putExtra("bookID", book.getBookId());
        startActivity(intent);
        // The next screen slides in from the right while the designer stays in place.
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    public void proceedToCheckout() {
        if (isEditPageVisible()) {
            // The editor is closed first, so its menus and the book's page views are restored
            // before leaving.
            finishEditPage();
        }
        checkout();
    }

    // ---- drawer ------------------------------------------------------------------------------

    @Override
    public void navigateHome() {
        Navigation.switchToHomeActivity(this, true);
        overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
    }

    @Override
    public void onLoginStateChanged() {
        Navigation.switchToHomeActivityLanguageUpdated(this, true, true);
    }

    public void reloadWithNewLocale() {
        // recreate runs onCreate again, and the fragments restored under their tags are reused.
        recreate();
    }

    /** Leaves the settings page for the book. */
    public void closeSettings() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops one entry only when there is one, and closes the drawer either way.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
        closeDrawer();
    }

    /**
     * The designer's bar is the window's action bar, with the back arrow its fragments answer
     * (android.R.id.home); it shows no home screen header.
     */
    public boolean hasCustomActionBar() {
        return true;
    }

    public void setupCustomActionBar() {
        getSupportActionBar().b(true);
    }

    /**
     * The page editor's titles go to the designer's bar (the drawer base puts them in the home
     * header); no title shows the designer's own, as the header shows its branding then.
     */
    @Override
    public void setTitle(CharSequence title) {
        // An empty or null title falls back to the activity's own getTitle; finishEditPage passes
        // null to restore it.
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? getTitle() : title);
    }

    public boolean hasSecondaryActionBar() {
        return false;
    }

    public void setupSecondaryActionBar() {
    }
}
