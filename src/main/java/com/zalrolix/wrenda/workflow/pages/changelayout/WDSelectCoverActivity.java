/*
 * Shows every candidate layout for the book's front or back cover as a scaled preview page in a
 * grid, and writes the tapped layout into the current book. prepareLayoutData fills layoutItems
 * from ChangeLayoutManager, filtered by the foil flags. buildPageCache then builds one preview
 * page per template, scores how much of each face falls under raster areas or outside its slot,
 * and sorts layoutItems from lowest score to highest. templates is the copy of that order that
 * CoverPageAdapter shows, and category picks narrow it. A tap either hands the current template's
 * cached page back to the design screen, or applies the chosen layout, sets a result and finishes.
 * Picking a front cover can also change the rear cover, through applyTemplateSelection.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.zalrolix.imageloader.core.ImageLoader;
import com.zalrolix.imageloader.core.ImageLoadingListener2;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.TemplateCategoryInfo;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.BadgesHelper;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.LinkedThemesHelper;
import com.zalrolix.wrenda.workflow.pages.changelayout.themefilter.TemplateCategoryHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.UndoRedoManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Screen for picking a layout for the front or back cover. layoutItems holds every candidate,
 * sorted by face weight. templates is the part of it currently shown, filtered by category.
 * pagesByTemplateId holds one preview page per template, keyed by versioned id.
 */
public class WDSelectCoverActivity extends WDSelectLayoutActivity {
    public static final String TAG = "WDSelectCoverActivity";
    /**
     * List the grid shows; getCount and getView read it. It is filled from layoutItems once
     * buildPageCache has sorted that list, and is refilled from layoutItems on each category pick,
     * so it never holds a template that layoutItems lacks.
     */
    protected ArrayList<LayoutTemplate> templates = new ArrayList<>();
    /**
     * Written only by buildPageCache. createPageView and the tap handler read it by versioned id,
     * and createPageView uses the stored page without a null check.
     */
    protected HashMap<String, WDPage> pagesByTemplateId = new HashMap<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with selectCoverLayoutHidden in onStop, so each visible span of the screen is
        // reported as one display and one hide.
        AmplitudeTracker.selectCoverLayoutScreenDisplayed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.selectCoverLayoutHidden();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the activity to rebuild its options menu each time it returns to the foreground.
        invalidateOptionsMenu();
        AnalyticsTracker.sendTaplyticsView(this, "DesignBook-SelectCover");
    }

    @Override
    public void onBackPressed() {
        // In cover merge mode, back records an undo step for page 0 and returns RESULT_OK with
        // undo_from_merge_page. The result is set before super.onBackPressed finishes the
        // activity, and any exception is only printed so that back still closes the screen.
        if (this.isCoverMergeMode) {
            try {
                UndoRedoManager.INSTANCE.recordPageChange(0);
                Intent intent = new Intent();
                intent.putExtra("undo_from_merge_page", true);
                setResult(Activity.RESULT_OK, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.jumpToEditPage) {
            this.jumpToEditPage = false;
            AppPreferences.instance().putBoolean("isCancelSelectLayout", true);
        }
        // Runs after the result is set, because the result must be in place before the activity
        // finishes.
        super.onBackPressed();
        AmplitudeTracker.selectCoverLayoutBackButtonTapped();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from request code 1006 or 1007 is handled. The returned intent gets
        // the jump flags added and is passed on as this screen's own result.
        if ((requestCode == 1007 || requestCode == 1006) && resultCode == Activity.RESULT_OK) {
            if (this.jumpToEditPage) {
                data.putExtra("jumptoeditpage", true);
            }
            if (isJumpFromFoilAlert) {
                data.putExtra("isJumpFromFoilAlert", true);
            }

            // Applies the book's first page's current template to that page again, then runs the
            // rear-cover step. applyTemplateSelection checks this.page rather than currentPage to
            // decide whether the rear cover is touched.
            PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
            WDPage currentPage = book.getFirstPage();
            LayoutTemplate template = currentPage.getTemplate();
            applyLayoutToPage(currentPage, template);
            applyTemplateSelection(template);
            setResult(Activity.RESULT_OK, data);
            finish();

        }
    }

    @Override
    protected void prepareLayoutData() {
        // Before candidates are listed, the activity's page has its slot layouts cleared and is
        // tied to the current book. ChangeLayoutManager is then given the page's index in that
        // book and coverListMode, ahead of the getLayouts calls below.
        if (page != null) {
            page.clearSlotLayouts();
            page.setBook(PhotoBookManager.getInstance().getCurrentBook());
            ChangeLayoutManager.instance().applyLayout(page, page.getBook().getPageIndex(page), coverListMode);
        }
        // When foil templates are excluded and none are left, layoutItems stays null unless it
        // was set earlier.
        if (isJumpFromFoilAlert) {
            // Non-foil templates are appended to whatever layoutItems already holds; the list is
            // not cleared first.
            for (LayoutTemplate layoutTemplate : ChangeLayoutManager.instance().getLayouts()) {
                if (layoutTemplate.isFoil()) {
                    continue;
                }
                if (layoutItems == null) {
                    layoutItems = new ArrayList<>();
                }
                layoutItems.add(layoutTemplate);
            }
        } else if (isOnlyShowFoilCover) {
            // Here layoutItems is always created when null, so it exists even when no foil
            // template is found.
            ArrayList<LayoutTemplate> templatesOrigin = ChangeLayoutManager.instance().getLayouts();
            if (layoutItems == null) {
                layoutItems = new ArrayList<>();
            }
            for (LayoutTemplate templateOrigin : templatesOrigin) {
                if (templateOrigin.isFoil()) {
                    layoutItems.add(templateOrigin);
                }
            }
        } else {
            // With no foil flag set, layoutItems becomes the list returned by getLayouts, and the
            // later sort reorders whatever that list is.
            layoutItems = ChangeLayoutManager.instance().getLayouts();
        }

        Logger.i(TAG, "mTemplates size " + layoutItems.size());
        context = this;
        // Must run before templates is filled. Otherwise templates would copy the unsorted order,
        // and createPageView would find no cached page.
        buildPageCache();
        templates.addAll(layoutItems);
        // Built after templates is filled, because getCount reads templates directly.
        adapter = new CoverPageAdapter(context);
        if (page != null && page.isCoverFront()) {
            categoryView.setVisibility(View.VISIBLE);
            // Only the front cover offers categories. Each pick refilters templates from the full,
            // weighted layoutItems.
            categoryView.setCallBack(new TemplateCategoryView.CategoryCallBack() {
                @Override
                public void onCategorySelected(TemplateCategoryInfo categoryInfo) {
                    templates.clear();
                    templates.addAll(TemplateCategoryHelper.INSTANCE.filterLayoutTemplates(categoryInfo, layoutItems));
                    adapter.notifyDataSetChanged();
                }
            });
            // Shows the categories already held, then observes for later changes. The observer is
            // tied to this activity's lifecycle, so updates stop once it is destroyed.
            showCategories(TemplateCategoryHelper.INSTANCE.getCategories().getValue());
            TemplateCategoryHelper.INSTANCE.getCategories().observe(this, new Observer<List<TemplateCategoryInfo>>() {

                @Override
                public void onChanged(List<TemplateCategoryInfo> templateCategoryInfos) {
                    showCategories(templateCategoryInfos);
                }
            });
        } else {
            // Back covers hide the category bar, so templates keeps all of layoutItems for them.
            categoryView.setVisibility(View.GONE);
        }
    }


    /**
     * Lists only the categories that match at least one template in layoutItems.
     */
    public void showCategories(List<TemplateCategoryInfo> categories) {
        categoryView.setCategories(TemplateCategoryHelper.INSTANCE.filterCategoriesByIds(categories, layoutItems));

    }

    @Override
    protected void setupTitle() {
        // Index 0 is taken as the front cover; any other index gets the back cover title.
        if (pageIndex != 0) {
            setTitle(R.string.TXT_SELECT_BACKCOVER);
        } else {
            setTitle(R.string.TXT_SELECT_COVER);
        }
    }

    @Override
    protected void populateView() {
        super.populateView();
        if (fromChangeLayout && page != null) {
            // The index comes from layoutItems. It matches the list position only while templates
            // holds all of layoutItems in the same order.
            int i = indexOfTemplate(page.getTemplate());
            if (i >= 0) {
                gridView.setSelection(i);
            }
        }
    }

    /**
     * Renders the cached preview page of one template at column width by item width. The page is
     * used without a null check, so buildPageCache must have stored an entry for templateId.
     */
    public View createPageView(final String templateId) {
        final WDPage page = pagesByTemplateId.get(templateId);
        // Marks the preview page for recoloring or no border by comparing it with the page being
        // edited. The tap handler clears these marks before a preview page goes into the book.
        syncPageFlags(templateId, page, WDSelectCoverActivity.this.page);
        int pageWidth = (int) computeColumnWidth();
        int pageHeight = (int) computeItemWidth();

        WDPageView pageView = WDPageView.allocPageViewByPageType(this,
                page.getPageType());

        // A listener is attached only when the template fits the page's captions or has a split or
        // single-slot layout. The other previews are bound with no listener, so no color fitting
        // runs for them.
        final boolean fit = isTemplateFit(templateId);
        if (fit || page.isSplitPageLayout() || page.isSingleSlotLayout()) {

            WDPageView.PageViewListener listener = new WDPageView.PageViewListener() {
                @Override
                public void onPageAttached(WDPageView pageView) {
                    // Cover caption color is fitted for a fitting or single-slot layout, and
                    // raster color for a split or single-slot layout. A single-slot page gets
                    // both.
                    if (fit || page.isSingleSlotLayout()) {
                        WDPageView.getProperCaptionColorForCover(pageView, page);
                    }
                    if (page.isSplitPageLayout() || page.isSingleSlotLayout()) {
                        WDPageView.getProperRasterColorForCoverPage(pageView, page);
                    }
                }

                @Override
                public void onBitmapReady(Bitmap bitmap, WDPageView pageView,
                                          PhotoSlot target) {
                }

                @Override
                public void onSlotSelected(WDPageView pageView, PhotoSlot photoSlot) {
                }

                @Override
                public void onSlotDeselected(WDPageView pageView, PhotoSlot photoSlot) {
                }
            };
            pageView.bindPageWithFlags(page, pageWidth, pageHeight, listener, false, false);
        } else {
            pageView.bindPageWithFlags(page, pageWidth, pageHeight, null, false, false);
        }
        return pageView;
    }

    /**
     * Decides whether a preview's caption color should be fitted to the cover. Any exception, such
     * as an unknown template id or an empty modes list, leaves fit false.
     */
    private boolean isTemplateFit(String templateId) {
        WDPage currentPage = this.page;
        boolean fit = false;
        try {
            LayoutTemplate currentTemplate = LayoutTemplateManager.getInstance().getTemplate(templateId);
            // Only the template's first layout mode is checked for caption slots and for a foil
            // caption slot.
            WDPage.LayoutMode layoutMode = (WDPage.LayoutMode) currentTemplate.getModes().get(0);
            ArrayList<TextSlot> textSlots = currentTemplate.getCaptionSlots(layoutMode);
            // With no captions on the page, the template fits when it has a caption slot list and
            // is overlap or has a foil caption slot. With no captions and a null slot list, the
            // else branch runs zero loops and fit stays false.
            if (currentPage.sortCaptions().size() == 0 && textSlots != null) {

                if (currentTemplate.isOverlap() || currentTemplate.hasFoilCaptionSlot(layoutMode)) {
                    fit = true;
                } else {
                    fit = false;
                }
            } else {
                // The page has captions: a template fits when its caption overlaps or has a foil caption slot
                fit = false;
                // Each pass sets fit to the same value, so the loop comes down to one rule: the
                // page has captions, their text color is unchanged, and the template is overlap or
                // has a foil caption slot. If the text color was changed, fit stays false.
                for (int i = 0; i < currentPage.sortCaptions().size(); i++) {
                    if (!currentPage.isTextColorChanged()) {
                        if (currentTemplate.isOverlap()
                                || currentTemplate.hasFoilCaptionSlot(layoutMode)) {
                            fit = true;
                        } else {
                            fit = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fit;
    }

    /**
     * Acts only when the activity's page is the front cover. It changes the book's last page,
     * which is taken to be the rear cover.
     */
    private void applyTemplateSelection(LayoutTemplate template) {
        if (template != null && page.isCoverFront()) {
            WDPage rearPage = PhotoBookManager.getInstance().getCurrentBook().getLastPage();
            // A front template that names a rear template replaces the rear page's photos and
            // template, then signals the book change. A rear template id is resolved by exact id
            // or by prefix.
            if (template.hasRearCoverTemplateId()) {
                rearPage.clearPhotos();
                rearPage.applyTemplate(LayoutTemplateManager.getInstance().getTemplateByIdOrPrefix(template.getRearCoverTemplateId()));
                rearPage.notifyBookChanged();
            } else if (rearPage.getTemplate() != null && rearPage.getTemplate().isHidden()) {
                // With no linked rear template, only a hidden rear template is reloaded; any other
                // rear layout is left as it is.
                rearPage.reloadTemplateLayout();
            }
        }
    }

    /**
     * Loads the badge image with the app's thumbnail options. An empty URL or a null view does
     * nothing, and each listener method only passes on to the base class.
     */
    private void loadThumbnail(final ImageView imageView, String url) {
        if (!TextUtils.isEmpty(url) && imageView != null) {
            ImageLoader.getInstance().displayImage(url, imageView, PurpleRainApp.getThumbnailDisplayOptions(false), new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    super.onLoadingStarted(s, view);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    super.onLoadingFailed(s, view, failReason);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    super.onLoadingComplete(s, view, bitmap);
                }
            });
        }
    }

    /**
     * Does nothing if either page is null. Both flags are only ever set here, and clearPageFlags
     * resets them.
     */
    private void syncPageFlags(String selectTemplateId, WDPage selectPage, WDPage currentPage) {
        if (selectPage == null || currentPage == null) {
            return;
        }
        LayoutTemplate selectTemplate = LayoutTemplateManager.getInstance().getTemplate(selectTemplateId);
        LayoutTemplate currentTemplate = currentPage.getTemplate();
        // Recoloring is requested only for a single cover, when the chosen template has a default
        // background but no fixed background color, and the user has not set the cover color by
        // hand.
        if (currentPage.isSingleCover() && selectTemplate.getDefaultBackground() != null && !selectTemplate.hasFixedBgColor()
                && !currentPage.getBook().isCoverColorManuallySet()) {
            selectPage.setNeedsRecolor(true);
        }

        // Every preview except the current template's is marked to prefer no border, and so is
        // every preview when the page has no template yet.
        if (currentTemplate == null || !TextUtils.equals(currentTemplate.getVersionedId(), selectTemplate.getVersionedId())) {
            selectPage.setPreferNoBorder(true);
        }
    }

    /**
     * Resets the two preview-only flags that syncPageFlags may have set, before a cached page is
     * placed in the book or applied.
     */
    private void clearPageFlags(WDPage page) {
        if (page == null) {
            return;
        }
        page.setNeedsRecolor(false);
        page.setPreferNoBorder(false);
    }

    /**
     * Rebuilds the preview cache and the order only when the reference photo is missing, has no
     * focus point, or has no face. Otherwise both the cache and layoutItems are left as they
     * were.
     */
    protected void buildPageCache() {
        // The whole rebuild and sort is skipped when the reference photo has a focus point and a
        // face, so layoutItems keeps the order getLayouts gave it.
        if (this.photo == null || this.photo.getFocusPoint() == null || !this.photo.hasFace()) {
            HashMap<String, Float> weights = new HashMap<String, Float>();
            if (!pagesByTemplateId.isEmpty()) {
                pagesByTemplateId.clear();
            }

            // Every template in layoutItems gets a weight here; sortTemplatesByWeight unboxes
            // weights.get for each one and fails on a missing entry.
            for (int i = 0; i < layoutItems.size(); i++) {
                // Each pass makes a fresh preview page from the activity's page and the photo
                // field, and caches it. It also works out a weight for every template, even when a
                // photo is skipped below.
                LayoutTemplate template = layoutItems.get(i);
                String templateId = template.getVersionedId();
                // Apply photo
                WDPage templatePage = ChangeLayoutManager.instance().applyTemplate(
                        templateId, page, photo);

                // A template with a non-empty background color blacklist starts its preview as
                // edited; the others start as not edited.
                if (template.getBgColorBlacklist() != null && template.getBgColorBlacklist().size() > 0) {
                    templatePage.setEdited(true);
                } else {
                    templatePage.setEdited(false);
                }

                pagesByTemplateId.put(templateId, templatePage);
                // Raster areas are read for the preview's own layout mode, and later serve both to
                // move faces and to score the template.
                ArrayList<RasterArea> rasterAreas = templatePage.getTemplate()
                        .getRasterAreas(templatePage.getLayoutMode());
                HashMap<String, ArrayList<RectF>> slotRectCache = new HashMap<String, ArrayList<RectF>>();
                // Inside this loop, photo is each photo on the preview page and hides the photo
                // field used above.
                for (WDPhoto photo : templatePage.getPhotos()) {
                    // When a cart item matches the photo's slot, its face center becomes the focus
                    // point and its face data is copied, so the face rects below come from that
                    // item.
                    CartItem item = photo.findSlot();
                    if (item != null) {
                        photo.setFocusPoint(new PointF((float) item.faceCenterX, (float) item.faceCenterY));
                        photo.setFaces(item.faces);
                        photo.setFace(item.face);
                    }
                    // A photo with no edit helper that cannot get one adds no face rects. Its slot
                    // then plays no part in moving faces or in the weight.
                    PageEditHelper photoEditHelper = photo.getEditController();
                    if (photoEditHelper == null) {
                        photoEditHelper = templatePage.initEditHelperForFaceRects(templatePage, photo);
                        if (photoEditHelper == null) {
                            Logger.d("Better sort", "initAllPagesWithSortLogic--->photoEditHelper = null! template id = " + templateId);
                            continue;
                        }
                    }
                    photoEditHelper.updateFaceRects(photo);
                    ArrayList<RectF> rects = (ArrayList<RectF>) photoEditHelper.getFaceRects();
                    ArrayList<RectF> slotRects = new ArrayList<RectF>();
                    if (rects != null) {
                        for (RectF rect : rects) {
                            // Face rects are mapped into the preview page's coordinates through
                            // the photo's slot, the same space that getSlotRect and the raster
                            // rectangles use.
                            slotRects.add(templatePage.getScaledRect(rect, templatePage, photo.getSlot()));
                        }
                    }
                    // Only slots with at least one face rect are stored. A page where no face is
                    // found ends with an empty map and a weight of 0.
                    if (slotRects.size() > 0) {
                        slotRectCache.put(photo.getSlot(), slotRects);
                    }
                }

                // The template already on the page is scored where its faces sit now. Every other
                // template first has its faces moved away from its raster areas, which can lower
                // its score.
                if (!page.getTemplate().getVersionedId().equalsIgnoreCase(templateId)) {
                    templatePage.moveFaceToAvoidRaster(templatePage, slotRectCache, rasterAreas, null);
                }
                float weight = computeTemplateWeight(templatePage, slotRectCache, rasterAreas);
                weights.put(templateId, weight);
            }
            // Sorting ascending puts the lowest weights first: faces clear of raster areas and
            // inside their slots. Text-only templates, at 300, come last.
            this.sortTemplatesByWeight(weights);
        }
    }

    /**
     * Bands of the result: 0 means no face under a raster and none partly outside its slot. 100
     * plus x means faces are partly outside their slots. Over 100 means a mask-mode page has faces
     * under raster. Over 200 means a non-mask page has faces under raster. 300 is a template with
     * captions and no photos.
     */
    protected float computeTemplateWeight(WDPage page,
                                          HashMap<String, ArrayList<RectF>> faceSlotRect,
                                          ArrayList<RasterArea> raster) {
        LayoutTemplate template = page.getTemplate();
        // Checked before the face data, so a caption-only template scores 300 even when faces were
        // found.
        if (template != null && template.hasNoPhotos() && template.hasCaptionSlots()) {
            return 300.0f;
        }
        // No face rects means nothing can clash, so the template scores 0.
        if (faceSlotRect == null || faceSlotRect.size() <= 0) {
            return 0f;
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        String dimensionVersion = book.getDimensionVersion();
        float screenDimensionScale = dimensionRatio(dimensionVersion);
        float previewPagePx = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
        // Without raster areas, only faces cut by their own slot edges count. For example, 0.4 of
        // one face outside its slot gives 100.4, and no cut at all gives 0.
        if (raster == null || raster.size() == 0) {
            float photoHit = computePhotoHitWeight(page, faceSlotRect, raster);
            if (photoHit > 0) {
                return 100 + photoHit;
            } else {
                return photoHit;
            }
        }

        // For example, one face with a quarter of its area under a raster gives coverHit 0.25.
        // That becomes 200.25 on a normal page and 100.25 in mask mode.
        float coverHit = computeCoverHitWeight(page, faceSlotRect, raster);
        if (coverHit > 0) {
            if (page.isMaskMode()) {
                coverHit = coverHit + 100;
            } else {
                coverHit = coverHit + 200;
            }
        } else {
            // When no face touches a raster, the slot-edge score decides, on the same 100-based
            // band as above.
            float photoHit = computePhotoHitWeight(page, faceSlotRect, raster);
            if (photoHit > 0) {
                coverHit = 100 + photoHit;
            } else {
                coverHit = photoHit;
            }
        }
        Logger.d("Better sort", "checkHitAreaBetweenRastFace--->" + "template id = " + page.getTemplate().getVersionedId() + ", weight = " + coverHit);
        return coverHit;
    }

    /**
     * Adds, for each face that meets its own slot, the share of its area outside that slot. Photos
     * with no slot or no stored face rects are skipped, and a face wholly outside its slot adds
     * nothing.
     */
    private float computePhotoHitWeight(WDPage page, HashMap<String, ArrayList<RectF>> faceSlotRect, ArrayList<RasterArea> raster) {
        float weight = 0;
        if (faceSlotRect == null || faceSlotRect.size() <= 0) {
            return weight;
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        String dimensionVersion = book.getDimensionVersion();
        float screenDimensionScale = dimensionRatio(dimensionVersion);
        float previewPagePx = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
        ArrayList<RectF> pageRasters = new ArrayList<RectF>();
        for(WDPhoto photo : page.getPhotos()){
            PhotoSlot slot = page.getPhotoSlot(photo.getSlot());
            if(slot == null){
                continue;
            }
            // The slot rectangle is in the same page space as the scaled face rects, so the two
            // can be compared directly.
            RectF pageRaster = page.getSlotRect(slot);
            ArrayList<RectF> faceRects = faceSlotRect.get(photo.getSlot());
            if(faceRects == null){
                continue;
            }
            for(RectF rect : faceRects){
                // RectF.intersect overwrites the rect it is called on, so it runs on a copy to
                // keep the stored face rect unchanged for later templates.
                RectF faceRect =  new RectF(rect.left, rect.top, rect.right, rect.bottom);
                if(faceRect.intersect(pageRaster)){
                    RectF overlapRect = intersectRect(rect, pageRaster);
                    float overlapArea = overlapRect.width() * overlapRect.height();
                    Logger.d("Better sort", "2 checkHitAreaBetweenRastFace--->" + "   template id = " + page.getTemplate().getVersionedId() + ", intersectArea = " + overlapArea);
                    if(rect.equals(overlapRect)){
                        weight += 0;
                    }else{
                        // Example: a 100 by 100 face whose overlap with the slot is 60 by 100 adds
                        // (10000 minus 6000) divided by 10000, which is 0.4. A face wholly inside
                        // its slot adds 0.
                        weight += (rect.width() * rect.height() - overlapArea) / (rect.width() * rect.height());
                    }
                }
            }
        }
        return weight;

    }

    /**
     * Adds, for every pair of a face and a raster area that meet, the share of the face under that
     * area. A face under two overlapping rasters is counted twice.
     */
    private float computeCoverHitWeight(WDPage page, HashMap<String, ArrayList<RectF>> faceSlotRect,
                                        ArrayList<RasterArea> raster) {
        float weight = 0f;
        if (faceSlotRect == null || faceSlotRect.size() <= 0) {
            return weight;
        }
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        String dimensionVersion = book.getDimensionVersion();
        float screenDimensionScale = dimensionRatio(dimensionVersion);
        float previewPagePx = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
        // Raster x and width are scaled by previewPagePx, the pixel size of 400dp, and y and
        // height by that times dimensionRatio. For example, at 800px with a ratio of 1.25, x 0.1
        // and width 0.5 map to 80 to 480 across, and y uses a 1000px height.
        float previewPageHpx = screenDimensionScale * previewPagePx;
        ArrayList<RectF> faceRects = new ArrayList<RectF>();
        // Faces from all slots are pooled, because a raster area may cover any slot.
        for (Map.Entry<String, ArrayList<RectF>> entry : faceSlotRect.entrySet()) {
            faceRects.addAll(entry.getValue());
        }
        for (RasterArea rasterArea : raster) {
            RectF rasterRect = new RectF(rasterArea.x * previewPagePx, rasterArea.y * previewPageHpx, (rasterArea.x + rasterArea.width) * previewPagePx, (rasterArea.y + rasterArea.height) * previewPageHpx);
            for (RectF rect : faceRects) {
                // Copied for the same reason as in computePhotoHitWeight: intersect would
                // otherwise overwrite the stored face rect.
                RectF faceRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
                if (faceRect.intersect(rasterRect)) {
                    RectF overlapRect = intersectRect(rect, rasterRect);
                    float overlapArea = overlapRect.width() * overlapRect.height();
                    Logger.d("Better sort", "3 checkHitAreaBetweenRastFace--->" + "   template id = " + page.getTemplate().getVersionedId() + ", intersectArea = " + overlapArea);
                    if (rect.equals(overlapRect)) {
                        // A face wholly under the raster adds 1.0, which is what the area ratio
                        // would give.
                        weight += 1.0f;
                    } else {
                        // Example: a 100 by 100 face with a 50 by 50 overlap adds 2500 divided by
                        // 10000, which is 0.25.
                        weight += (overlapArea / (rect.width() * rect.height()));
                    }
                }
            }
        }
        return weight;
    }



    /**
     * Overlap rectangle from the larger left and top and the smaller right and bottom. Callers use
     * it only after intersect has confirmed the rects meet; otherwise its width or height would be
     * negative.
     */
    protected RectF intersectRect(RectF rect1, RectF rect2) {
        return new RectF(
                Math.max(rect1.left, rect2.left),
                Math.max(rect1.top, rect2.top),
                Math.min(rect1.right, rect2.right),
                Math.min(rect1.bottom, rect2.bottom)
        );
    }

    /**
     * Sorts layoutItems in place, ascending by weight. Collections.sort is stable, so templates
     * with equal weights keep their earlier relative order.
     */
    protected void sortTemplatesByWeight(final HashMap<String, Float> weights) {
        // Sorts layoutItems, the same list that templates is copied from and that indexOfTemplate
        // searches, so all three see the weighted order.
        Collections.sort(layoutItems, new Comparator<LayoutTemplate>() {

            @Override
            public int compare(LayoutTemplate l1, LayoutTemplate l2) {
                String t1 = l1.getVersionedId();
                String t2 = l2.getVersionedId();
                return (Float.compare(weights.get(t1), weights.get(t2)));
            }
        });

        for (LayoutTemplate template : layoutItems) {
            Logger.d("Better sort", "sortCoverOrders--->" + "checkHitAreaBetweenRastFace, template id = " + template.getVersionedId() + ", weight = " + weights.get(template.getVersionedId()));
        }

    }


    /**
     * Finds the first template whose versioned id matches, ignoring case. It returns -1 for a null
     * template or an empty or null list.
     */
    private int indexOfTemplate(LayoutTemplate template) {
        int idx = -1;
        if (template != null && layoutItems != null && layoutItems.size() > 0) {
            for (int i = 0; i < layoutItems.size(); i++) {
                LayoutTemplate t = layoutItems.get(i);
                // Only the versioned id is compared, so the same template id with another version
                // does not match.
                if (template.getVersionedId().equalsIgnoreCase(t.getVersionedId())) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    protected class CoverPageAdapter extends LayoutAdapterBase {
        /**
         * Positions, in isLandscape4 mode, whose cells have a recommend row. An odd position reads
         * this to pad itself to the same height as its left neighbour.
         */
        private HashSet<Integer> selectedPositions = new HashSet<>();
        /**
         * Filled once from the default display in the constructor. getView only reads its density.
         */
        private DisplayMetrics displayMetrics = new DisplayMetrics();

        public CoverPageAdapter(Context context) {
            super(context);
            WindowManager wm = (WindowManager) WDSelectCoverActivity.this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
        }

        @Override
        public int getCount() {
            // Counts templates, not layoutItems, so category filtering changes what the grid
            // shows.
            return templates.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentBook();
            // Sets the arrange scale for the book's shape and the column width each time, before
            // any cell is built.
            DimensionHelper.getInstance().applyArrangeScale(
                    photoBook.isSquare(), (int) computeColumnWidth(), "1.2");
            final LayoutTemplate layoutTemplate = templates.get(position);
            final String templateId = layoutTemplate.getVersionedId();
            View itemView = null;
            // A recycled view is reused only when its tag is isLandscape4 joined to the same
            // versioned id, for example "true" plus the id. Every cell built below gets that tag,
            // so any other template or orientation gets a new cell.
            if (convertView != null && convertView.getTag().toString().equals(isLandscape4 + templateId)) {
                itemView = convertView;
            } else {

                int top = 0;
                // Displays denser than 3.0 push the cover frame down by 5dp.
                if (Float.compare(displayMetrics.density, 3.0f) > 0) {
                    top = PageViewUtils.dipToPixels(5);
                }

                // The cached preview is turned into a static thumbnail: no border, touch, mask,
                // caption editing or blank fill.
                final WDPageView pageView = (WDPageView) createPageView(templateId);
                if (pageView != null) {
                    pageView.setBorderVisible(false);
                    pageView.setTouchEnabled(false);
                    pageView.setMaskVisible(false);
                    pageView.setCaptionEnabled(false);
                    pageView.setBlankFilled(false);
                    pageView.setCaptionEditable(false);
                }

                // Cell tree: contentView holds frameLayout, which holds the cover frame
                // (frameLayout1) and any badge. That cover frame holds the page view, and a
                // recommend row or spacer goes below frameLayout.
                RelativeLayout contentView = new RelativeLayout(WDSelectCoverActivity.this.context);
                itemView = contentView;

                FrameLayout frameLayout = new FrameLayout(WDSelectCoverActivity.this.context);
                //需要先将控件加入父布局中才能设置layoutparams,否则取出来的是空值
                contentView.addView(frameLayout);
                RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
                imageLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                contentView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT));

                // The cover frame is the page size plus the square-cover padding constants on each
                // axis. It is centred, with the density-based top margin.
                int cWidth = (int) (computeColumnWidth()  + PhotoBookArrangeAdapter.SQ_COVER_W + PhotoBookArrangeAdapter.SQ_COVER_GAP);
                int cHeight = (int) computeItemWidth() + PhotoBookArrangeAdapter.SQ_COVER_H + PhotoBookArrangeAdapter.SQ_COVER_GAP2;
                FrameLayout frameLayout1 = new SelectLayoutViewGroup(WDSelectCoverActivity.this.context);
                frameLayout1.setLayoutParams(new FrameLayout.LayoutParams(cWidth, cHeight));
                ((FrameLayout.LayoutParams) frameLayout1.getLayoutParams()).gravity = Gravity.CENTER;
                ((FrameLayout.LayoutParams) frameLayout1.getLayoutParams()).topMargin = top;
                DimensionHelper instance = DimensionHelper.getInstance();
                Context context = getContext();
                int wDraw = (int) computeColumnWidth();
                boolean square = photoBook.isSquare();
                // The frame background is the front-cover drawable picked for this column width
                // and for square or non-square books, and it is used on back covers too.
                int drawableId = instance.getDrawableId(context, "page_cover_front_bg", wDraw, square);
                frameLayout1.setBackgroundResource(drawableId);


                FrameLayout.LayoutParams layoutFramePageViewParams = new FrameLayout.LayoutParams(
                        pageView.getPageWidth(), pageView.getPageHeight());
                layoutFramePageViewParams.gravity = Gravity.CENTER;
                frameLayout1.addView(pageView, layoutFramePageViewParams);
                FrameLayout frameLayout2 = frameLayout1;
                frameLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a front cover tap stores the template's foil state on the book and
                        // saves the book.
                        if (page.getPageType() == WDPage.PageType.CoverFront) {
                            if (photoBook != null) {
                                photoBook.setFoilCover(layoutTemplate.isFoil());
                                AmplitudeTracker.selectCoverLayoutCoverSelected(layoutTemplate.getVersionedId());
                                photoBook.saveToStorage();
                            }
                        }

                        LayoutTemplate currentLayoutTemplate = page.getTemplate();
                        boolean fromRecommendList = false;
                        // A non-null tag must be a Boolean. When it is true, the branch below is
                        // skipped even for the current template, so the layout is applied again.
                        if (null != v.getTag()) {
                            fromRecommendList = (boolean) v.getTag();
                        }
                        // Same cover picked again on a page with photos: go back to the design screen
                        if (page.hasPhotos()
                                && null != currentLayoutTemplate.getVersionedId()
                                && currentLayoutTemplate.getVersionedId().equals(templateId)
                                && !needRestoreBackup  && !fromRecommendList) {
                            // The cached preview page replaces the book page at pageIndex after
                            // its preview flags are cleared.
                            if (null != photoBook && null != pagesByTemplateId && pagesByTemplateId.containsKey(currentLayoutTemplate.getVersionedId())) {
                                // Done only when a cached page exists for the current template's
                                // versioned id.
                                clearPageFlags(pagesByTemplateId.get(currentLayoutTemplate.getVersionedId()));
                                photoBook.setPageAt(pagesByTemplateId.get(currentLayoutTemplate.getVersionedId()), pageIndex);
                            }
                            // Opens the design screen with the same-cover flag and a slide-in
                            // transition, without finishing this activity.
                            Intent intent = new Intent(WDSelectCoverActivity.this, WDDesignPhotoBookActivity.class);
                            intent.putExtra("jumpfromselectsamecover", 1);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        } else {
                            // From here on the tapped preview page is used. A missing page view
                            // ends the tap with no change.
                            if (pageView == null) {
                                return;
                            }
                            // Picking a new front cover drops the cart's upsell results for this
                            // book.
                            if (null != photoBook && page.getPageType() == WDPage.PageType.CoverFront) {

                                PBCart.getInstance().clearUpsellResults(photoBook.getBookId());
                            }
                            // This local page is the tapped preview page and hides the activity's
                            // page field. Further down, WDSelectCoverActivity.this.page is the
                            // page being edited.
                            WDPage page = pageView.getWDPage();
                            if (page != null) {
                                // The preview's edited mark and its preview flags are reset before
                                // it is saved and applied.
                                page.setEdited(false);
                                clearPageFlags(page);
                            }

                            if (page != null && page.getPhotos().size() > 0) {
                                LayoutTemplate template = page.getTemplate();
                                ArrayList<WDPhoto> needToDeletePhotos = new ArrayList<WDPhoto>();
                                // Photos whose slot title matches none of the template's
                                // getPhotoSlots entries are removed, compared case-insensitively.
                                // Removal runs after the scan so the photo list is not changed
                                // while it is being iterated.
                                ArrayList<PhotoSlot> photoSlot = template.getPhotoSlots(page.getLayoutMode());
                                if (photoSlot != null && photoSlot.size() > 0) {
                                    for (WDPhoto photo : page.getPhotos()) {
                                        boolean isMatch = false;
                                        for (PhotoSlot textSlot : photoSlot) {
                                            if (!photo.getSlot().equalsIgnoreCase(textSlot.title)) {
                                                continue;
                                            }
                                            isMatch = true;
                                            break;
                                        }
                                        if (!isMatch) {
                                            needToDeletePhotos.add(photo);
                                        } else {
                                            continue;
                                        }

                                    }
                                    for (WDPhoto photo2 : needToDeletePhotos) {
                                        page.removePhoto(photo2);
                                    }
                                }
                            }
                            // When the edited page has captions, the screen was opened to change
                            // layout, and the preview is not available here, the layout is applied
                            // and the screen returns page_index. jumptoeditpage is added only if
                            // requested, and the caption editor is not opened.
                            if (WDSelectCoverActivity.this.page.sortCaptions() != null && WDSelectCoverActivity.this.page.sortCaptions().size() > 0 && fromChangeLayout && !page.isAvailableIn(WDSelectCoverActivity.this)) {
                                saveTemplatePage(page);
                                applyLayoutToPage(page, layoutTemplate);
                                final Intent intent = new Intent();
                                if (jumpToEditPage) {
                                    intent.putExtra("jumptoeditpage", true);
                                }
                                intent.putExtra("page_index", pageIndex);
                                setResult(Activity.RESULT_OK, intent);
                                applyTemplateSelection(layoutTemplate);
                                finish();
                            } else {
                                // Otherwise the preview is saved and applied, and the result
                                // always asks the caller to open the edit page and show caption
                                // editing.
                                saveTemplatePage(page);
                                applyLayoutToPage(page, layoutTemplate);
                                // A book not renamed by hand takes the preview's first caption as
                                // its name, but only on the front cover and only if that caption
                                // is not empty.
                                if (!photoBook.isManuallyRenamed()) {
                                    ArrayList<WDCaption> bookTitles = page.sortCaptions();
                                    if (bookTitles != null && bookTitles.size() > 0 && !TextUtils.isEmpty(bookTitles.get(0).getStr()) && photoBook != null && page.isCoverFront()) {
                                        String title = bookTitles.get(0).getStr();
                                        photoBook.setBookName(title);
                                    }
                                }
                                // The rear-cover update runs after the result is set and before
                                // finish.
                                final Intent intent = new Intent();
                                intent.putExtra("jumptoeditpage", true);
                                intent.putExtra("auto_show_edit_caption", true);
                                intent.putExtra("page_index", pageIndex);
                                setResult(Activity.RESULT_OK, intent);
                                applyTemplateSelection(layoutTemplate);
                                finish();
                            }
                        }
                    }
                });

                frameLayout.addView(frameLayout2);
                // Badges and linked themes are looked up by template id, not by versioned id. An
                // empty badge URL adds no badge.
                String badgeUrl = BadgesHelper.getTemplateBadgesUrl(layoutTemplate.getTemplateId());
                if (!TextUtils.isEmpty(badgeUrl)) {
                    addBadge(badgeUrl, top, frameLayout);
                }
                // Any linked theme adds a recommend row below the cover. In isLandscape4 mode this
                // position is also recorded, so its right-hand neighbour can pad to match.
                List<MenuItem2> linkedThemeList = LinkedThemesHelper.INSTANCE.getLinkedThemeList(layoutTemplate.getTemplateId(), photoBook != null ? photoBook.isSquare() : false);
                if (linkedThemeList.size() > 0) {
                    if (isLandscape4) {
                        selectedPositions.add(position);
                    }
                    addRecommendRow(contentView, pageView, frameLayout, frameLayout2, linkedThemeList);
                } else {
                    if (isLandscape4) {
                        // Keep rows aligned with a neighbour that shows the recommend row
                        if (position % 2 == 1) {
                            // Only odd positions pad, and only when position - 1 is in
                            // selectedPositions. That holds only once this adapter has built the
                            // cell at position - 1.
                            if (selectedPositions.contains(position - 1)) {
                                frameLayout.setId(ViewCompat.generateViewId());
                                RelativeLayout layout = new RelativeLayout(WDSelectCoverActivity.this.context);
                                RelativeLayout.LayoutParams finalImageLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(WDSelectCoverActivity.this.context, 85));
                                finalImageLayoutParams1.addRule(RelativeLayout.BELOW, frameLayout.getId());
                                contentView.addView(layout, finalImageLayoutParams1);
                            }
                        }

                    }

                }
                // Tag that the convertView check above compares against.
                itemView.setTag(isLandscape4 + templateId);
            }
            return itemView;
        }

        /**
         * Builds an 85dp row below frameLayout3 with a centred title and, 10dp under it, a
         * horizontal list of linked themes. Both are as wide as the page view.
         */
        private void addRecommendRow(RelativeLayout contentView, WDPageView pageView, FrameLayout frameLayout3, View frameLayout2, List<MenuItem2> linkedThemeList) {
            // Ids are generated so the RelativeLayout BELOW rules can refer to these views.
            pageView.setId(ViewCompat.generateViewId());
            frameLayout3.setId(ViewCompat.generateViewId());
            RelativeLayout layout = new RelativeLayout(WDSelectCoverActivity.this.context);
            layout.setId(ViewCompat.generateViewId());
            RecyclerView recyclerView = new RecyclerView(WDSelectCoverActivity.this.context);
            recyclerView.setId(ViewCompat.generateViewId());
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(WDSelectCoverActivity.this.context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            TextView titleView = new TextView(WDSelectCoverActivity.this.context);
            titleView.setId(ViewCompat.generateViewId());
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(AppStrings.getString(R.string.TXT_RECOMMEND_THEME));
            layout.addView(titleView);
            layout.addView(recyclerView);
            RelativeLayout.LayoutParams recommendLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixels(WDSelectCoverActivity.this.context, 85));
            recommendLayoutParams.addRule(RelativeLayout.BELOW, frameLayout3.getId());
            contentView.addView(layout, recommendLayoutParams);
            // These params exist only because the views were added to layout above, which gives
            // them default RelativeLayout params.
            RelativeLayout.LayoutParams finalImageLayoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            finalImageLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
            finalImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            finalImageLayoutParams.topMargin = DisplayUtils.dipToPixels(WDSelectCoverActivity.this.context, 10);
            finalImageLayoutParams.width = pageView.getPageWidth();
            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleLayoutParams.width = pageView.getPageWidth();
            // The theme adapter gets the clickable cover frame and the page view along with the
            // theme list.
            ChangeLayoutAdapter adapter = new ChangeLayoutAdapter(WDSelectCoverActivity.this, linkedThemeList, frameLayout2, pageView);
            recyclerView.setAdapter(adapter);
        }

        /**
         * Places the badge near the top-right of the cover and makes frameLayout taller so the
         * badge is not clipped.
         */
        private void addBadge(String selectCoverBadge, int top, FrameLayout frameLayout) {
            ImageView badge = new ImageView(WDSelectCoverActivity.this.context);
            badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadThumbnail(badge, selectCoverBadge);
            float mPageH = computeItemWidth();
            float mPageW = computeColumnWidth();
            // Badge side is 35% of page height. For example, a 400 by 300 page gives a 140px
            // badge.
            int size = (int) (mPageH * 0.35f);
            FrameLayout.LayoutParams coverBadgeParams = new FrameLayout.LayoutParams(size, size);
            coverBadgeParams.gravity = Gravity.CENTER;
            // With centre gravity, a positive left margin moves the badge right and a negative top
            // margin moves it up. For the 400 by 300 page, the start values are 150 and -200.
            coverBadgeParams.leftMargin = (int) (mPageW / 2);
            coverBadgeParams.topMargin = (int) (-mPageH / 2f);

            final int buttonSize = size;
            float badgeExceed = buttonSize * 0.5F;
            // The badge is pulled back left by a fifth of half its size, so 150 becomes 136, and
            // moved down by 1.75/5 of its size plus top, so -200 becomes -151 when top is 0.
            coverBadgeParams.leftMargin -= (int) (badgeExceed / 5);
            coverBadgeParams.topMargin += (int) (buttonSize * 1.75f / 5) + top;
            frameLayout.addView(badge, coverBadgeParams);
            RelativeLayout.LayoutParams mFLParam = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
            // The height grows by twice how far the badge's top and half its size reach past half
            // the page. For example, 400 plus (70 + 151 - 200) times 2 gives 442.
            mFLParam.height = (int) (mPageH+ (badgeExceed + Math.abs(coverBadgeParams.topMargin) - mPageH * 0.5F) * 2);
            frameLayout.setLayoutParams(mFLParam);
        }

    }


}
