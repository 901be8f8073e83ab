/*
 * Runs the change-layout screen for one page of the current photo book. applyLayout copies the
 * active page into a working page (sourcePage), records the original page (layoutPage) and its
 * photo items, and fills the candidate template list according to page type, update scope and
 * photo count. addSelectedPhoto and removeSelectedPhoto change the working selection, reload the
 * candidate list and drop cached previews. createTemplateView builds one preview per template
 * through getPageByTemplate, which maps photos and captions from the original and working pages
 * onto a new page for that template. applyTemplate builds a page from a template id and an
 * existing page on its own, and reads no session state. All session state sits in one shared
 * instance, so applyLayout must run before the methods that read sourcePage or layoutPage.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.GraphicSlot;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPageCoverFrontTextOnly;
import com.zalrolix.wrenda.mode.WDPageCoverRearTextOnly;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Holds the state of one layout-change session at a time; each applyLayout call overwrites the
 * page fields, the selection and the candidate list.
 */
public class ChangeLayoutManager {


    /**
     * Read only by filterLayouts, which runs only for cover pages. All leaves the list as fetched.
     * AllWithoutCaptionOnly keeps templates that have photo slots. CaptionOnly keeps photo-less
     * templates, and only when no photo items are selected.
     */
    public static enum UpdateScope {
        All,
        AllWithoutCaptionOnly,
        CaptionOnly
    }

    /**
     * Preview views keyed by template. They are held weakly, so a view nothing else references can
     * be collected, and a collected entry counts as a cache miss. The cache is cleared whenever
     * the selection or the session changes, because each view was built from the selection current
     * at that time.
     */
    private HashMap<LayoutTemplate, WeakReference<WDPageView>> pageViewCache = new HashMap<LayoutTemplate, WeakReference<WDPageView>>();
    /**
     * Working page built from the duplicate in applyLayout. addSelectedPhoto attaches new photos
     * to it, removeSelectedPhoto takes them off, loadLayouts reads and may change its layout mode,
     * and it is passed as oldPage when previews are built.
     */
    private WDPage sourcePage = null;

    /**
     * When true, loadLayouts draws from getTemplatesOfType plus the kind-3 templates, and skips
     * the fallback for an empty selection.
     */
    private boolean mergeMode;

    // layoutPage: original page
    private WDPage layoutPage = null;
    // selectedItems: photo items used by the layouts
    private List<CartItem> selectedItems = new ArrayList<CartItem>();
    // backupItems: photo items of the original page
    private List<CartItem> backupItems = new ArrayList<CartItem>();
    // layouts: the arraylist of layout templates
    private ArrayList<LayoutTemplate> layouts = new ArrayList<LayoutTemplate>();
    // layoutIndex: index of the page whose layout is changed
    private int layoutIndex = 0;
    /**
     * Created lazily by instance(); the same object, and so the last session's state, is returned
     * until the process ends.
     */
    private static ChangeLayoutManager sInstance = null;
    /**
     * Type of the page last passed to applyLayout; stays Page until the first call.
     */
    private WDPage.PageType pageType = WDPage.PageType.Page;

    private ChangeLayoutManager() {
        mergeMode = false;
    }

    public WDPage.PageType getPageType() {
        return pageType;
    }

    /**
     * Creates the instance on first use only; later calls get the same object with whatever state
     * the last session left.
     */
    public static ChangeLayoutManager instance() {
        if (sInstance == null) {
            sInstance = new ChangeLayoutManager();
        }
        return sInstance;
    }

    public int getLayoutIndex() {
        return this.layoutIndex;
    }

    public void applyLayout(WDPage activePage, int layoutIndex) {
        applyLayout(activePage, layoutIndex, false, UpdateScope.All);
    }

    public void applyLayout(WDPage activePage, int layoutIndex, UpdateScope updateScope) {
        applyLayout(activePage, layoutIndex, false, updateScope);
    }

    /**
     * Order matters here: the working copy is filled with the template, mode, captions and photos
     * first; only then is sourcePage duplicated from it and the candidate list chosen. loadLayouts
     * reads sourcePage's layout mode and the selection size, so both must be set before it runs.
     */
    public void applyLayout(WDPage activePage, int layoutIndex, boolean mergeMode, UpdateScope updateScope) {
        this.mergeMode = mergeMode;
        //create the clone page with original page
        WDPage pageToShow = allocPageOfType(activePage.getPageType());
        pageToShow.setBook(activePage.getBook());
        pageToShow.setColorOption(activePage.getColorOption());
        pageToShow.replaceTemplate(activePage.getTemplate());

        pageToShow.setLayoutMode(activePage.getLayoutMode());
        pageToShow.setNormalCaptionCache(activePage.getNormalCaptionCache());
        pageToShow.setSocialCaptionCache(activePage.getSocialCaptionCache());
        pageToShow.notifyBookChanged();

        // Set from the copy, whose type comes from activePage, and checked below to pick cover or
        // inner-page templates.
        pageType = pageToShow.getPageType();

        // slots stays null when the active page has no template. Photo copying is then skipped and
        // selectedItems stays empty after the clear below, while backupItems keeps the value from
        // the previous session.
        ArrayList<PhotoSlot> slots = null;
        if (activePage.getTemplate() != null) {
            // for the front and rear cover, use the first mode of the template
            if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
                // Covers read photo slots from the template's first mode, whatever layout mode the
                // page currently has.
                slots = activePage.getTemplate().getPhotoSlots(activePage.getTemplate().getModes().get(0));
            } else {
                slots = activePage.getTemplate().getPhotoSlots(activePage.getLayoutMode());
            }
        }

        // Captions are appended in sortCaptions order so the copy keeps the same caption order as
        // the original page.
        for (int i = 0; i < activePage.sortCaptions().size(); i++) {
            pageToShow.appendCaption(activePage.sortCaptions().get(i));
        }

        // Clearing drops the previous session's selection and previews before this page's data is
        // loaded.
        this.selectedItems.clear();
        this.pageViewCache.clear();


        //
        // if the original page has photo then retrieve all photos to new page
        //
        if ((slots != null)) {
            // Collects each photo object once, in slot order. Example: slots A, B and C where B
            // holds the same photo object as A and C holds another gives the list [photoA,
            // photoC], so the copy receives two photos, not three.
            ArrayList<WDPhoto> phtosFromOldPage = new ArrayList<WDPhoto>();
            for (int i = 0; i < slots.size(); ++i) {
                WDPhoto photo = activePage.findPhotoBySlot(slots.get(i).title);
                if ((photo != null) && !phtosFromOldPage.contains(photo)) {
                    phtosFromOldPage.add(photo);
                }
            }
            for (int i = 0; i < phtosFromOldPage.size(); ++i) {
                WDPhoto photo = phtosFromOldPage.get(i);
                pageToShow.insertPhoto(photo);
            }
        }

        this.layoutIndex = layoutIndex;
        this.layoutPage = activePage;
        // sourcePage is duplicated after the photos and captions were inserted into pageToShow, so
        // it starts with them.
        sourcePage = pageToShow.duplicatePage();

        // selectedItems is the working selection that addSelectedPhoto and removeSelectedPhoto
        // change. backupItems keeps the original page's items for callers through getBackupItems.
        if (slots != null) {
            this.selectedItems = activePage.getPhotoItems();
            this.backupItems = activePage.getPhotoItems();
        }

        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        // 1 for a square book and 0 otherwise; with no current book the flag is 0.
        int squareFlag = book != null && book.isSquare() ? 1 : 0;
        // Front covers take featured templates for premade books and popular ones otherwise. Rear
        // covers take secondary templates. Both are then filtered by scope. Any other page type
        // goes to loadLayouts, which ignores updateScope.
        if (pageType == WDPage.PageType.CoverFront) {
            if (book != null && book.isPremadeBook()) {
                this.layouts = LayoutTemplateManager.getInstance().getFeaturedTemplates(squareFlag);
            } else {
                this.layouts = LayoutTemplateManager.getInstance().getPopularTemplates(squareFlag);
            }
            filterLayouts(updateScope);
            return;
        } else if (pageType == WDPage.PageType.CoverRear) {
            this.layouts = LayoutTemplateManager.getInstance().getSecondaryTemplates(squareFlag);
            // remove 99999
            for (LayoutTemplate layoutTemplate : layouts) {
                // Removes only the first template whose versioned id starts with this prefix. The
                // break leaves the for-each right after the removal, so the iterator never
                // advances over the changed list, which would throw
                // ConcurrentModificationException.
                String versionedId = layoutTemplate.getVersionedId();
                if (versionedId != null && versionedId.startsWith("99999")) {
                    layouts.remove(layoutTemplate);
                    break;
                }
            }

            filterLayouts(updateScope);
        } else {
            //
            // there is only a single page that we want to change page layout
            //
            loadLayouts(pageToShow);
        }
    }

    //
    // Filter templates by whether they hold photos
    //
    private void filterLayouts(UpdateScope updateScope) {
        // With CaptionOnly and a selection that has photos, the list is left unchanged. Only an
        // empty selection narrows it to photo-less templates, and a null list becomes an empty
        // one.
        if (updateScope == UpdateScope.CaptionOnly) {
            if (selectedItems.size() == 0) {
                if (this.layouts != null) {
                    ArrayList<LayoutTemplate> tempLayouts = new ArrayList<LayoutTemplate>();
                    for (LayoutTemplate template : this.layouts) {
                        if (template.hasNoPhotos()) {
                            tempLayouts.add(template);
                        }
                    }
                    this.layouts = tempLayouts;
                }

                if (this.layouts == null) {
                    this.layouts = new ArrayList<LayoutTemplate>();
                }
            }
        } else if (updateScope == UpdateScope.AllWithoutCaptionOnly) {
            // Builds a new list instead of removing entries, so the list returned by the template
            // manager is not modified here.
            ArrayList<LayoutTemplate> tempLayouts = new ArrayList<LayoutTemplate>();
            for (LayoutTemplate template : this.layouts) {
                if (!template.hasNoPhotos()) {
                    tempLayouts.add(template);
                }
            }

            this.layouts = tempLayouts;
        }
    }

    /**
     * Rebuilds the candidate list from the working page's layout mode and the current selection
     * count. It runs at session start and after every selection change, so the list always matches
     * the number of selected photos.
     */
    private void loadLayouts(WDPage activePage) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        int squareFlag = book != null && book.isSquare() ? 1 : 0;
        // In both branches a non-empty selection uses the working page's mode as is; an empty one
        // asks for the caption variant of that mode.
        if (this.mergeMode) {
            this.layouts = LayoutTemplateManager.getInstance().getTemplatesOfType(
                    squareFlag,
                    0,
                    this.selectedItems.size(),
                    this.selectedItems.size() != 0 ? this.sourcePage.getLayoutMode() : WDPage.LayoutMode.convertToCaptionMode(this.sourcePage.getLayoutMode()));
            // Templates of kind 3 for the same photo count are appended after the typed list in
            // merge mode only.
            List<LayoutTemplate> extraTemplates = LayoutTemplateManager.getInstance().getTemplatesOfKind(
                    squareFlag,
                    0,
                    this.selectedItems.size(),
                    3);
            if (extraTemplates != null && extraTemplates.size() > 0) {
                this.layouts.addAll(extraTemplates);
            }
        } else {
            this.layouts = LayoutTemplateManager.getInstance().getVisibleTemplates(
                    squareFlag,
                    0,
                    this.selectedItems.size(),
                    this.selectedItems.size() != 0 ? this.sourcePage.getLayoutMode() : WDPage.LayoutMode.convertToCaptionMode(this.sourcePage.getLayoutMode()));
        }

        // An empty selection outside merge mode that yields no templates flips the working page to
        // its opposite layout mode and fetches again. The flip is stored on sourcePage, so later
        // reloads and previews start from the flipped mode.
        if (this.selectedItems.size() == 0 && !this.mergeMode) {
            if (this.layouts == null || this.layouts.size() == 0) {
                this.sourcePage.setLayoutMode(WDPage.LayoutMode.findOppositeMode(this.sourcePage.getLayoutMode()));
                this.layouts = LayoutTemplateManager.getInstance().getVisibleTemplates(
                        squareFlag,
                        0,
                        this.selectedItems.size(),
                        WDPage.LayoutMode.convertToCaptionMode(this.sourcePage.getLayoutMode()));
            }

            if (this.layouts == null) {
                this.layouts = new ArrayList<LayoutTemplate>();
            }

            // A fixed template, chosen by whether the book is square, is put at index 0 on every
            // empty-selection load, so it comes first in the list.
            String tempId = "3002";
            if (book != null && book.isSquare()) {
                tempId = "1025";
            }

            LayoutTemplate temp = LayoutTemplateManager.getInstance().getTemplateByIdOrPrefix(tempId);
            if (temp != null) {
                this.layouts.add(0, temp);
            }
        }

        // cartItem is set only for a social book with exactly one selected photo; it is the item
        // passed to canShowPhoto below.
        CartItem cartItem = null;
        if (book != null && book.isSocialBook() && this.selectedItems.size() == 1) {
            cartItem = this.selectedItems.get(0);
        }

        // When the book refuses to show the single photo on the working page, templates in the
        // social form of the page's mode are appended, picked by the photo's shape. The local list
        // shadows the field, and matches are added to this.layouts.
        if (book != null && book.isSocialBook() && this.selectedItems.size() == 1 && !book.canShowPhoto(this.sourcePage, cartItem)) {
            WDPage.LayoutMode layoutMode = LayoutTemplate.convertNormalModeToSocialMode(this.sourcePage.getLayoutMode());
            CartItem selectedItem = this.selectedItems.get(0);
            // Shape-based templates are appended only when the photo's source reports itself
            // available; otherwise the list keeps just the templates fetched above.
            if (selectedItem.getPhotoSource().isAvailable()) {
                List<LayoutTemplate> layouts = LayoutTemplateManager.getInstance().getTemplatesForPage(squareFlag, -1, layoutMode);
                if (layouts != null && !layouts.isEmpty()) {
                    // Width greater than height adds every template with orientation code 2, with
                    // no alignment check.
                    if (selectedItem.getImageWidth() > selectedItem.getImageHeight()) {
                        for (LayoutTemplate layoutTemplate : layouts) {
                            if (layoutTemplate.getOrientation() == 2) {
                                this.layouts.add(layoutTemplate);
                            }
                        }
                    }
                    // When the image is taller than it is wide, the templates with orientation
                    // code 0 are also filtered by page side. An odd layoutIndex keeps horizontal
                    // align 1, and an even one keeps align 2. Example: layoutIndex 4 is even, so
                    // only align-2 templates are added.
                    if (selectedItem.getImageWidth() < selectedItem.getImageHeight()) {
                        for (LayoutTemplate layoutTemplate : layouts) {
                            if (layoutTemplate.getOrientation() == 0) {
                                if (this.layoutIndex % 2 == 1 && layoutTemplate.getHorizontalAlign() == 1) {
                                    this.layouts.add(layoutTemplate);
                                } else if (this.layoutIndex % 2 == 0 && layoutTemplate.getHorizontalAlign() == 2) {
                                    this.layouts.add(layoutTemplate);
                                }
                            }
                        }
                    }
                    // This square check is independent of the two above. A photo that passes it
                    // while its sides differ gets the orientation-1 templates as well as those
                    // added above. The odd/even alignment rule is the same as for portrait photos.
                    if (selectedItem.isSquare() || PageEditHelper.isSelectSuqareSize(new RectF(0, 0, selectedItem.getImageWidth(), selectedItem.getImageHeight()))) {
                        for (LayoutTemplate layoutTemplate : layouts) {
                            if (layoutTemplate.getOrientation() == 1) {
                                if (this.layoutIndex % 2 == 1 && layoutTemplate.getHorizontalAlign() == 1) {
                                    this.layouts.add(layoutTemplate);
                                } else if (this.layoutIndex % 2 == 0 && layoutTemplate.getHorizontalAlign() == 2) {
                                    this.layouts.add(layoutTemplate);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, so changes a caller makes to the list change the session's
     * candidates.
     */
    public ArrayList<LayoutTemplate> getLayouts() {
        return this.layouts;
    }

    /**
     * The live selection list; getPageByTemplate reads it to decide which photo ids may be placed.
     */
    public List<CartItem> getSelectedItems() {
        return this.selectedItems;
    }

    public List<CartItem> getBackupItems() {
        return this.backupItems;
    }

    /**
     * addPhotoItem runs before the duplicate check, so the book receives the call even when the
     * item is already selected. A duplicate returns early: the photo id is not set, the layouts
     * are not reloaded and the cache is kept.
     */
    public void addSelectedPhoto(String slotName, Photo photo) {

        WDPhoto wdPhoto = new WDPhoto();
        wdPhoto.setPage(this.sourcePage);
        wdPhoto.setUseFaceInfo(true);
        CartItem cartItem = this.sourcePage.getBook().addPhotoItem(wdPhoto, slotName, photo);

        // 是否已经添加过
        boolean isExisting = false;
        // Item ids are compared without regard to case, matching the comparisons getPageByTemplate
        // uses.
        for (int c = 0; c < this.selectedItems.size(); c++) {
            CartItem existing = this.selectedItems.get(c);
            if (existing != null && existing.getItemId().compareToIgnoreCase(cartItem.getItemId()) == 0) {
                isExisting = true;
                break;
            }
        }
        if (isExisting) {
            return;
        }
        wdPhoto.setPhotoId(cartItem.getItemId());
        this.selectedItems.add(cartItem);

        // The photo count changed, so the candidate list is rebuilt, and cached previews built for
        // the old count are dropped.
        loadLayouts(this.sourcePage);

        clearViewCache();
    }

    /**
     * The cart item is looked up in the book by the photo's id. Matching selection entries are
     * removed, the photo is taken off the working page, and the layouts and cache are refreshed
     * just as when a photo is added.
     */
    public void removeSelectedPhoto(String slotName, Photo photo) {
        CartItem CartItemFound = this.sourcePage.getBook().findByItemId(photo.id);
        if (CartItemFound == null) {
            CartItemFound = this.sourcePage.getBook().findByItemId(photo.id);
        }

        for (int c = 0; c < this.selectedItems.size(); c++) {
            CartItem existing = this.selectedItems.get(c);
            if (existing != null && CartItemFound != null && existing.getItemId().compareToIgnoreCase(CartItemFound.getItemId()) == 0) {
                this.selectedItems.remove(c);
            }
        }
        if (CartItemFound != null) {
            // Removal from the working page is keyed by the cart item's id, so it only happens
            // when the book knows the item.
            this.sourcePage.removePhotoById(CartItemFound.getItemId());
        }


        loadLayouts(this.sourcePage);

        clearViewCache();
    }

    /**
     * The preview is bound to a duplicate of the given page, which is also stored as the view's
     * tag. The original page's content is applied on top, as for template previews.
     */
    public View createPageView(Context context, WDPage page, int width, int height, WDPageView.PageViewListener listener) {
        WDPage cloneWDPage = page.duplicatePage();
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, cloneWDPage.getPageType());
        pageView.setTag(cloneWDPage);
        pageView.bindPageLegacy(cloneWDPage, width, height, listener, false, true);
        pageView.applyPageContent(this.layoutPage, true);

        return pageView;
    }


    public View createTemplateView(Context context, LayoutTemplate layoutTemplate,
                                   WDPage.LayoutMode layoutMode,
                                   int width, int height, WDPageView.PageViewListener listener) {
        // Uses the cache and shows thumbnails.
        return createTemplateView(context, layoutTemplate, layoutMode, width, height, listener, true, true);
    }

    /**
     * Create the view of a template, taken from the cache when allowed.
     */
    public View createTemplateView(Context context, LayoutTemplate layoutTemplate,
                                   WDPage.LayoutMode layoutMode,
                                   int width, int height, WDPageView.PageViewListener listener, boolean shouldCache, boolean show) {
        // A cache hit needs shouldCache, an entry for the template and a weak reference that was
        // not cleared. A hit gets the new size, listener and thumbnail flag, and text-only inner
        // views also refresh their page background.
        WDPageView pageView = null;

        //
        // from cache manager
        //
        boolean bSatis = false;
        bSatis = shouldCache
                && this.pageViewCache.containsKey(layoutTemplate)
                && this.pageViewCache.get(layoutTemplate) != null
                && this.pageViewCache.get(layoutTemplate).get() != null;
        if (bSatis) {
            pageView = this.pageViewCache.get(layoutTemplate).get();
            pageView.setShowThumbnail(show);
            if ((pageView instanceof WDPageViewInnerTextOnly) && pageView.getWDPage() != null) {
                pageView.getWDPage().onBackgroundChanged(true);
            }
            pageView.setSizeAndListener(width, height, listener);
        } else {
            // temp page by layout template
            WDPage cloneWdPage = buildTemplatePage(this.sourcePage, layoutTemplate, layoutMode);
            // The type decides the view class unless the built page is hidden, which always gets a
            // text-only view.
            WDPage.PageType dupPageType = cloneWdPage.getPageType();

            //create the view by page info and put this view into cache
            if (cloneWdPage.isHiddenPage()) {
                pageView = WDPageView.allocTextOnlyPageView(context);
            } else {
                pageView = WDPageView.allocPageViewByPageType(context, dupPageType);
            }
            pageView.setShowThumbnail(show);

            // The last flag is true when the selection size differs from the template's photo
            // count. Example: 2 selected photos and a 3-slot template give true; 3 and 3 give
            // false.
            pageView.bindPageFullLegacy(cloneWdPage, width, height, listener, false, false, true, this.selectedItems.size() != layoutTemplate.getPhotoCount());
            // The new view is stored even when shouldCache is false, so a later cached call for
            // the same template can reuse it.
            this.pageViewCache.put(layoutTemplate, new WeakReference<WDPageView>(pageView));
        }

        //
        // apply layout page into the page view
        //
        pageView.applyPageContent(this.layoutPage, true);
        return pageView;
    }


    /**
     * Build new page from original page and template
     */
    public static WDPage getPageByTemplate(WDPage oldPage, LayoutTemplate template, WDPage.LayoutMode layoutMode, WDPage originalPage, List<CartItem> selectedItems) {

        // Reads the current book's square flag, so a current book must exist. A photo-less
        // template gets an inner text-only page when the original is an inner page, or a single
        // cover whose template has a thumbnail; every other case gets the normal page class.
        WDPage newPage = null;
        boolean isSqaure = PhotoBookManager.getInstance().getCurrentBook().isSquare();

        if (template.hasNoPhotos()) {
            if ((originalPage.getPageType() == WDPage.PageType.Page)
                    || (originalPage.isSingleCover() && template.hasNoPhotos() && template.hasThumbnail())) {
                newPage = WDPage.allocWDPageInnerTextOnly(originalPage.getPageType(), isSqaure);
            } else {
                newPage = WDPage.allocWDPageByPageType(originalPage.getPageType(), isSqaure);
            }
        } else {
            newPage = WDPage.allocWDPageByPageType(originalPage.getPageType(), isSqaure);
        }

        // setup source page
        newPage.setSourcePage(originalPage);
        newPage.setBook(originalPage.getBook());
        newPage.setColorOption(originalPage.getColorOption());
        newPage.replaceTemplate(template);

        // A social template gets the social form of the requested mode, and the check below then
        // turns it into its caption form.
        newPage.setLayoutMode(template.isSocialBook() ? LayoutTemplate.convertNormalModeToSocialMode(layoutMode) : layoutMode);

        newPage.setNormalCaptionCache(originalPage.getNormalCaptionCache());
        newPage.setSocialCaptionCache(originalPage.getSocialCaptionCache());

        if (newPage.isSocialTemplate()) {
            newPage.setLayoutMode(WDPage.LayoutMode.convertToCaptionMode(newPage.getLayoutMode()));
        }


        // Text-only pages and the two text-only cover classes redraw their background before
        // photos and captions are added.
        if (newPage.isTextOnly()) {
            newPage.onBackgroundChanged(true);
        } else if (newPage instanceof WDPageCoverFrontTextOnly) {
            newPage.onBackgroundChanged(true);
        } else if (newPage instanceof WDPageCoverRearTextOnly) {
            newPage.onBackgroundChanged(true);
        }

        newPage.notifyBookChanged();
        // New slots are read for the page's final mode, after the social and caption conversions
        // above.
        ArrayList<PhotoSlot> newSlots = template.getPhotoSlots(newPage.getLayoutMode());
        // Maps a new slot title to the photo built for it. It is filled by three passes and
        // inserted at the end in the template's slot order.
        HashMap<String, WDPhoto> oldPhotoToNewMap = new HashMap<String, WDPhoto>();

        // Ids of selected items not yet placed. Each pass removes what it places, and the third
        // pass takes from the head of this list.
        ArrayList<String> selectedIds = new ArrayList<String>();
        for (int c = 0; c < selectedItems.size(); c++) {
            selectedIds.add(selectedIds.size(), selectedItems.get(c).getItemId());
        }

        // Find all photos to be used
        ArrayList<String> photoSlots = new ArrayList<String>();
        ArrayList<String> photoSlotsLeftToUse = new ArrayList<String>();
        ArrayList<String> tempPhotoSlots = new ArrayList<String>();

        // 所有空格(新版）
        if (newSlots != null) {
            Iterator<PhotoSlot> it = newSlots.iterator();
            while (it.hasNext()) {
                PhotoSlot slot = it.next();
                photoSlots.add(slot.title);
                photoSlotsLeftToUse.add(slot.title);
            }
        }
        // 所有空格(老版）
        ArrayList<PhotoSlot> oldSlots = originalPage.getTemplate().getPhotoSlots(originalPage.getLayoutMode());
        ArrayList<String> oldPhotoSlots = new ArrayList<String>();
        if (oldSlots != null) {
            Iterator<PhotoSlot> it = oldSlots.iterator();
            while (it.hasNext()) {
                PhotoSlot slot = it.next();
                oldPhotoSlots.add(slot.title);
                tempPhotoSlots.add(slot.title);
            }
        }
        // Slots are handled in string order of their titles, so a title ending in 10 comes before
        // one ending in 2.
        Collections.sort(photoSlots);
        Collections.sort(photoSlotsLeftToUse);
        Collections.sort(tempPhotoSlots);

        // Prepare list of original photos
        ArrayList<String> oldPhotosLeftToUse = new ArrayList<String>();
        // Unique photo ids on the original page. Pass one removes each id it places, so the same
        // photo cannot land in two slots.
        List<WDPhoto> oldPhotos = originalPage.getPhotos();
        for (int c = 0; c < oldPhotos.size(); c++) {
            WDPhoto photo = oldPhotos.get(c);
            if (photo != null) {
                String id = photo.getPhotoId();
                if (!oldPhotosLeftToUse.contains(id)) {
                    oldPhotosLeftToUse.add(id);
                }
            }
        }

        ArrayList<String> newPhotosLeftToUse = new ArrayList<String>();
        // Unique photo ids on the working page, which may differ from the original after the user
        // changed the selection.
        List<WDPhoto> newPhotos = oldPage.getPhotos();
        for (int c = 0; c < newPhotos.size(); c++) {
            WDPhoto photo = newPhotos.get(c);
            if (photo != null) {
                String id = photo.getPhotoId();
                if (!newPhotosLeftToUse.contains(id)) {
                    newPhotosLeftToUse.add(id);
                }
            }
        }

        // first: keep photo at original slot
        Iterator<String> i = photoSlots.iterator();
        // Pass one, for slots that exist in both the old and new templates. The original page's
        // photo in that slot is preferred; failing that, the working page's photo there is used.
        // Either way the photo must still be unplaced and also be in selectedItems, so a photo the
        // user deselected is never put back.
        while (i.hasNext()) {
            String slot = i.next();
            if (oldPhotoSlots.contains(slot)) {
                // Photo still available in old slot
                WDPhoto oldPhoto = originalPage.findPhotoBySlot(slot);
                String oldPhtoid = "";
                if (oldPhoto != null) {
                    oldPhtoid = oldPhoto.getPhotoId();
                }
                WDPhoto newPhoto = oldPage.findPhotoBySlot(slot);
                String newPhotoId = "";
                if (newPhoto != null) {
                    newPhotoId = newPhoto.getPhotoId();
                }
                // The contains check fails once the id was placed in an earlier slot, which sends
                // control to the working-page branch.
                if (oldPhoto != null && oldPhotosLeftToUse.contains(oldPhtoid)) {
                    // 老版photo的id，在选择项也同时存在的情况
                    //
                    // Original photo is still available
                    // 因为可能老的photo对象没有在原来的选择项中，所以需要查找一次这个photo对象
                    for (int c = 0; c < selectedItems.size(); c++) {
                        CartItem selectableItem = selectedItems.get(c);
                        if (selectableItem.getItemId().equalsIgnoreCase(oldPhtoid)) {
                            selectedIds.remove(oldPhtoid);
                            WDPhoto newPhotoToUse = new WDPhoto();
                            newPhotoToUse.setPage(newPage);
                            newPhotoToUse.setUseFaceInfo(true);
                            newPhotoToUse.setPhotoId(oldPhtoid);
                            newPhotoToUse.setSlot(slot);
                            newPhotoToUse.setImageMeta(originalPage.findPhotoBySlot(slot).getImageMeta());
                            newPhotoToUse.setImageEdited(oldPhoto.isImageEdited());
                            // Edit info is reset from the cart item's id and pixel size, so the
                            // crop is fitted to the slot's new shape.
                            newPage.initEditInfoDefault(slot, newPhotoToUse, new PhotoEditHelperBase.ImageSource(selectableItem.getItemId(), selectableItem.getImageWidth(), selectableItem.getImageHeight()));
                            oldPhotoToNewMap.put(slot, newPhotoToUse);
                            photoSlotsLeftToUse.remove(slot);
                            tempPhotoSlots.remove(slot);

                            if (selectedIds.contains(oldPhtoid)) {
                                selectedIds.remove(oldPhtoid);
                            }

                            if (oldPhotosLeftToUse.contains(oldPhtoid)) {
                                oldPhotosLeftToUse.remove(oldPhtoid);
                            }

                            if (newPhotosLeftToUse.contains(oldPhtoid)) {
                                newPhotosLeftToUse.remove(oldPhtoid);
                            }
                            break;
                        }
                    }
                } else if (newPhoto != null && newPhotosLeftToUse.contains(newPhotoId)) {
                    // Same steps as the branch above, but the id and edit flag come from the
                    // working page's photo in this slot.
                    for (int c = 0; c < selectedItems.size(); c++) {
                        CartItem selectableItem = selectedItems.get(c);
                        if (selectableItem.getItemId().equalsIgnoreCase(newPhotoId)) {
                            selectedIds.remove(newPhotoId);
                            WDPhoto newPhotoToUse = new WDPhoto();
                            newPhotoToUse.setPage(newPage);
                            newPhotoToUse.setUseFaceInfo(true);
                            newPhotoToUse.setPhotoId(newPhotoId);
                            newPhotoToUse.setSlot(slot);
                            // Image meta also comes from the original page's photo in this slot,
                            // even though the photo id here is the working page's. When the original
                            // slot is empty, the working page's photo supplies it.
                            newPhotoToUse.setImageMeta((oldPhoto != null ? oldPhoto : newPhoto).getImageMeta());
                            newPhotoToUse.setImageEdited(newPhoto.isImageEdited());
                            newPage.initEditInfoDefault(slot, newPhotoToUse, new PhotoEditHelperBase.ImageSource(selectableItem.getItemId(), selectableItem.getImageWidth(), selectableItem.getImageHeight()));
                            oldPhotoToNewMap.put(slot, newPhotoToUse);
                            photoSlotsLeftToUse.remove(slot);
                            tempPhotoSlots.remove(slot);

                            if (selectedIds.contains(newPhotoId)) {
                                selectedIds.remove(newPhotoId);
                            }

                            if (oldPhotosLeftToUse.contains(oldPhtoid)) {
                                oldPhotosLeftToUse.remove(oldPhtoid);
                            }

                            if (newPhotosLeftToUse.contains(newPhotoId)) {
                                newPhotosLeftToUse.remove(newPhotoId);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // All photos are moved to their original slots
        if (photoSlotsLeftToUse.size() != 0) {
            // still has space need for new photos
            // Photos still left to use, just appear in the next available slot
            ArrayList<String> removeSlotsList = new ArrayList<String>();
            // Pass two fills the still-empty slots in order from the working page's unplaced ids.
            // Empty ids are skipped, and only an id found in selectedItems counts as placed.
            Iterator<String> m = photoSlotsLeftToUse.iterator();
            while (m.hasNext()) {
                String slot = m.next();
                WDPhoto oldPhoto = originalPage.findPhotoBySlot(slot);
                WDPhoto newPhoto = oldPage.findPhotoBySlot(slot);
                // An alias, not a copy. The removal below changes this list, but the loop stops
                // right after it because addPhoto is then true, so the index shift skips nothing.
                ArrayList<String> oldPhotoAllList = newPhotosLeftToUse;
                boolean addPhoto = false;
                for (int c = 0; c < oldPhotoAllList.size() && !addPhoto; c++) {
                    String photoid = oldPhotoAllList.get(c);
                    if (photoid == null || photoid.isEmpty()) {
                        continue;
                    }
                    WDPhoto newPhotoToUse = new WDPhoto();
                    newPhotoToUse.setPage(newPage);
                    newPhotoToUse.setUseFaceInfo(true);
                    newPhotoToUse.setPhotoId(photoid);
                    newPhotoToUse.setSlot(slot);
                    if (oldPhoto != null) {
                        newPhotoToUse.setImageEdited(oldPhoto.isImageEdited());
                    } else if (newPhoto != null) {
                        newPhotoToUse.setImageEdited(newPhoto.isImageEdited());
                    }
                    // The map entry is written before the selection check, so each candidate tried
                    // replaces the slot's entry until a selected one is found.
                    oldPhotoToNewMap.put(slot, newPhotoToUse);
                    tempPhotoSlots.remove(slot);
                    for (int d = 0; d < selectedItems.size(); d++) {
                        CartItem selectableItem = selectedItems.get(d);
                        if (selectableItem.getItemId().equalsIgnoreCase(photoid)) {
                            addPhoto = true;
                            selectedIds.remove(photoid);
                            newPhotosLeftToUse.remove(photoid);
                            newPage.initEditInfoDefault(slot, newPhotoToUse, new PhotoEditHelperBase.ImageSource(selectableItem.getItemId(), selectableItem.getImageWidth(), selectableItem.getImageHeight()));
                            break;
                        }
                    }
                    if (addPhoto) {
                        if (!removeSlotsList.contains(slot)) {
                            removeSlotsList.add(slot);
                        }
                    }
                }
            }

            // Filled slots are removed after the walk instead of during it, so the iterator over
            // photoSlotsLeftToUse is not invalidated.
            Iterator<String> n = removeSlotsList.iterator();
            while (n.hasNext()) {
                String slot = n.next();
                if (photoSlotsLeftToUse.contains(slot)) {
                    photoSlotsLeftToUse.remove(slot);
                }
            }

            // fill the remaining slots with the selected photos still left
            Iterator<String> x = photoSlotsLeftToUse.iterator();
            // Pass three gives each remaining slot the head of selectedIds, which are photos
            // selected but not yet placed, in selection order. Example: selected [a, b, c] with a
            // placed in pass one leaves [b, c], so empty slots s1 and s2 get b and c. A slot with
            // no ids left stays empty.
            while (x.hasNext()) {
                String slot = x.next();

                if (selectedIds.size() > 0) {
                    WDPhoto oldPhoto = originalPage.findPhotoBySlot(slot);
                    WDPhoto newPhoto = oldPage.findPhotoBySlot(slot);

                    String goodId = selectedIds.get(0);
                    CartItem candidate = null;
                    //find a photo from the new selection list
                    for (int d = 0; d < selectedItems.size(); d++) {
                        CartItem selectableItem = selectedItems.get(d);
                        if (selectableItem.getItemId().compareToIgnoreCase(goodId) == 0) {
                            candidate = selectableItem;
                            break;
                        }
                    }

                    WDPhoto newPhotoToUse = new WDPhoto();
                    newPhotoToUse.setPage(newPage);
                    newPhotoToUse.setUseFaceInfo(true);
                    // candidate comes from the same selectedItems that selectedIds was built from,
                    // found by a case-insensitive id match.
                    newPhotoToUse.setPhotoId(candidate.getItemId());
                    newPhotoToUse.setSlot(slot);
                    if (oldPhoto != null) {
                        newPhotoToUse.setImageEdited(oldPhoto.isImageEdited());
                    } else if (newPhoto != null) {
                        newPhotoToUse.setImageEdited(newPhoto.isImageEdited());
                    }
                    newPage.initEditInfoDefault(slot, newPhotoToUse, new PhotoEditHelperBase.ImageSource(candidate.getItemId(), candidate.getImageWidth(), candidate.getImageHeight()));
                    oldPhotoToNewMap.put(slot, newPhotoToUse);
                    selectedIds.remove(candidate.getItemId());
                }

            }
        }
        // Photos are inserted in template slot order; slots with no map entry get no photo.
        if (newSlots != null) {
            for (int c = 0; c < newSlots.size(); c++) {
                if (oldPhotoToNewMap.containsKey(newSlots.get(c).title)) {
                    newPage.insertPhoto(oldPhotoToNewMap.get(newSlots.get(c).title));
                }
            }
        }

        /**********************************************************************
         *
         *    process the captions
         *
         */

        List<CartItem> selectItemList = newPage.getPhotoItems();
        // Collects the captions the new page starts with; only the empty-text check below reads
        // it.
        List<WDCaption> captionList = new ArrayList<WDCaption>();

        // When either page uses a social template, captions are not copied one by one. A switch
        // from social to non-social clears them. Otherwise the caption cache of the new page's
        // first photo is collected into captionList and not appended to the page.
        if (originalPage.hasSocialTemplate() || newPage.hasSocialTemplate()) {

            if (originalPage.hasSocialTemplate() && !newPage.hasSocialTemplate()) {

                newPage.clearCaptions();
                newPage.notifyBookChanged();
            } else {
                ArrayList<WDCaption> captions = selectItemList.isEmpty() ? null : newPage.getCaptionCacheByPhoto(selectItemList.get(0));
                if (captions != null) {
                    captionList.addAll(captions);
                }
            }

        } else {

            // Between non-social templates, the working page's captions are appended in sorted
            // order and also recorded for the empty-text check.
            for (int c = 0; c < originalPage.sortCaptions().size(); c++) {
                WDCaption caption = oldPage.sortCaptions().get(c);
                newPage.appendCaption(caption);
                captionList.add(caption);
            }
        }
        // 原来图幅页面如果有图片的情况下
        if (originalPage.hasPhotos()) {
            // The condition reduces to the new page using a social template. A social original
            // with captions gets them remapped slot by slot; otherwise default captions are built.
            if (originalPage.isSocialTemplate() && newPage.isSocialTemplate() || !originalPage.isSocialTemplate() && newPage.isSocialTemplate()) {
                if (originalPage.isSocialTemplate() && originalPage.hasCaptions()) {

                    newPage.clearCaptions();

                    List<WDCaption> captions = originalPage.sortCaptions();

                    List<TextSlot> tempList = newPage.getTemplate().getCaptionSlots(newPage.getLayoutMode());
                    // Caption index b goes to slot b. Example: 2 old captions and 3 slots give
                    // copies for slots 0 and 1 and an empty caption for slot 2.
                    for (int b = 0; b < tempList.size(); b++) {
                        TextSlot tempSlot = tempList.get(b);
                        if (b >= captions.size()) {
                            WDCaption cp = new WDCaption(newPage, tempSlot);
                            try {
                                cp.setSlot(tempSlot.title);
                                cp.setStr("");
                                newPage.appendCaption(cp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The old caption is rebuilt from its JSON, so changing its slot and
                            // vertical align leaves the original page's caption as it was.
                            WDCaption cp = captions.get(b);
                            WDCaption newCaption = new WDCaption(cp.getJson());
                            try {
                                newCaption.setSlot(tempSlot.title);
                                WDCaption.VerticalAlign valign = tempSlot.verticalAlign;
                                if (newCaption.getVerticalAlign() != valign) {
                                    newCaption.setVerticalAlign(valign);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            newPage.appendCaption(newCaption);
                        }
                    }
                } else {
                    addDefaultCaptionForTextOnly(newPage, newPage.getTemplate());
                }
            } else if (originalPage.isSocialTemplate() && !newPage.isSocialTemplate()) {
                // Going from a social to a non-social template drops captions. Between two
                // non-social templates, the captions appended above are kept.
                newPage.clearCaptions();
            } else if (!originalPage.isSocialTemplate()) {
                if (!newPage.isSocialTemplate()) {

                }
            }

        } else {

            // With no photos on the original, only a social inner page or a hidden single cover
            // gets default captions; every other page is left without captions.
            if (newPage.isPage() && newPage.isSocialTemplate() || (newPage.isSingleCover() && newPage.isHiddenPage())) {
                addDefaultCaptionForTextOnly(newPage, newPage.getTemplate());
            } else {
                newPage.clearCaptions();
            }
        }

        // The empty-text check is skipped when the new page uses a social template in either form.
        if (!newPage.hasSocialTemplate() && !newPage.isSocialTemplate()) {
            boolean hasNonEmptyCaption = false;
            for (WDCaption caption : captionList) {
                if (!TextUtils.isEmpty(caption.getStr())) {
                    hasNonEmptyCaption = true;
                    break;
                }
            }

            // Every caption empty, including an empty list, switches a caption mode back to its
            // plain mode: EnlargeCP becomes Enlarge and DefaultCP becomes Default. Other modes are
            // left as they are. captionList was filled before any clearing above, so it shows the
            // captions that were copied.
            if (!hasNonEmptyCaption) {
                // If all the captions are empty, switch back to the mode without captions
                WDPage.LayoutMode cmode = newPage.getLayoutMode();
                switch (cmode) {
                    case ModeEnlargeCP:
                    case ModeEnlarge:
                        cmode = WDPage.LayoutMode.ModeEnlarge;
                        break;
                    case ModeDefaultCP:
                    case ModeDefault:
                        cmode = WDPage.LayoutMode.ModeDefault;
                        break;
                    default:
                        break;
                }

                newPage.setLayoutMode(cmode);
                newPage.notifyBookChanged();
            }
        }

        newPage.notifyBookChanged();
        return newPage;
    }

    /**
     * Add default captions for a text-only page
     */
    public static void addDefaultCaptionForTextOnly(WDPage targetPage, LayoutTemplate template) {

        // Existing captions are cleared first, so the page ends up with exactly one caption per
        // usable slot of its current mode.
        targetPage.clearCaptions();

        List<TextSlot> captionSlots = template.getCaptionSlots(targetPage.getLayoutMode());

        //
        // no caption slots for this mode
        //
        if (captionSlots == null) {
            // No caption slots for this mode leaves the page with no captions.
            return;
        }

        //
        // add caption for textonly page with slot info
        //
        for (int i = 0; i < captionSlots.size(); ++i) {

            // Null slots, and slots that hasCaptionForSlot reports as covered, get no new caption.
            TextSlot captionSlot = captionSlots.get(i);

            if (captionSlot == null) {
                continue;
            }

            if (targetPage.hasCaptionForSlot(captionSlot)) {
                continue;
            }

            // Single covers get a styled caption with the slot's font, small size, the template's
            // default text for its first mode, and the slot's alignment. Any exception is logged
            // and that slot's caption is not appended. Other pages get an empty caption bound to
            // the slot.
            if (targetPage.isSingleCover()) {
                WDCaption caption = new WDCaption(targetPage);
                try {
                    caption.setFont(WDCaption.fontNameByNameString(captionSlots.get(i).colorName));
                    caption.setSlot(captionSlots.get(i).title);
                    caption.setSize(WDCaption.TextSize.SMALL);
                    caption.setStr(template.getDefaultCaptionText(captionSlots.get(i).title, template.getModes().get(0)));

                    int def_color = targetPage.getDefaultCaptionColor(captionSlots.get(i).title);

                    // custom caption color taken from the first graphic slot
                    if (template.hasRasterSlot(targetPage.getLayoutMode())) {
                        // When the template has a raster slot for this mode, the caption color is
                        // taken from the first png slot's caption color and replaces the page
                        // default; a failure there keeps the default.
                        List<GraphicSlot> colorSlot = template.getPngSlots(targetPage.getLayoutMode());
                        if (colorSlot != null && colorSlot.size() > 0) {
                            try {
                                String colorName = targetPage.getCaptionColor(colorSlot.get(0).name);
                                def_color = DisplayUtils.colorWithHexString(colorName);
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    }
                    caption.setColor(DisplayUtils.hexStringForColor(def_color));

                    caption.setAlign(captionSlots.get(i).align);
                    caption.setVerticalAlign(captionSlots.get(i).verticalAlign);
                    targetPage.appendCaption(caption);
                    targetPage.notifyBookChanged();

                } catch (Exception exp) {
                    PhotobookLogger.sendExceptionToGA(exp);
                }
            } else {
                // Built from the slot itself, with empty text, so the slot shows a blank caption
                // for the user to fill.
                WDCaption captionObject = new WDCaption(targetPage, captionSlot);
                try {
                    captionObject.setSlot(captionSlot.title);
                    captionObject.setStr("");
                    targetPage.appendCaption(captionObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ties the preview to this session's original page and current selection; sourcePage is passed
     * as oldPage.
     */
    private WDPage buildTemplatePage(WDPage oldPage, LayoutTemplate template, WDPage.LayoutMode layoutMode) {
        return getPageByTemplate(oldPage, template, layoutMode, this.layoutPage, this.selectedItems);

    }

    public WDPage getLayoutPage() {
        return this.layoutPage;
    }

    private void clearViewCache() {
        this.pageViewCache.clear();
    }

    /**
     * Reads the square flag from the current book, which must not be null here.
     */
    private static WDPage allocPageOfType(WDPage.PageType pageType) {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        boolean isSquare = book.isSquare();
        return WDPage.allocWDPageByPageType(pageType, isSquare);
    }


    /**
     * 根据选中的模版创建并返回一个新的Page对象
     *
     * @param templateId
     * @param oldPage
     * @param defaultPhoto
     * @return
     */
    public WDPage applyTemplate(String templateId, WDPage oldPage, WDPhoto defaultPhoto) {

        // Works on a duplicate of oldPage. The template is looked up by id in the template manager
        // and applied to the duplicate before photos and captions are rearranged.
        WDPage newPage = oldPage.duplicatePage();
        LayoutTemplate selectTemplate = LayoutTemplateManager.getInstance().getTemplate(templateId);

        newPage.applyTemplate(selectTemplate);

        LayoutTemplate oldTemplate = oldPage.getTemplate();

        // A single cover whose new template has a default background but no fixed color is marked
        // for recolor, unless the book's cover color was set by hand.
        if (oldPage.isSingleCover() && selectTemplate.getDefaultBackground() != null) {
            if (!selectTemplate.hasFixedBgColor()) {
                // Cover without a fixed background color needs re-colorization
                if (!oldPage.getBook().isCoverColorManuallySet()) {
                    newPage.setNeedsRecolor(true);
                }
            }
        }
        // A changed template, or none before, turns borders off. The page's sentiment is kept only
        // when the new template offers one of the same name; otherwise the template's default
        // sentiment is set. The same template turns borders back on.
        if (oldTemplate == null || !TextUtils.equals(oldTemplate.getVersionedId(), selectTemplate.getVersionedId())) {
            // If the template is changed, don't use any border
            newPage.setPreferNoBorder(true);

            List<LayoutTemplateManager.Sentiment> sentimentList = LayoutTemplateManager.getInstance().getSentiments(selectTemplate.getVersionedId());
            if (sentimentList != null && !sentimentList.isEmpty()) {
                boolean shouldAdd = true;
                String candidateSelection = oldPage.getCandidateSelection();
                for (LayoutTemplateManager.Sentiment sentiment : sentimentList) {
                    if (TextUtils.equals(sentiment.getName(), candidateSelection)) {
                        shouldAdd = false;
                    }
                }
                // If the previous sentiment doesn't exist, add default one
                if (shouldAdd) {
                    newPage.setCandidateSelection(LayoutTemplateManager.getInstance().getDefaultSentiment(selectTemplate.getVersionedId()).getName());
                }
            }
        } else {
            newPage.setPreferNoBorder(false);
        }

        // 默认选择图片
        WDPhoto selectPhoto = defaultPhoto;
        // The page receives defaultPhoto.copy() instead of the caller's object.
        if (defaultPhoto != null) {
            selectPhoto = defaultPhoto.copy();
        }

        // no default photo to apply
        if (selectPhoto == null) {
            // Without a default photo, each page photo whose slot title matches a template slot
            // ignoring case stays there, taking the template's spelling. Unmatched photos fill the
            // remaining slots in template order, and photos left once slots run out are not moved.
            // Example: slots A, B, C with photos in B and X: B stays, X goes to A.
            newPage.setLayoutMode(selectTemplate.getModes().get(0));
            //get page photo
            List<WDPhoto> pagePhotos = newPage.getPhotos();
            //if it had the photo slot, move the page photos into them
            ArrayList<PhotoSlot> photoSlots = selectTemplate.getPhotoSlots(selectTemplate.getModes().get(0));
            if (photoSlots != null && photoSlots.size() > 0) {
                ArrayList<WDPhoto> photoList = new ArrayList<WDPhoto>();

                for (WDPhoto photo : pagePhotos) {
                    photoList.add(photo);
                }


                // 解析模板中所有的photo slot信息
                ArrayList<PhotoSlot> listPhotoSlot = new ArrayList<PhotoSlot>();
                for (PhotoSlot slot : photoSlots) {
                    listPhotoSlot.add(slot);
                }
                //设置photo对应的slot元素


                for (PhotoSlot photoSlot : photoSlots) {
                    // Matches are removed from the two copied lists, not from the lists being
                    // iterated, so these loops keep running over the full lists.
                    for (WDPhoto photo : pagePhotos) {
                        if (photoSlot.title.equalsIgnoreCase(photo.getSlot())) {
                            photo.setSlot(photoSlot.title);
                            if ((photo != null) && (photo.findSlot() != null) && !photo.isImageEdited()) {
                                PhotoEditHelperBase.ImageSource imageSource = new PhotoEditHelperBase.ImageSource(photo.findSlot().getItemId(),
                                        photo.findSlot().getImageWidth(),
                                        photo.findSlot().getImageHeight());
                                newPage.initEditInfoDefault(photo.getSlot(), photo, imageSource);
                            }

                            photoList.remove(photo);
                            listPhotoSlot.remove(photoSlot);
                        }

                    }

                }

                // Leftover photos are taken from the head of photoList, so they keep the page's
                // photo order.
                for (PhotoSlot photoSlot : listPhotoSlot) {
                    if (photoList.size() <= 0) {
                        break;
                    }
                    WDPhoto photo = photoList.get(0);
                    photo.setSlot(photoSlot.title);
                    if ((photo != null) && (photo.findSlot() != null) && !photo.isImageEdited()) {
                        PhotoEditHelperBase.ImageSource imageSource = new PhotoEditHelperBase.ImageSource(photo.findSlot().getItemId(), photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight());
                        newPage.initEditInfoDefault(photo.getSlot(), photo, imageSource);
                    }

                    photoList.remove(0);
                }
            }
        } else {
            //use default photo to apply origin page

            ArrayList<PhotoSlot> slots = selectTemplate.getPhotoSlots(selectTemplate.getModes().get(0));
            // With a default photo, only the template's first slot changes: its current photo is
            // removed and the default photo is inserted there, while other slots keep their
            // photos.
            if (slots != null && slots.size() > 0) {
                String firstSlotTitle = slots.get(0).title;
                if (firstSlotTitle != null && !firstSlotTitle.isEmpty()) {
                    WDPhoto oldFirstPhoto = newPage.findPhotoBySlot(firstSlotTitle);
                    if (oldFirstPhoto != null) {
                        if (!oldTemplate.hasNoPhotos()) {
                            newPage.removePhotoLocal2(oldFirstPhoto);
                        } else {
                            newPage.removePhotoLocal2(oldFirstPhoto);
                        }
                    }

                    if (selectPhoto == null) {
                        selectPhoto = oldFirstPhoto;
                    }

                    if (selectPhoto != null) {
                        selectPhoto.setSlot(firstSlotTitle);
                        newPage.insertPhoto(selectPhoto);
                    }
                }
            }


            // The mode is set before edit info is built, so initEditInfoDefault works against the
            // template's first mode.
            newPage.setLayoutMode(selectTemplate.getModes().get(0));

            if (selectPhoto != null && selectPhoto.findSlot() != null) {
                PhotoEditHelperBase.ImageSource source = new PhotoEditHelperBase.ImageSource(selectPhoto.findSlot().getItemId(),
                        selectPhoto.findSlot().getImageWidth(),
                        selectPhoto.findSlot().getImageHeight());
                newPage.initEditInfoDefault(selectPhoto.getSlot(), selectPhoto, source);
            }
        }

        // Template without photo slots: remove all photos
        if (selectTemplate.hasNoPhotos()) {
            // A photo-less template drops every photo, whatever the branches above placed.
            newPage.clearPhotoList();
        }

        // Captions are rebuilt against the caption slots of the template's first mode.
        newPage.clearCaptions();
        ArrayList<TextSlot> slots = null;
        slots = selectTemplate.getCaptionSlots(selectTemplate.getModes().get(0));

        // When old captions exist, or the template has no caption slots, old caption m is copied
        // into slot m. After a template change it is restyled from slot m: font, default color,
        // alignment, and line breaks replaced by spaces unless the slot is hidden. A raster slot
        // then overrides the color. The other branch gives every slot a default caption.
        try {
            //老的caption如果存在，执行复制操作
            if (oldPage.sortCaptions().size() != 0 || slots == null) {
                // Each old caption is copied and rebuilt from JSON, so restyling changes the new
                // page's caption and not oldPage's.
                for (int m = 0; m < oldPage.sortCaptions().size(); m++) {
                    WDCaption oldCaption = oldPage.sortCaptions().get(m).copy();
                    WDCaption caption = new WDCaption(oldCaption.getJson());
                    caption.setPage(oldCaption.getPage());
                    if (slots != null && slots.size() > 0 && oldTemplate != null) {
                        if (!TextUtils.equals(selectTemplate.getVersionedId(), oldTemplate.getVersionedId())) {
                            int def_color = newPage.getDefaultCaptionColor(slots.get(m).title);
                            try {
                                TextSlot slot = slots.get(m);
                                caption.setFont(WDCaption.fontNameByNameString(slots.get(m).colorName));
                                caption.setColor(DisplayUtils.hexStringForColor(def_color));

                                caption.setAlign(slot.align);
                                caption.setVerticalAlign(slot.verticalAlign);

                                // replace the line breaks of the caption unless the slot is hidden
                                if (!slot.hidden && caption.getLinebreaks() != null && caption.getLinebreaks().size() > 0) {
                                    String linebreakRemovedString = caption.replaceLinebreaksWithSpaces();
                                    caption.setStr(linebreakRemovedString);
                                    caption.setReferContent(linebreakRemovedString);
                                    caption.clearLinebreaks();
                                }
                            } catch (Exception exp) {
                                PhotobookLogger.sendExceptionToGA(exp);
                            }
                        }
                    }

                    if (oldTemplate != null) {
                        if (!templateId.equalsIgnoreCase(oldTemplate.getVersionedId())) {
                            // If template has a raster slot, re-apply the caption color
                            if (selectTemplate.hasRasterSlot(newPage.getLayoutMode())) {
                                // The caption color comes from the first raster slot's caption
                                // color and replaces the color set above.
                                List<GraphicSlot> colorSlot = selectTemplate.getRasterSlots(newPage.getLayoutMode());
                                if (colorSlot != null && colorSlot.size() > 0) {
                                    try {
                                        String colorName = newPage.getCaptionColor(colorSlot.get(0).name);
                                        caption.setColor(DisplayUtils.hexStringForColor(DisplayUtils.colorWithHexString(colorName)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Binds the copy to the slot with the same index, so old captions keep their
                    // order across templates.
                    caption.setSlot(slots.get(m).title);
                    newPage.addCaption(caption);
                }

                // Caption slot 的数量大于老的caption数量，则增加默认的caption
                if (oldPage.sortCaptions().size() > 0 && slots.size() > 0 && (oldPage.sortCaptions().size() < slots.size())) {
                    // Slots beyond the old caption count get default captions. Example: 2 old
                    // captions and 4 slots give defaults for slots 2 and 3.
                    for (int n = oldPage.sortCaptions().size(); n < slots.size(); n++) {
                        WDCaption cp = new WDCaption(newPage);
                        try {
                            cp.setFont(WDCaption.fontNameByNameString(slots.get(n).colorName));
                            cp.setSlot(slots.get(n).title);
                            cp.setSize(WDCaption.TextSize.SMALL);
                            cp.setStr(selectTemplate.getDefaultCaptionText(slots.get(n).title, selectTemplate.getModes().get(0)));

                            int def_color = newPage.getDefaultCaptionColor(slots.get(n).title);
                            if (oldTemplate != null) {
                                if (!templateId.equalsIgnoreCase(oldTemplate.getVersionedId())) {
                                    // If template has a raster slot, re-apply the caption color
                                    if (selectTemplate.hasRasterSlot(newPage.getLayoutMode())) {
                                        List<GraphicSlot> colorSlot = selectTemplate.getRasterSlots(newPage.getLayoutMode());
                                        if (colorSlot != null && colorSlot.size() > 0) {
                                            try {
                                                String colorName = newPage.getCaptionColor(colorSlot.get(0).name);
                                                def_color = DisplayUtils.colorWithHexString(colorName);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                            cp.setColor(DisplayUtils.hexStringForColor(def_color));

                            cp.setAlign(slots.get(n).align);
                            cp.setVerticalAlign(slots.get(n).verticalAlign);
                        } catch (Exception exp) {
                            PhotobookLogger.sendExceptionToGA(exp);
                        }
                        newPage.addCaption(cp);
                    }
                }


            } else {
                //为每个caption slot添加默认的caption
                for (int l = 0; l < slots.size(); l++) {
                    // With no old captions, every caption slot gets a small default caption with
                    // the template's text, color and alignment; an exception is logged and the
                    // caption is still added with whatever was set.
                    WDCaption cp = new WDCaption(newPage);
                    try {
                        cp.setFont(WDCaption.fontNameByNameString(slots.get(l).colorName));
                        cp.setSlot(slots.get(l).title);
                        cp.setSize(WDCaption.TextSize.SMALL);
                        cp.setStr(selectTemplate.getDefaultCaptionText(slots.get(l).title, selectTemplate.getModes().get(0)));
                        int def_color = newPage.getDefaultCaptionColor(slots.get(l).title);
                        if (oldTemplate != null) {
                            if (!templateId.equalsIgnoreCase(oldTemplate.getVersionedId())) {
                                // If template has a raster slot, re-apply the caption color
                                if (selectTemplate.hasRasterSlot(newPage.getLayoutMode())) {
                                    List<GraphicSlot> colorSlot = selectTemplate.getRasterSlots(newPage.getLayoutMode());
                                    if (colorSlot != null && colorSlot.size() > 0) {
                                        try {
                                            String colorName = newPage.getCaptionColor(colorSlot.get(0).name);
                                            def_color = DisplayUtils.colorWithHexString(colorName);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        cp.setColor(DisplayUtils.hexStringForColor(def_color));
                        cp.setAlign(slots.get(l).align);
                        cp.setVerticalAlign(slots.get(l).verticalAlign);
                    } catch (Exception exp) {
                        PhotobookLogger.sendExceptionToGA(exp);
                    }
                    newPage.addCaption(cp);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Runs once after both photos and captions are final.
        newPage.notifyBookChanged();

        return newPage;
    }

}
