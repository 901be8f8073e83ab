/*
 * Models one page of a photo book: the layout template and layout mode it uses, the photos placed
 * in its slots, its captions, its solid or pattern background, and any per-mode edits to slot
 * geometry. The template is stored only as a versioned id and looked up again on each getTemplate
 * call, and the layout mode decides which template slot lists, stored slot overrides and caption
 * rules apply. Pages load from and save to JSON through loadFromJson and toJson, and copy through
 * a Parcel in copyPage. Face-aware cropping is set up by initEditInfo, which builds a
 * PageEditHelper for a slot on a 400dp-wide virtual page and then nudges the image so faces stay
 * clear of raster areas. Social books keep per-photo caption caches that are swapped in when
 * switchTemplateByPhoto moves the page between social and normal templates, and several setters
 * persist the whole book through notifyBookChanged.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.GsonHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.ServerConfig;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternOption;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendafr.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base page type; the static alloc methods pick the concrete subclass from a PageType. It is
 * Parcelable so that copyPage can clone a page by writing it to a Parcel and reading it back
 * through the subclass CREATOR.
 */
public class WDPage implements Parcelable {
    /**
     * The JSON form stores these constants by name ("page_type") and the Parcel form by ordinal,
     * so renaming or reordering them changes both saved formats.
     */
    public enum PageType {
        CoverFront,
        CoverFrontBack,
        Page,
        CoverRearBack,
        CoverRear,
        AddPage,
    }

    /**
     * Each mode combines two choices, normal or bleed (enlarge) and no caption or caption. The raw
     * name is what the JSON "layout" field stores and the suffix that slotKey appends to slot
     * names.
     */
    public enum LayoutMode {
        ModeDefault("normal_nocap"),
        ModeDefaultCP("normal_cap"),
        ModeEnlarge("bleed_nocap"),
        ModeEnlargeCP("bleed_cap");

        private String rawName;

        LayoutMode(String rawName) {
            this.rawName = rawName;
        }

        public String getRawName() {
            return rawName;
        }

        /**
         * Matching ignores case, so "BLEED_CAP" gives ModeEnlargeCP. A null or unknown string
         * gives null, and loadFromJson then keeps that null as the page's mode.
         */
        public static LayoutMode fromString(String s) {
            if (s != null) {
                for (LayoutMode mode : LayoutMode.values()) {
                    if (s.equalsIgnoreCase(mode.rawName)) return mode;
                }
            }
            return null;
        }

        /**
         * Keeps the normal/bleed choice and turns captions on: ModeEnlarge and ModeEnlargeCP both
         * give ModeEnlargeCP. A null mode falls back to ModeDefaultCP.
         */
        public static LayoutMode convertToCaptionMode(LayoutMode mode) {
            if (mode == null) return ModeDefaultCP;
            switch (mode) {
                case ModeDefault:
                case ModeDefaultCP:
                    return ModeDefaultCP;
                case ModeEnlarge:
                case ModeEnlargeCP:
                    return ModeEnlargeCP;
            }
            return ModeDefaultCP;
        }

        /**
         * Swaps normal and bleed but keeps the caption choice, so ModeDefaultCP maps to
         * ModeEnlargeCP and back again. A null mode stays null.
         */
        public static LayoutMode findOppositeMode(LayoutMode mode) {
            if (mode == null) return null;
            switch (mode) {
                case ModeDefault:
                    return ModeEnlarge;
                case ModeDefaultCP:
                    return ModeEnlargeCP;
                case ModeEnlarge:
                    return ModeDefault;
                case ModeEnlargeCP:
                    return ModeDefaultCP;
            }
            return mode;
        }
    }

    public enum SlotType {
        SlotTypeText,
        SlotTypePhoto,
        SlotTypeGraphic
    }

    /**
     * The order Left, Top, Right, Bottom is the order in which moveFaceToAvoidRaster walks the
     * sides of each search ring.
     */
    public enum CollisionSide {
        eCollisionSideLeft,
        eCollisionSideTop,
        eCollisionSideRight,
        eCollisionSideBottom;

        /**
         * Returns the constant with the next ordinal. eCollisionSideBottom has no successor, so
         * the array index would run past the end; moveFaceToAvoidRaster only calls this while the
         * side index is below the last one.
         */
        public CollisionSide nextSide() {
            return CollisionSide.values()[this.ordinal() + 1];
        }
    }

    private static final String TAG = "WDPage";

    /**
     * Held weakly so the page does not keep its view alive. Each createPageView variant replaces
     * it with the view it just built.
     */
    private WeakReference<WDPageView> pageViewRef = null;
    /**
     * Set by copyPage to the page a copy was made from. It is weak, so getSourcePage returns null
     * once the source is collected.
     */
    private WeakReference<WDPage> sourcePageRef = null;

    /**
     * Versioned template id. getTemplate resolves it through LayoutTemplateManager on every call,
     * and applyTemplate and replaceTemplate overwrite it.
     */
    protected String template;
    protected String templateIdOnline = null;
    /**
     * Written only by updateLastTemplate, and only for templates that hold exactly one photo.
     */
    protected String lastTemplate;
    protected WDPage.LayoutMode layoutMode;
    protected WDPage.PageType pageType;
    /**
     * Single raster colour from older saves. loadFromJson copies it to every raster slot when the
     * JSON has no per-slot "overlappedRasterColors" object.
     */
    protected String rasterColorNoCaption = null;
    /**
     * Raster slot name to colour string. When it is non-empty, hasRasterColor is true and
     * needsRasterColor is false.
     */
    protected Map<String, String> overlappedRasterColors = new HashMap<String, String>();

    protected boolean isSquare = false;
    protected boolean bgManuallySet = false;
    /**
     * Either a ColorBackgroundOption for a solid colour or a PatternOption for a pattern;
     * getSolidColor and getPatternName test which one is set. A new page starts with solid white.
     */
    protected MenuItem2 colorOption = new ColorBackgroundOption(DisplayUtils.hexStringForColor(Color.WHITE));
    /**
     * Sentiment name picked for a front cover whose template offers candidates.
     * getCandidateSelection fills it from the template default the first time it is read while
     * empty.
     */
    protected String candidateSelection;

    protected PhotoBook book;
    protected ArrayList<WDPhoto> photos = new ArrayList<>();
    protected ArrayList<WDCaption> captions = new ArrayList<>();
    /**
     * Remembers the caption colour the user chose for each combination of background, template and
     * caption slot, under keys of the form "<background>_<template>_<slot>" built in
     * setSelectedCaptionColor.
     */
    protected HashMap<String, String> selectedCaptionColors = new HashMap<>();
    /**
     * Slot geometry overrides, keyed by slotKey. normalSlots holds entries for ModeDefault and
     * ModeEnlarge (no caption), and bleedSlots holds entries for ModeDefaultCP and ModeEnlargeCP
     * (caption), as getPhotoSlotForMode and putSlot choose.
     */
    protected HashMap<String, PhotoSlot> normalSlots = new HashMap<>();
    protected HashMap<String, PhotoSlot> bleedSlots = new HashMap<>();
    protected WDPhoto mainPhoto;
    protected boolean showLogo = true;
    protected boolean showProfile = true;
    protected boolean textColorChanged;
    protected boolean defaultSentiment = false;

    protected WDCaption dedicationCaption = null;
    protected BackCoverConfig backCoverConfig = null;
    protected boolean showDedication = false;

    /**
     * True only while storeSlot runs adjustSlotForEnlarge for a normal-mode slot. It makes that
     * conversion also trim the bottom text band when the page is in ModeDefaultCP.
     */
    private boolean inCpSwap = false;
    /**
     * On front and rear covers this takes the isFitInit value of the last photo handled by
     * loadFromJson or toJson.
     */
    private boolean coverPhotoFlag = true;
    private boolean hasFaceOverride = false;

    protected boolean pendingRefresh = false;
    protected boolean needsRecolor = false;
    protected boolean preferNoBorder = false;
    protected boolean edited = false;

    /**
     * Caption lists keyed by cart item id, one map for social templates and one for normal ones.
     * getCaptionCacheByPhoto reads them and setCaptionCacheByPhoto fills them.
     */
    protected HashMap<String, ArrayList<WDCaption>> socialCaptionCache = new HashMap<>();
    protected HashMap<String, ArrayList<WDCaption>> normalCaptionCache = new HashMap<>();

    // Constructors

    protected WDPage(PageType pageType) {
        super();
        this.pageType = pageType;
        layoutMode = LayoutMode.ModeDefault;
        // A new page takes its back cover layout from DeveloperPreference; pages loaded from JSON
        // keep whatever loadFromJson finds instead.
        backCoverConfig = DeveloperPreference.getBackCoverPreference();
    }

    protected WDPage(JSONObject jsonInfo, PhotoBook book) {
        super();
        this.book = book;
        // The book is set before loading because loadFromJson reads it: the social-book checks,
        // the replacement of template ids with the "99999" prefix, and the pattern background test
        // all need it.
        loadFromJson(jsonInfo);
    }

    /**
     * Any type not listed, including PageType.Page, produces a WDPageInner.
     */
    public static WDPage allocWDPageByPageType(PageType pageType, boolean isSquare) {
        if (pageType == PageType.CoverFront) {
            return new WDPageCoverFront(isSquare);
        } else if (pageType == PageType.CoverFrontBack) {
            return new WDPageCoverFrontBack(isSquare);
        } else if (pageType == PageType.CoverRear) {
            return new WDPageCoverRear(isSquare);
        } else if (pageType == PageType.CoverRearBack) {
            return new WDPageCoverRearBack(isSquare);
        } else if (pageType == PageType.AddPage) {
            return new WDPageAddPage(isSquare);
        } else {
            return new WDPageInner(isSquare);
        }
    }

    /**
     * Only CoverFront and CoverRear have their own text-only classes; every other type, covers'
     * backs included, becomes a WDPageInnerTextOnly.
     */
    public static WDPage allocWDPageInnerTextOnly(PageType pageType, boolean isSquare) {
        if (pageType == PageType.CoverFront) {
            return new WDPageCoverFrontTextOnly(isSquare);
        } else if (pageType == PageType.CoverRear) {
            return new WDPageCoverRearTextOnly(isSquare);
        }
        return new WDPageInnerTextOnly(isSquare);
    }

    public static WDPage allocWDPageByPageType(JSONObject jsonInfo, PhotoBook photoBook) {
        // "page_type" must be present and exactly match a constant name. A missing key gives null
        // and valueOf throws, so the page is not built.
        String sType = jsonInfo.optString("page_type", null);
        PageType type = WDPage.PageType.valueOf(sType);
        Logger.d(TAG, "allocWDPage--->type = " + type.toString());
        if (type == PageType.CoverFront) {
            return new WDPageCoverFront(jsonInfo, photoBook);
        } else if (type == PageType.CoverFrontBack) {
            return new WDPageCoverFrontBack(jsonInfo, photoBook);
        } else if (type == PageType.CoverRear) {
            return new WDPageCoverRear(jsonInfo, photoBook);
        } else if (type == PageType.CoverRearBack) {
            return new WDPageCoverRearBack(jsonInfo, photoBook);
        } else if (type == PageType.AddPage) {
            return new WDPageAddPage(jsonInfo, photoBook);
        } else {
            return new WDPageInner(jsonInfo, photoBook);
        }
    }

    public boolean isBgManuallySet() {
        return bgManuallySet;
    }

    public void setBgManuallySet(boolean bgManuallySet) {
        this.bgManuallySet = bgManuallySet;
    }

    public boolean isPage() {
        return pageType == PageType.Page;
    }

    public boolean isCoverFront() {
        return pageType == PageType.CoverFront;
    }

    public boolean isCoverFrontBack() {
        return pageType == PageType.CoverFrontBack;
    }

    public boolean isCoverRear() {
        return pageType == PageType.CoverRear;
    }

    public boolean isCoverRearBack() {
        return pageType == PageType.CoverRearBack;
    }

    /**
     * True for the front and rear covers themselves, not their inner backs.
     */
    public boolean isSingleCover() {
        return isCoverFront() || isCoverRear();
    }

    public boolean isBackCover() {
        return isCoverFrontBack() || isCoverRearBack();
    }

    /**
     * The page the book has selected (its current page index).
     */
    public boolean isActive() {
        // A current index below zero means the book has no selected page, so no page is active.
        return book != null && book.getCurrentPageIndex() >= 0 && book.getPageIndex(this) == book.getCurrentPageIndex();
    }

    /**
     * Tests only for WDPageInnerTextOnly and its subclasses.
     */
    public boolean isTextOnly() {
        return (this instanceof WDPageInnerTextOnly);
    }

    /**
     * The base answer is false; the setter below stores nothing here.
     */
    public boolean isHiddenPage() {
        return false;
    }

    public void setHiddenPage(boolean hidden) {
    }

    /**
     * Called when the colour sampled from the photo in slot key changes. Only covers keep it, as
     * an overlapped raster colour.
     */
    public void onPhotoSlotChanged(String key, int newColor) {
    }

    /**
     * Called after the page's background changes. Only the text-only pages hide themselves while
     * their background is text-only; other pages keep showing.
     */
    public void onBackgroundChanged(boolean isTextOnly) {
    }

    /**
     * The base answer is false.
     */
    public boolean isAvailableIn(Activity rootActivity) {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public PhotoBook getBook() {
        return book;
    }

    public void setBook(PhotoBook newBook) {
        // A null book leaves isSquare as it was; otherwise the page takes the book's square flag.
        if (newBook != null) {
            this.isSquare = newBook.isSquare();
        }

        this.book = newBook;
    }

    public void setTemplateIdOnline(String templateIdOnline) {
        this.templateIdOnline = templateIdOnline;
    }

    public String getTemplateIdOnline() {
        return templateIdOnline;
    }

    /**
     * Points every photo back at this page, for photos built or copied without it.
     */
    public void attachPhotos() {
        for (WDPhoto wdPhoto : photos) {
            wdPhoto.setPage(this);
        }
    }

    /**
     * With no template name, or a name the manager does not know, the answer is whether a
     * candidate is already stored; otherwise the template's own hasCandidates decides.
     */
    private boolean hasTemplateCandidate(String templateName) {
        boolean hasCandidate = !TextUtils.isEmpty(candidateSelection);

        if (TextUtils.isEmpty(templateName)) {
            return hasCandidate;
        }

        LayoutTemplate template = LayoutTemplateManager.getInstance().getTemplate(templateName);
        if (template == null) {
            return hasCandidate;
        }

        return template.hasCandidates();
    }

    /**
     * An empty name changes nothing. Otherwise, when the template offers no candidates, the stored
     * candidate and its default flag are both dropped.
     */
    private void clearCandidateIfUnsupported(String templateName) {
        if (TextUtils.isEmpty(templateName)) {
            return;
        }
        if (!hasTemplateCandidate(templateName)) {
            candidateSelection = null;
            defaultSentiment = false;
        }
    }

    /**
     * Reading has a side effect: an empty selection is filled with the template's default
     * sentiment name, and later reads return that stored name.
     */
    public String getCandidateSelection() {
        if (TextUtils.isEmpty(candidateSelection)) {
            String templateName = getTemplateName();
            LayoutTemplateManager.Sentiment sentiment = LayoutTemplateManager.getInstance().getDefaultSentiment(templateName);
            if (sentiment != null) {
                candidateSelection = sentiment.getName();
            }
        }
        return candidateSelection;
    }

    /**
     * An empty candidate is stored but leaves defaultSentiment unchanged; a non-empty one sets the
     * flag from whether it matches the template's default sentiment.
     */
    public void setCandidateSelection(String candidate) {
        this.candidateSelection = candidate;
        if (!TextUtils.isEmpty(candidate)) {
            String templateName = getTemplateName();
            boolean isSentimentMatch = LayoutTemplateManager.getInstance().isSentimentMatch(templateName, candidate);
            defaultSentiment = isSentimentMatch;
        }
    }

    public GraphicSlot findTextSlotByName(String slotName) {
        // Searches the template's graphic (png) slots for the current mode and returns the first
        // text slot whose name equals slotName exactly.
        ArrayList<GraphicSlot> textSlots = getTemplate().getPngSlots(this.layoutMode);
        if ((textSlots != null) && (textSlots.size() > 0)) {
            for (GraphicSlot slot : textSlots) {
                if (TextUtils.equals(slot.name, slotName) && slot.isText()) {
                    return slot;
                }
            }
        }
        return null;
    }

    public GraphicSlot findFirstTextSlot() {
        // Same search as findTextSlotByName without the name test, so template order decides which
        // text slot comes first.
        ArrayList<GraphicSlot> textSlots = getTemplate().getPngSlots(this.layoutMode);
        if ((textSlots != null) && (textSlots.size() > 0)) {
            for (GraphicSlot slot : textSlots) {
                if (slot.isText()) {
                    return slot;
                }
            }
        }
        return null;
    }

    public boolean isSlotAvailableByName(String slotName) {
        // False when the slot name resolves to no photo slot, either as a stored override or in
        // the template.
        PhotoSlot photoSlot = getPhotoSlot(slotName);
        if (photoSlot != null) {
            return isSlotAvailable(photoSlot);
        }
        return false;
    }

    public boolean isSlotAvailable(PhotoSlot setSlot) {
        LayoutTemplate layoutTemplate = getTemplate();
        if (layoutTemplate != null) {
            // The template decides whether it has a slot matching this one in the current layout
            // mode; with no template the answer is false.
            return layoutTemplate.hasMatchingSlot(setSlot, this.layoutMode);
        }
        return false;
    }

    public void setAvailableFlag(String slotName, int avilable) {
    }

    /**
     * Answers the template's hasFoilSlot for the current mode, and false when there is no
     * template.
     */
    public boolean isSingleSlotLayoutFlag() {
        LayoutTemplate layoutTemplate = getTemplate();
        if (layoutTemplate != null) {
            return layoutTemplate.hasFoilSlot(this.layoutMode);
        }
        return false;
    }

    public WDPhoto getMainPhoto() {
        return mainPhoto;
    }

    public boolean isMainPhotoSlot(String slotName) {
        // Compares by reference, so another photo object with the same id in this slot does not
        // count.
        return mainPhoto != null && mainPhoto == findPhotoBySlot(slotName);
    }

    public void setMainPhoto(WDPhoto mainPhoto) {
        this.mainPhoto = mainPhoto;
    }

    public String getTemplateName() {
        return template;
    }

    public LayoutTemplate getTemplate() {
        // On a miss the event is reported, then the id is tried as an id or prefix. applyTemplate
        // stores the found template's versioned id before it calls setLayoutMode, which calls back
        // into getTemplate; that inner lookup succeeds because the id was already replaced. When
        // nothing is found, applyTemplate returns at once and null is returned.
        LayoutTemplate tplt = LayoutTemplateManager.getInstance().getTemplate(template);
        if (tplt == null) {
            try {
                AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Template outOfDate", "WDPage-template error!", "template=" + template + ", book=" + (book != null ? book.getBookId() : "") + ", " + ServerConfig.getInstallID(), 1L);
                tplt = LayoutTemplateManager.getInstance().getTemplateByIdOrPrefix(template);
                applyTemplate(tplt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tplt;
    }

    public void applyTemplate(LayoutTemplate spreadTemplate) {
        if (spreadTemplate == null) {
            return;
        }
        // The id is stored first so that the later steps, which call getTemplate, already see the
        // new template.
        this.template = spreadTemplate.getVersionedId();
        clearCandidateIfUnsupported(this.template);
        // Slot overrides were shaped for the old template, so they are dropped before the mode is
        // checked.
        clearSlotLayouts();
        ensureValidLayout(spreadTemplate);
    }

    /**
     * Keeps the current mode when the template supports it and otherwise takes the template's
     * first mode. For example, a page in ModeDefault given a template whose modes are
     * [ModeEnlarge, ModeEnlargeCP] moves to ModeEnlarge. A null or empty mode list gives
     * ModeDefault.
     */
    private void ensureValidLayout(LayoutTemplate spreadTemplate) {
        List<LayoutMode> supportedModes = spreadTemplate.getModes();
        if ((supportedModes != null) && (supportedModes.size() > 0)) {
            if (!supportedModes.contains(getLayoutMode())) {
                this.setLayoutMode(spreadTemplate.getModes().get(0));
            }
        } else {
            this.setLayoutMode(LayoutMode.ModeDefault);
        }
    }

    /**
     * Only single-photo templates are remembered, so a multi-photo template leaves the previous
     * value in place.
     */
    public void updateLastTemplate(LayoutTemplate spreadTemplate) {
        if (spreadTemplate != null) {
            if (spreadTemplate.getPhotoCount() == 1) {
                this.lastTemplate = spreadTemplate.getVersionedId();
            }
        }
    }

    /**
     * Runs the same steps in the same order as applyTemplate.
     */
    public void replaceTemplate(LayoutTemplate inTemplate) {
        if (inTemplate == null) {
            return;
        }

        this.template = inTemplate.getVersionedId();
        clearCandidateIfUnsupported(this.template);
        clearSlotLayouts();
        ensureValidLayout(inTemplate);
    }

    public boolean isSocialTemplate() {
        LayoutTemplate layoutTemplate = this.getTemplate();
        return ((layoutTemplate != null) && layoutTemplate.isSocialBook());
    }

    public boolean isSocialPage() {
        return isSocialTemplate();
    }

    public boolean isSlotFlagged(String slotName) {
        // Returns the hidden flag of the caption slot with this name. An empty name, or a slot the
        // template lacks, gives false.
        if (!TextUtils.isEmpty(slotName)) {
            TextSlot textSlot = getCaptionSlot(slotName);
            if (textSlot != null) {
                return textSlot.hidden;
            }
        }
        return false;
    }

    public boolean isTextColorChanged() {
        return textColorChanged;
    }

    public void setTextColorChanged(boolean changed) {
        this.textColorChanged = changed;
    }

    public PageType getPageType() {
        return pageType;
    }

    public LayoutMode getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(LayoutMode mode) {
        // All mode changes go through applyLayoutMode, so the template can adjust the requested
        // mode.
        applyLayoutMode(mode);
    }

    public void applyLayoutMode(LayoutMode mode) {
        LayoutTemplate spreadTemplate = getTemplate();
        if (spreadTemplate != null) {
            // The template's resolveMode maps the requested mode onto one it can show, and that
            // result is stored. Without a template the request is stored as given, null included.
            this.layoutMode = spreadTemplate.resolveMode(mode);
        } else {
            this.layoutMode = mode;
        }
    }

    // Photos

    public boolean hasPhotos() {
        return photos.size() > 0;
    }

    public boolean hasCaptions() {
        return captions != null && captions.size() > 0;
    }

    public boolean supportsCaption() {
        LayoutTemplate tmplt = getTemplate();
        return tmplt != null && tmplt.hasCaptionSlots();
    }

    public boolean hasCaptionForSlot(TextSlot slot) {
        // A page without photos answers false even when it holds captions. Slot titles are
        // compared ignoring case.
        if (this.photos == null || this.photos.size() <= 0) {
            return false;
        }
        if (slot == null) {
            return false;
        }

        Iterator<WDCaption> it = this.captions.iterator();
        while (it.hasNext()) {
            WDCaption cap = it.next();
            if (cap != null && cap.getSlot() != null && cap.getSlot().equalsIgnoreCase(slot.title)) {
                return true;
            }
        }

        return false;
    }

    public float getSlotGap() {
        // Uses the first two caption slots in template order. With slot A at y 0.1 and height 0.1
        // and slot B at y 0.3 and height 0.1, the result is (0.1 + 0.3 + 0.1) / 2 - 0.05 = 0.2.
        // Fewer than two caption slots gives -1.
        ArrayList<TextSlot> captionSlots = getTemplate().getCaptionSlots(this.layoutMode);
        if ((captionSlots != null) && (captionSlots.size() > 1)) {
            TextSlot slotA = captionSlots.get(0);
            TextSlot slotB = captionSlots.get(1);
            float centerY = (slotA.y + slotB.y + slotB.height) / 2 - slotA.height / 2;
            return centerY;
        }
        return -1.0f;
    }

    public boolean hasOnlyDefaultCaptions() {
        // Only a page with exactly two captions gets past this check.
        if (captions != null && (captions.size() <= 1 || captions.size() > 2)) {
            return false;
        }
        LayoutTemplate tmplt = getTemplate();
        if (tmplt != null && tmplt.hasMode(layoutMode)) {
            return false;
        }
        // Every caption after the first, in slot order, must have empty text.
        List<WDCaption> captions = getOrderedCaptions();
        for (int i = 1; i < captions.size(); i++) {
            WDCaption cap = captions.get(i);
            String text = cap.getStr();
            if (!TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null photo, or one without a slot, is logged and dropped. A photo whose slot already holds
     * a photo (compared ignoring case) is also dropped, so the first photo in a slot stays.
     */
    private void addPhotoIfNew(WDPhoto photo) {
        if (photo == null) {
            Logger.e(TAG, "doAddPhoto--->photo==null!");
            return;
        }

        String slotName = photo.getSlot();
        if (TextUtils.isEmpty(slotName)) {
            Logger.e(TAG, "doAddPhoto--->slotName==null!");
            return;
        }

        boolean value = false;

        for (WDPhoto page : photos) {
            String key = page.getSlot();
            if (!TextUtils.isEmpty(key)) {
                if (key.equalsIgnoreCase(slotName)) {
                    value = true;
                    break;
                }
            }
        }
        if (!value) {
            // only one photo per slot
            photos.add(photo);
        }
    }

    public void addPhotoToPage(WDPhoto photo) {
        addPhotoIfNew(photo);
        // The photo is pointed at this page even when its slot was already taken and it was not
        // added to the list.
        photo.setPage(this);
    }

    /**
     * Puts the book's photo item with this id into the page's next free photo slot, as PageAdder
     * does for new pages. Nothing happens when the item is unknown or every slot is taken.
     */
    public void addSlot(String itemId) {
        CartItem item = book == null ? null : book.findByItemId(itemId);
        LayoutTemplate lt = getTemplate();
        List<PhotoSlot> slots = lt == null ? null : lt.getPhotoSlots(getLayoutMode());
        // When the page already has as many photos as the mode has slots, no slot can be free. For
        // example, 3 slots and 3 photos return here before the search.
        if (item == null || slots == null || slots.size() <= photos.size()) {
            return;
        }
        String freeSlot = null;
        // Takes the first template slot, in template order, that has no photo yet.
        for (PhotoSlot s : slots) {
            if (findPhotoBySlot(s.title) == null) {
                freeSlot = s.title;
                break;
            }
        }
        if (freeSlot == null) {
            return;
        }
        WDPhoto photo = new WDPhoto();
        photo.setPage(this);
        photo.slot = freeSlot;
        photo.photoId = item.getItemId();
        // Face info is switched on before initEditInfoDefault so that the new photo's first crop
        // is built around the item's face data and the item's pixel size.
        photo.setUseFaceInfo(true);
        addPhotoToPage(photo);
        initEditInfoDefault(photo.slot, photo, new PhotoEditHelperBase.ImageSource(item.getItemId(), item.getImageWidth(), item.getImageHeight()));
    }

    public void insertPhoto(WDPhoto photo) {
        addPhotoIfNew(photo);
        photo.setPage(this);
    }

    public void removePhoto(WDPhoto photo) {
        // The photo is removed before the event is built, so a missing book only makes the report
        // fail inside the try and the photo is still gone.
        photos.remove(photo);
        try {
            String eventLabel = "item id=" + photo.getPhotoId() + ", book=" + book.getBookId() + ", " + ServerConfig.getInstallID();
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPhotoBook-removePhoto(WDPhoto)!", eventLabel, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPhotos() {
        // The event is sent before the list is cleared; a failure while sending is caught and the
        // photos are still cleared.
        try {
            String eventLabel = "book=" + book.getBookId() + ", " + ServerConfig.getInstallID();
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPage-clearPhotos!", eventLabel, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        photos.clear();
    }

    public void removePhotoLocal2(WDPhoto photo) {
        // Same steps as removePhoto; only the event name differs.
        photos.remove(photo);
        try {
            String eventLabel = "item id=" + photo.getPhotoId() + ", book=" + book.getBookId() + ", " + ServerConfig.getInstallID();
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPhotoBook-removePhotoLocal(WDPhoto)!", eventLabel, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removePhotoById(String photoId) {
        // Ids are compared ignoring case, and every photo with that id is removed. The i-- keeps
        // the loop on the element that moved into the removed index; for ids [a, a, b] removing
        // "a" checks index 0 twice and then index 1, which removes both a's.
        if (photos != null) {
            for (int i = 0; i < photos.size(); i++) {
                WDPhoto photo = photos.get(i);
                if (photo.getPhotoId() != null && photo.getPhotoId().equalsIgnoreCase(photoId)) {
                    photos.remove(photo);
                    i--;
                    try {
                        String eventLabel = "item id=" + photoId + ", book=" + book.getBookId() + ", " + ServerConfig.getInstallID();
                        AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPhotoBook-removePhoto(String)!", eventLabel, 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public List<WDPhoto> getPhotos() {
        return photos;
    }

    /** The page's captions as they are kept, in the order they were added. */
    public ArrayList<WDCaption> getCaptions() {
        return captions;
    }

    public List<CartItem> getPhotoItems() {
        // Collects distinct photo ids in first-seen order and looks each up in the book by file
        // id. Ids the book cannot resolve are skipped, and a page without a book returns an empty
        // list.
        ArrayList<String> items = new ArrayList<>();
        ArrayList<CartItem> result = new ArrayList<>();
        for (WDPhoto p : photos) {
            if (!items.contains(p.getPhotoId())) {
                items.add(p.getPhotoId());
            }
        }
        for (String fid : items) {
            if (getBook() != null) {
                CartItem item = getBook().findByFileId(fid);
                if (item != null) result.add(item);
            }
        }
        return result;
    }

    /**
     * The base page keeps no raster colours per slot, so this returns null and toJson writes none
     * for overlapping rasters.
     */
    public String getRasterColorForSlot(String slotName) {
        return null;
    }

    public boolean hasRasterColor() {
        return overlappedRasterColors != null && !overlappedRasterColors.isEmpty();
    }

    /**
     * The template has raster slots in this mode and no raster colour has been taken yet.
     */
    public boolean needsRasterColor() {
        LayoutTemplate tmplt = getTemplate();
        return tmplt != null && tmplt.hasRasterSlot(layoutMode) && !hasRasterColor();
    }

    private boolean isEnlargeOrEnlargeCP() {
        return getLayoutMode() == LayoutMode.ModeEnlarge || getLayoutMode() == LayoutMode.ModeEnlargeCP;
    }

    // Captions

    public WDPhoto findPhotoBySlot(String slotName) {
        // The slot name is compared case-sensitively here, unlike the duplicate check in
        // addPhotoIfNew. A null name matches nothing.
        for (int i = 0; i < photos.size(); i++) {
            WDPhoto photo = photos.get(i);
            if (slotName != null && slotName.equals(photo.slot)) {
                return photo;
            }
        }
        return null;
    }

    @Deprecated
    public List<WDCaption> getOrderedCaptions() {
        // Orders captions by the template's caption slot titles sorted as strings, so slot "t0"
        // comes before "t1" whatever order the template lists them in. Captions whose slot is not
        // a caption slot of the current mode are left out of the result. An empty caption list, or
        // a template without caption slots, returns the page's own list rather than a copy.
        if (this.captions == null || this.captions.size() == 0) {
            return this.captions;
        }
        ArrayList<TextSlot> captionSlotsTmp = this.getTemplate().getCaptionSlots(this.layoutMode);
        if ((captionSlotsTmp == null) || (captionSlotsTmp.size() == 0)) {
            return this.captions;
        }
        ArrayList<TextSlot> captionSlots = new ArrayList<TextSlot>(captionSlotsTmp);
        Collections.sort(captionSlots, new Comparator<TextSlot>() {
            @Override
            public int compare(TextSlot o1, TextSlot o2) {
                return o1.title.compareTo(o2.title);
            }
        });
        ArrayList<WDCaption> orderedCaptions = new ArrayList<>();
        for (int i = 0; i < captionSlots.size(); i++) {
            TextSlot ts = captionSlots.get(i);
            for (int j = 0; j < captions.size(); j++) {
                if (captions.get(j).getSlot().equals(ts.title)) {
                    orderedCaptions.add(captions.get(j));
                }
            }
        }
        return orderedCaptions;
    }

    public ArrayList<WDCaption> sortCaptions() {
        // Sorts the page's own caption list by slot name, but only when a sorted copy differs from
        // it, and returns that live list, so callers see and change the stored captions.
        if ((this.captions != null) && (!this.captions.isEmpty())) {
            final Comparator<WDCaption> comparator = new Comparator<WDCaption>() {
                @Override
                public int compare(WDCaption lhs, WDCaption rhs) {
                    return lhs.getSlot().compareTo(rhs.getSlot());
                }
            };

            ArrayList<WDCaption> sortedCaptions = new ArrayList<WDCaption>(this.captions);
            Collections.sort(sortedCaptions, comparator);
            boolean bSorted = true;
            for (int i = 0; i < this.captions.size(); i++) {
                try {
                    if (!this.captions.get(i).equals(sortedCaptions.get(i))) {
                        bSorted = false;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!bSorted) {
                Collections.sort(this.captions, comparator);
            }
        }

        return this.captions;
    }

    public String getCaptionColor(String pngSlot) {
        // Returns null when there is no template, or the raster slot is missing or cannot be
        // coloured.
        LayoutTemplate tmplt = getTemplate();
        if (tmplt == null) {
            return null;
        }

        GraphicSlot graphicSlot = getTemplate().findRasterSlot(layoutMode, pngSlot);
        if (graphicSlot == null || !graphicSlot.isColorable()) {
            return null;
        }

        // Slots that use the default colour take it from the background, not from any caption.
        if (graphicSlot.usesDefaultColor()) {
            return getDefaultRasterColor();
        }

        List<WDCaption> captions = getOrderedCaptions();
        if ((captions == null) || (captions.size() <= 0)) {
            return getDefaultRasterColor();
        }

        // Only the first caption in slot order drives the raster colour.
        WDCaption caption = captions.get(0);
        if (caption == null) {
            return null;
        }

        String color = caption.getColor();
        // Overlapping templates and fixed-colour slots keep the caption colour as it is; otherwise
        // it must be one of the colours offered for this background.
        if (tmplt.isOverlap() || graphicSlot.hasFixedColor()) {
            return color;
        }

        // When the caption colour is not in the offered list, the first offered colour replaces
        // it. For example, offered colours [black, white] and a red caption give black.
        int[] colorValues = getCaptionColors(caption.getSlot());
        if ((colorValues != null) && (colorValues.length > 0)) {
            int setColor = DisplayUtils.colorWithHexString(color);
            boolean bSet = false;
            for (int slotJ = 0; slotJ < colorValues.length; ++slotJ) {
                if (colorValues[slotJ] == setColor) {
                    bSet = true;
                    break;
                }
            }
            if (!bSet) {
                color = DisplayUtils.hexStringForColor(colorValues[0]);
            }
        }

        return color;
    }

    /**
     * A pattern background maps its pattern name to a raster colour; otherwise the solid colour's
     * hex string is the key.
     */
    public String getDefaultRasterColor() {
        if (hasPatternBackground()) {
            String defaultColor = DeveloperPreference.getRasterColorForBgPattern(getPatternName());
            return defaultColor;
        }
        int solidColor = getSolidColor();
        String defaultColor = DeveloperPreference.getRasterColorForBgColor(DisplayUtils.hexStringForColor(solidColor));
        return defaultColor;
    }

    public void refreshCaptionColors() {
        // Walks the captions in slot order and sets each one's colour from the background. Pages
        // with raster slots take the raster colour; other pages keep a colour the user picked if
        // the background still offers it.
        if (!hasCaptions()) return;
        List<WDCaption> captions = this.sortCaptions();
        if ((captions == null) || (captions.size() <= 0)) {
            return;
        }

        LayoutTemplate spreadTemplate = getTemplate();

        for (int i = 0; i < captions.size(); i++) {
            WDCaption caption = captions.get(i);

            TextSlot fromSlot = getCaptionSlot(caption.getSlot());

            if (spreadTemplate != null && spreadTemplate.hasRasterSlot(getLayoutMode())) {
                // A single-slot overlapping layout leaves every caption colour as it is and ends
                // the whole method, not just this caption.
                if (isSingleSlotLayout()) {
                    return;
                }

                List<GraphicSlot> pngSlots = getTemplate().getRasterSlots(getLayoutMode());
                if (pngSlots == null || pngSlots.size() <= 0) {
                    continue;
                }

                // Every caption is coloured from the first raster slot of the mode, whichever slot
                // the caption sits in.
                GraphicSlot graphicSlot = pngSlots.get(0);
                // Captions in fixed-colour slots, or in slots the template does not have, keep
                // their colour.
                if (fromSlot == null || fromSlot.hasFixedColor()) {
                    continue;
                }

                try {
                    caption.setColor(getCaptionColor(graphicSlot.name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                int[] colorValues = getCaptionColors(caption.getSlot());
                if ((colorValues != null) && (colorValues.length > 0)) {
                    // When the user has never changed the text colour, each caption is reset to
                    // the first offered colour.
                    if (!textColorChanged) {
                        try {
                            if (fromSlot != null && !fromSlot.hasFixedColor()) {
                                caption.setColor(DisplayUtils.hexStringForColor(colorValues[0]));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // the user picked a color: keep it while it is still offered for this background
                    String colorStr = caption.getColor();
                    boolean bSet = false;
                    if (!TextUtils.isEmpty(colorStr)) {
                        int setColor = DisplayUtils.colorWithHexString(colorStr);
                        for (int slotJ = 0; slotJ < colorValues.length; ++slotJ) {
                            if (colorValues[slotJ] == setColor) {
                                bSet = true;
                                break;
                            }
                        }
                    }
                    // The picked colour is not offered for this background, so the colour
                    // remembered for this background, template and slot is tried next.
                    if (!bSet) {
                        String colorKey = "";
                        if (hasPatternBackground()) {
                            colorKey = getPatternName();
                        } else {
                            try {
                                colorKey = DisplayUtils.hexStringForColor(getSolidColor());
                            } catch (Exception e) {
                                colorKey = DisplayUtils.hexStringForColor(Color.WHITE);
                            }
                        }
                        // Must be built exactly like the key in setSelectedCaptionColor, or
                        // remembered colours are never found again.
                        String _key = String.format("%s_%s_%s", colorKey, this.template, caption.getSlot());
                        String selectedColor = selectedCaptionColors.get(_key);
                        for (int slotJ = 0; slotJ < colorValues.length; ++slotJ) {
                            try {
                                if ((!TextUtils.isEmpty(selectedColor))
                                        && (DisplayUtils.colorWithHexString(selectedColor)
                                        == colorValues[slotJ])) {
                                    bSet = true;
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Neither the current colour nor the remembered one is offered, so the
                        // first offered colour is used.
                        if (!bSet) {
                            try {
                                if (fromSlot != null && !fromSlot.hasFixedColor()) {
                                    caption.setColor(DisplayUtils.hexStringForColor(colorValues[0]));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            continue;
                        }

                        try {
                            if (fromSlot != null && !fromSlot.hasFixedColor()) {
                                caption.setColor(selectedColor);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Remembers the colour under "<background>_<template>_<slot>", where the background is the
     * pattern name or the solid colour's hex string. If reading the solid colour throws, white's
     * hex string is used instead, as in refreshCaptionColors.
     */
    public void setSelectedCaptionColor(String slot, String color) {
        if (selectedCaptionColors == null) {
            selectedCaptionColors = new HashMap<>();
        }
        String colorKey = "";
        if (hasPatternBackground()) {
            colorKey = getPatternName();
        } else {
            try {
                colorKey = DisplayUtils.hexStringForColor(getSolidColor());
            } catch (Exception e) {
                colorKey = DisplayUtils.hexStringForColor(Color.WHITE);
            }
        }
        String key = String.format("%s_%s_%s", colorKey, this.template, slot);
        // If the put throws, the key is removed so no partial entry stays.
        try {
            selectedCaptionColors.put(key, color);
        } catch (Exception e) {
            selectedCaptionColors.remove(key);
        }
    }

    public void setCaptions(ArrayList<WDCaption> aCaptions) {
        // Stores the list object itself; the captions in it are not pointed at this page.
        captions = aCaptions;
    }

    public void addCaption(WDCaption caption) {
        // Adds without checking whether the slot already has a caption, so a second caption for
        // the same slot is kept.
        captions.add(caption);
        caption.setPage(this);
    }

    public void appendCaption(WDCaption caption) {
        // Does exactly what addCaption does.
        captions.add(caption);
        caption.setPage(this);
    }

    public void clearCaptions() {
        captions.clear();
    }

    public void clearPhotoList() {
        if (photos != null) {
            photos.clear();
        }
    }

    /**
     * Empties photos and captions, then applies the template the manager picks for this page and
     * its shape.
     */
    public void resetToTemplate() {
        this.clearPhotoList();
        this.clearCaptions();
        LayoutTemplate newSpread = LayoutTemplateManager.getInstance().getTemplateForPage(this, isSquare);
        applyTemplate(newSpread);
    }

    /**
     * Runs the same steps as resetToTemplate.
     */
    public void reloadTemplateLayout() {
        this.clearPhotoList();
        this.clearCaptions();
        LayoutTemplate newSpread = LayoutTemplateManager.getInstance().getTemplateForPage(this, isSquare);
        applyTemplate(newSpread);
    }

    /**
     * Only in the no-caption modes, where initDefaultCaption moves the page into the matching
     * caption mode when the template has it.
     */
    public void ensureNormalCaptions() {
        LayoutMode curMode = getLayoutMode();
        if (curMode != LayoutMode.ModeDefaultCP && curMode != LayoutMode.ModeEnlargeCP) {
            initDefaultCaption();
        }
    }

    /**
     * Readies the captions for the text editor: a no-caption mode moves to its caption form, and
     * each caption slot of the mode that has no caption gets an empty one. Captions already there
     * are kept.
     */
    public void initAllCaptions() {
        // Runs first so the caption slots below are read for the mode the page ends up in.
        ensureNormalCaptions();
        ArrayList<TextSlot> captionSlots = getTemplate().getCaptionSlots(getLayoutMode());
        for (int i = 0; captionSlots != null && i < captionSlots.size(); i++) {
            if (findCaptionByName(captionSlots.get(i).title) == null) {
                WDCaption caption = new WDCaption(this);
                try {
                    caption.setSlot(captionSlots.get(i).title);
                    addCaption(caption);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only in the caption modes, where initDefaultCaption moves the page out of caption mode when
     * the template allows it.
     */
    public void ensureCaptionsCP() {
        LayoutMode curMode = getLayoutMode();
        if (curMode == LayoutMode.ModeDefaultCP || curMode == LayoutMode.ModeEnlargeCP) {
            initDefaultCaption();
        }
    }

    /**
     * Flips the page across the caption axis of its current mode. From a no-caption mode it moves
     * to the caption mode when the template has one and adds an empty caption in the first caption
     * slot if the page has none. From a caption mode switchCaptionMode leaves it. The book is
     * saved in every case.
     */
    public void initDefaultCaption() {
        if (this.getLayoutMode() == LayoutMode.ModeDefault) {
            switchCaptionMode(LayoutMode.ModeDefault);
            List<WDCaption> captions = this.sortCaptions();
            if (captions.size() == 0) {
                ArrayList<TextSlot> captionSlots = getTemplate().getCaptionSlots(getLayoutMode());
                WDCaption caption = new WDCaption(this);
                // The caption is only added when the new mode has caption slots; otherwise the
                // object built above is dropped.
                if (captionSlots != null && captionSlots.size() > 0) try {
                    caption.setSlot(captionSlots.get(0).title);
                    this.addCaption(caption);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (this.getLayoutMode() == LayoutMode.ModeEnlarge) {
            switchCaptionMode(LayoutMode.ModeEnlarge);
            List<WDCaption> captions = this.sortCaptions();
            if (captions.size() == 0) {
                ArrayList<TextSlot> captionSlots = getTemplate().getCaptionSlots(getLayoutMode());
                if (captionSlots != null && captionSlots.size() > 0) {
                    WDCaption caption = new WDCaption(this);
                    try {
                        caption.setSlot(captionSlots.get(0).title);
                        this.addCaption(caption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (this.getLayoutMode() == LayoutMode.ModeDefaultCP) {
            switchCaptionMode(LayoutMode.ModeDefaultCP);
        } else if (this.getLayoutMode() == LayoutMode.ModeEnlargeCP) {
            switchCaptionMode(LayoutMode.ModeEnlargeCP);
        }
        notifyBookChanged();
    }

    /**
     * Takes the current mode and moves to its partner on the caption axis. Entering caption mode
     * keeps existing captions; leaving it clears them.
     */
    private void switchCaptionMode(LayoutMode mode) {
        boolean shouldClearCaption = false;
        if (mode == LayoutMode.ModeDefault) {
            if (getTemplate().hasMode(LayoutMode.ModeDefaultCP)) {
                setLayoutMode(LayoutMode.ModeDefaultCP);
            }
        } else if (mode == LayoutMode.ModeEnlarge) {
            if (getTemplate().hasMode(LayoutMode.ModeEnlargeCP)) {
                setLayoutMode(LayoutMode.ModeEnlargeCP);
            }
        } else if (mode == LayoutMode.ModeDefaultCP) {
            if (getTemplate().hasMode(LayoutMode.ModeDefault)) {
                setLayoutMode(LayoutMode.ModeDefault);
                // Leaving caption mode drops all captions, since the no-caption layout has no
                // slots for them.
                clearCaptions();
            } else {
                shouldClearCaption = true;
            }
        } else if (mode == LayoutMode.ModeEnlargeCP) {
            if (getTemplate().hasMode(LayoutMode.ModeEnlarge)) {
                setLayoutMode(LayoutMode.ModeEnlarge);
                clearCaptions();
            } else {
                shouldClearCaption = true;
            }
        }

        // the caption mode cannot be left, so only empty the caption text
        if (shouldClearCaption) {
            WDCaption caption = null;
            // Social templates keep their main text in the Comments caption, others in the Normal
            // one.
            if (hasSocialTemplate()) {
                caption = findCaptionByType(TextSlot.SocialKind.Comments);
            } else {
                caption = findCaptionByType(TextSlot.SocialKind.Normal);
            }
            if (caption != null) try {
                caption.setStr("");
                caption.clearLinebreaks();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * captionSlot must not be null, since equals is called on it. When no regular caption matches,
     * the name "dedication" falls back to the dedication caption.
     */
    public WDCaption findCaptionByName(String captionSlot) {
        for (int i = 0; i < captions.size(); i++) {
            WDCaption caption = captions.get(i);
            if (caption != null && captionSlot.equals(caption.getSlot())) {
                return caption;
            }
        }

        if (TextUtils.equals(captionSlot, "dedication")) {
            return this.getDedicationCaption();
        }

        return null;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    /**
     * Persists the book straight away.
     */
    public void setShowLogo(boolean show) {
        showLogo = show;
        notifyBookChanged();
    }

    public boolean isShowProfile() {
        return showProfile;
    }

    public void setShowProfile(boolean show) {
        showProfile = show;
        notifyBookChanged();
    }

    /**
     * Takes the first offered colour; getCaptionColors falls back to the default list instead of
     * returning null.
     */
    public int getDefaultCaptionColor(String captionSlot) {
        int[] colorValues = getCaptionColors(captionSlot);
        return colorValues[0];
    }

    public int[] getCaptionColors(String captionSlot) {
        String colorKey;
        // The background only decides the key when the page has a book or a current book exists;
        // otherwise white is used. Because hasPatternBackground needs the page's own book, a page
        // without one builds its key from the solid colour.
        if ((book == null ? PhotoBookManager.getInstance().getCurrentBook() : getBook()) != null) {
            if (hasPatternBackground()) {
                colorKey = getPatternName();
            } else {
                colorKey = DisplayUtils.hexStringForColor(getSolidColor());
            }
        } else {
            colorKey = DisplayUtils.hexStringForColor(Color.WHITE);
        }

        int[] colorValues;
        if (hasPatternBackground()) {
            colorValues = DeveloperPreference.getPatternCatptionColors(colorKey);
        } else {
            colorValues = DeveloperPreference.getCatptionColors(colorKey);
        }
        // An unknown background key falls back to the default caption colour list.
        return colorValues == null ? DeveloperPreference.getDefaultCaptionColors() : colorValues;
    }

    public String getDefaultCaptionText(TextSlot slot) {
        // Social slots such as likes, comments, location and date have no placeholder text.
        if (slot != null && slot.socialKind != TextSlot.SocialKind.Normal) {
            return "";
        }
        if (slot != null) {
            // Slots whose title starts with "t0" get the main default text and other slots the
            // secondary text; a null slot gets the main text.
            if (slot.title.startsWith("t0")) {
                return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
            }
            return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
        }
        return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
    }

    public int getSolidColor() {
        // A pattern option, or none, counts as white.
        return (colorOption != null && (colorOption instanceof ColorBackgroundOption)) ? ((ColorBackgroundOption) colorOption).getColor() : Color.WHITE;
    }

    public MenuItem2 getColorOption() {
        return colorOption;
    }

    public boolean hasPatternBackground() {
        if (this.book == null) {
            return false;
        }

        // Solid-only pages never report a pattern, even when a pattern option is stored.
        if (!this.isSolidOnly()) {
            String patternName = this.getPatternName();
            return !TextUtils.isEmpty(patternName);
        }
        return false;
    }

    public boolean isPatternOpaque() {
        if (this.book == null) return false;
        String patternName = getPatternName();

        // The pattern is looked up even when the name is null; a pattern that is unknown or not
        // opaque gives false.
        PatternOption mi = DeveloperPreference.getPatternByName(patternName);
        if (mi != null && mi.isOpaque()) {
            return true;
        }
        return false;
    }

    public String getPatternName() {
        // The cast relies on every option of type PATTERN being a PatternOption.
        return (colorOption != null && colorOption.getType() == MenuItem2.BackgroundType.PATTERN) ? ((PatternOption) colorOption).getName() : null;
    }

    public String getPatternImagePath() {
        String imgPath = null;
        PatternOption pattern = this.getPatternItem();
        if (pattern != null) {
            // The image URL depends on whether the book is square.
            imgPath = pattern.getLargeUrl(isSquare);
        }

        return imgPath;
    }

    public PatternOption getPatternItem() {
        PatternOption item = null;
        String patternName = this.getPatternName();
        if (book != null && !TextUtils.isEmpty(patternName)) {
            item = DeveloperPreference.getPatternByName(this.getPatternName());
        }

        return item;
    }

    public boolean isLightBackground() {
        if (hasPatternBackground()) {
            // For patterns, opacity stands in for lightness: an opaque pattern counts as light and
            // any other pattern as dark.
            return isPatternOpaque();
        }
        int color = getSolidColor();
        return DisplayUtils.isLightColor(color);
    }

    public boolean hasTemplateAlternate() {
        return getTemplate() != null && getTemplate().getAlternate() != null;
    }

    public boolean hasPendingPhotoSync() {
        return false;
    }

    public WDCaption getDedicationCaption() {
        return null;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean isEdited) {
        edited = isEdited;
    }

    public String getDefaultPattern() {
        return null;
    }

    public boolean isSolidOnly() {
        return false;
    }

    public boolean isSplitPageLayout() {
        // The photo and a raster colour block share the page side by side instead of overlapping.
        return ((getTemplate() != null) && !getTemplate().isOverlap()
                && !getTemplate().hasFixedBgColor()
                && getTemplate().hasRasterSlot(getLayoutMode()));
    }

    /**
     * The rear cover shows the owner's profile only in a social book.
     */
    public boolean shouldShowProfile() {
        return book != null && book.isSocialBook();
    }

    /**
     * @return true if the page's template overlaps, has no fixed background color and has a raster slot
     * in the current layout mode.
     */
    public boolean isSingleSlotLayout() {
        return ((getTemplate() != null) && getTemplate().isOverlap()
                && !getTemplate().hasFixedBgColor()
                && getTemplate().hasRasterSlot(getLayoutMode()));
    }

    public MenuItem2 getNextMenuOption() {
        // Returns the first menu item that is not in the template's background blacklist, even
        // when the current option is allowed. With no blacklist, no current option, no menu items,
        // or every item blacklisted, the current option is returned.
        MenuItem2 current = getColorOption();
        LayoutTemplate t = getTemplate();
        if (t != null) {
            List<MenuItem2> blacklist = t.getBgColorBlacklist();
            MenuItem2[] items = DeveloperPreference.getMenuList(isSquare);
            if (blacklist != null && blacklist.size() > 0 && getColorOption() != null && items != null && items.length > 0) {
                for (MenuItem2 item : items) {
                    if (!blacklist.contains(item)) {
                        return item;
                    }
                }
                return current;
            }
        }
        return current;
    }

    public boolean isNeedsRecolor() {
        return needsRecolor;
    }

    public void setNeedsRecolor(boolean needsRecolor) {
        this.needsRecolor = needsRecolor;
    }

    // Captions

    /**
     * The template's caption slot of this social kind in the current mode, or null.
     */
    public TextSlot getSocialSlot(TextSlot.SocialKind kind) {
        LayoutTemplate tmplt = getTemplate();
        List<TextSlot> slots = tmplt == null ? null : tmplt.getCaptionSlots(layoutMode);
        if (slots != null) {
            for (TextSlot slot : slots) {
                if (slot.socialKind == kind) {
                    return slot;
                }
            }
        }
        return null;
    }

    public WDCaption findCaptionByType(TextSlot.SocialKind type) {
        // Only the caption slot tied to the template's first photo slot is considered; the caption
        // of this page in that slot is returned, or null.
        List<PhotoSlot> phSlots = this.getTemplate().getPhotoSlots(this.getLayoutMode());
        if (phSlots == null || phSlots.isEmpty()) {
            return null;
        }

        TextSlot textSlot = this.getTemplate().findCaptionSlot(this.getLayoutMode(), phSlots.get(0).title, type);
        if (textSlot != null) {
            ArrayList<WDCaption> pageCaptions = this.captions;
            if (pageCaptions != null && pageCaptions.size() > 0) {
                for (WDCaption caption : pageCaptions) {
                    if (caption != null && !TextUtils.isEmpty(caption.getSlot()) &&
                            (caption.getSlot().equals(textSlot.title))) {
                        return caption;
                    }
                }
            }
        }
        return null;
    }

    public boolean hasSocialTemplate() {
        return (this.getTemplate() != null) && this.getTemplate().isSocialBook();
    }

    public DedicationSlot getDedicationSlot() {
        if (backCoverConfig != null) {
            // Without a back cover config there is no dedication slot.
            return DedicationSlot.getDedicationSlot(backCoverConfig);
        }

        return null;
    }

    public AnchorElement getLogoSlot() {
        if (backCoverConfig != null) {
            // Without a back cover config the old fixed logo slot is used.
            return AnchorElement.getLogoSlot(backCoverConfig);
        }

        return AnchorElement.getOldLogoSlot();
    }

    public boolean isShowDedication() {
        return showDedication;
    }

    public void setShowDedication(boolean show) {
        // Persists the book straight away.
        showDedication = show;
        notifyBookChanged();
    }

    public void setDedicationCaption(WDCaption caption) {
        dedicationCaption = caption;
        notifyBookChanged();
    }

    public void setBackCoverConfig(BackCoverConfig config) {
        backCoverConfig = config;
    }

    /**
     * Compares the caption's slot name with the dedication slot title; false when either is
     * missing.
     */
    public boolean isDedicationCaption(WDCaption caption) {
        DedicationSlot slot = getDedicationSlot();
        if (caption == null || slot == null) return false;
        return TextUtils.equals(caption.getSlot(), slot.title);
    }

    /**
     * Picks a social template that fits the photo's shape, or null if the page is not eligible.
     * Landscape photos take the first template with orientation 2. Portrait photos scan templates
     * with orientation 0 and stop at one whose book type matches the page's parity (book type 2 on
     * even indexes, 1 on odd); without a match the last orientation-0 template wins. Square photos
     * follow the same rule with orientation 1.
     */
    public LayoutTemplate getSocialTemplateByPhoto(CartItem photo) {
        if (photo == null) {
            Logger.e(TAG, "getSocialTemplateByPhoto--->photo==null");
            return null;
        }

        if (!this.book.isSocialBook()) {
            Logger.e(TAG, "getSocialTemplateByPhoto--->not a Social book");
            return null;
        }

        if (this.isMultiSlot()) {
            Logger.e(TAG, "getSocialTemplateByPhoto--->not a single slot");
            return null;
        }

        if (!photo.getPhotoSource().isSocial()) {
            Logger.e(TAG, "getSocialTemplateByPhoto--->not a Social photo");
            return null;
        }

        // The square flag selects book type 1 or 0, and -1 is passed as the dimension version.
        int bookType = this.isSquare ? 1 : 0;
        int dimensionVersion = -1;
        ArrayList<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTemplatesInRange(bookType, dimensionVersion);
        if (templates != null && (templates.size() > 0)) {
            // When no template has the wanted orientation, the first template in the range is
            // used; a photo that is neither square nor longer on one side also keeps it.
            LayoutTemplate spreadTemplate = templates.get(0);
            int pageIndex = this.book.getPageIndex(this);
            if (!PageEditHelper.isSelectSuqareSize(new RectF(0.0f, 0.0f, photo.getImageWidth(), photo.getImageHeight()))) {
                if (photo.getImageWidth() > photo.getImageHeight()) {
                    for (LayoutTemplate temp : templates) {
                        if (temp.getOrientation() == 2) {
                            spreadTemplate = temp;
                            break;
                        }
                    }
                } else if (photo.getImageWidth() < photo.getImageHeight()) {
                    for (LayoutTemplate temp : templates) {
                        if (temp.getOrientation() == 0) {
                            spreadTemplate = temp;
                            // For example, a portrait photo on page index 4 with orientation-0
                            // templates of book types 1 then 2 keeps scanning past the first and
                            // stops at the second.
                            if (pageIndex % 2 == 0 && temp.getBookType() == 2 ||
                                    pageIndex % 2 == 1 && temp.getBookType() == 1) {
                                break;
                            }
                        }
                    }
                }
            } else {
                for (LayoutTemplate temp : templates) {
                    if (temp.getOrientation() == 1) {
                        spreadTemplate = temp;
                        if (pageIndex % 2 == 0 && temp.getBookType() == 2 ||
                                pageIndex % 2 == 1 && temp.getBookType() == 1) {
                            break;
                        }
                    }
                }
            }
            return spreadTemplate;
        }
        Logger.e(TAG, "getSocialTemplateByPhoto--->templates==null");
        return null;
    }

    public boolean isSquare() {
        return isSquare;
    }

    public LayoutTemplate getNormalTemplateByPhoto(CartItem photo) {
        if (photo == null) {
            Logger.e(TAG, "getNormalTemplateByPhoto--->photo==null");
            return null;
        }

        // The template depends only on whether the book is square; the photo is checked for null
        // only.
        if (this.isMultiSlot()) {
            Logger.e(TAG, "getNormalTemplateByPhoto--->not a single slot");
            return null;
        }

        LayoutTemplate spreadTemplate = LayoutTemplateManager.getInstance().getSpreadTemplate(this.isSquare);
        return spreadTemplate;
    }

    /**
     * Moves a single-slot page to the normal or social template that suits the photo, carries the
     * layout mode across, and restores cached captions for that photo. Returns false without
     * changing anything when no template is found.
     */
    public boolean switchTemplateByPhoto(CartItem photo, boolean bSave, LayoutMode oriMode) {
        if (photo == null) {
            Logger.e(TAG, "switchTemplateBetweenNormalAndSocial--->photo==null");
            return false;
        }

        LayoutTemplate originTemplate = getTemplate();

        LayoutTemplate scriptResult = null;
        // A page the book forces to normal, or a photo from a non-social source, always takes the
        // normal template.
        if (this.book.isForcedNormal(this, photo) || !photo.getPhotoSource().isSocial()) {
            scriptResult = getNormalTemplateByPhoto(photo);
        } else {
            scriptResult = getSocialTemplateByPhoto(photo);
        }
        if (scriptResult == null) {
            Logger.e(TAG, "switchTemplateBetweenNormalAndSocial--->template==null");
            return false;
        }

        // When the switch crosses between social and normal, each cache is cleared unless it
        // already holds captions for this photo, so captions cached for other photos are dropped.
        if (((originTemplate.isSocialBook() && !scriptResult.isSocialBook()) ||
                (!originTemplate.isSocialBook() && scriptResult.isSocialBook()))) {
            if (!this.socialCaptionCache.containsKey(photo.getItemId())) {
                this.socialCaptionCache.clear();
            }
            if (!this.normalCaptionCache.containsKey(photo.getItemId())) {
                this.normalCaptionCache.clear();
            }
        }

        replaceTemplate(scriptResult);

        LayoutMode layoutMode = oriMode;
        // Leaving a social template drops the caption axis: ModeDefaultCP becomes ModeDefault and
        // ModeEnlargeCP becomes ModeEnlarge.
        if (originTemplate.isSocialBook() && !scriptResult.isSocialBook()) {
            if (oriMode == LayoutMode.ModeDefaultCP) {
                layoutMode = LayoutMode.ModeDefault;
            } else if (oriMode == LayoutMode.ModeEnlargeCP) {
                layoutMode = LayoutMode.ModeEnlarge;
            }
        }
        // Entering a social template moves to bleed while keeping the caption axis: ModeDefault
        // becomes ModeEnlarge and ModeDefaultCP becomes ModeEnlargeCP.
        if (!originTemplate.isSocialBook() && scriptResult.isSocialBook()) {
            if (oriMode == LayoutMode.ModeDefault) {
                layoutMode = LayoutMode.ModeEnlarge;
            } else if (oriMode == LayoutMode.ModeDefaultCP) {
                layoutMode = LayoutMode.ModeEnlargeCP;
            }
        }

        // Applied after replaceTemplate, so the new template's resolveMode has the final say.
        applyLayoutMode(layoutMode);
        getCaptionCacheByPhoto(photo);

        if (bSave) {
            this.getBook().saveToStorage();
        }

        return true;
    }

    /**
     * Rebuilds the captions from the item's social data. For each social kind (likes, comments,
     * location, date) linked to the photo's slot, one caption is added and filled. Each caption is
     * appended before its text is set, so a failing setStr still leaves an empty caption in the
     * slot.
     */
    public void initPhotoCaptions(WDPhoto phFromPage, CartItem who) {
        this.clearCaptions();
        LayoutTemplate spreadTemplate = this.getTemplate();

        TextSlot likeSlot = spreadTemplate.findCaptionSlot(this.getLayoutMode(),
                phFromPage.getSlot(), TextSlot.SocialKind.Like);
        if (likeSlot != null) {
            WDCaption caption = new WDCaption(this, likeSlot);
            try {
                caption.setSlot(likeSlot.title);
                this.appendCaption(caption);
                // A like count of zero or less gives empty text rather than a zero count.
                caption.setStr(who.likesCount > 0 ? caption.formatLikesText(who.likesCount) : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TextSlot commentsSlot = spreadTemplate.findCaptionSlot(this.getLayoutMode(),
                phFromPage.getSlot(), TextSlot.SocialKind.Comments);
        if (commentsSlot != null) {
            WDCaption caption = new WDCaption(this, commentsSlot);
            try {
                caption.setSlot(commentsSlot.title);
                this.appendCaption(caption);
                caption.setStr(who.comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TextSlot locationSlot = spreadTemplate.findCaptionSlot(this.getLayoutMode(),
                phFromPage.getSlot(), TextSlot.SocialKind.Location);
        if (locationSlot != null) {
            WDCaption caption = new WDCaption(this, locationSlot);
            try {
                caption.setSlot(locationSlot.title);
                this.appendCaption(caption);
                String str = who.location;
                // The location is trimmed; a null location is passed on as null.
                String location = str == null ? null : str.trim();
                caption.setStr(location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        TextSlot dateSlot = spreadTemplate.findCaptionSlot(this.getLayoutMode(),
                phFromPage.getSlot(), TextSlot.SocialKind.Date);
        if (dateSlot != null) {
            WDCaption caption = new WDCaption(this, dateSlot);
            try {
                caption.setSlot(dateSlot.title);
                this.appendCaption(caption);
                try {
                    // Dates are formatted in UTC with the device locale. A created time of 0 shows
                    // as "Jan 1, 1970" in English, or "1 Jan 1970" in the day-first markets.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                    // day-first format for these markets
                    if (AppStrings.isUK() || AppStrings.isIE()) {
                        sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    } else if (AppStrings.isFR() || (AppStrings.isBE() && AppStrings.isLaunguageFR())) {
                        sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    }
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String determineDateFormat = sdf.format(new Date(who.createdTime));
                    caption.setStr(determineDateFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the captions cached for this photo, or builds new ones from the photo's social
     * data, and saves the book. Non-social books return the current captions unchanged, and a null
     * photo or a multi-slot page returns null.
     */
    public ArrayList<WDCaption> getCaptionCacheByPhoto(CartItem who) {
        if (this.book != null && !this.book.isSocialBook()) {
            Logger.e(TAG, "getCaptionCacheByPhotoItem--->not a social book");
            return this.captions;
        }

        if (who == null) {
            Logger.e(TAG, "getCaptionCacheByPhotoItem--->photo==null");
            return null;
        }

        if (this.isMultiSlot()) {
            Logger.e(TAG, "getCaptionCacheByPhotoItem--->isMultiSlot");
            return null;
        }

        ArrayList<WDCaption> data = null;
        ArrayList<WDCaption> tempData = null;
        // Picks the cache by the same rule setCaptionCacheByPhoto uses to store, so the two rules
        // must stay identical.
        if (this.book.isForcedNormal(this, who) || !who.getPhotoSource().isSocial() ||
                !this.hasSocialTemplate()) {
            data = this.normalCaptionCache.get(who.getItemId());
        } else {
            data = this.socialCaptionCache.get(who.getItemId());
        }

        if (data != null) {
            if (this.captions != null) this.captions.clear();
            // The clone is shallow, so the page and the cache entry share the same caption objects
            // and editing one edits the other.
            tempData = (ArrayList<WDCaption>) data.clone();
            this.captions = tempData;

            for (WDCaption caption : this.captions) {
                if (caption.getPage() == null ||
                        (caption.getPage() != null && caption.getPage() != this)) {
                    caption.setPage(this);
                }
            }

            // A non-social template in a no-caption mode is moved to the mode that
            // convertNormalModeToSocialMode gives, so the restored captions have slots.
            if (!this.getTemplate().isSocialBook()) {
                if (this.getLayoutMode() == LayoutMode.ModeDefault
                        || this.getLayoutMode() == LayoutMode.ModeEnlarge) {
                    applyLayoutMode(LayoutTemplate.convertNormalModeToSocialMode(this.getLayoutMode()));
                }
            }
        } else {
            if (this.captions != null) this.captions.clear();
            List<WDPhoto> wdPhotos = getPhotos();
            List<CartItem> cartItems = getPhotoItems();
            LayoutTemplate spreadTemplate = getTemplate();
            // Without a cache entry, captions are only rebuilt when the item has social info and
            // the template is social. They come from the page's first photo and its item, not from
            // the item passed in.
            if (who.hasSocialInfo() && spreadTemplate.isSocialBook()) {
                WDPhoto phFromPage = wdPhotos.get(0);
                CartItem photoFromTheBook = cartItems.get(0);

                initPhotoCaptions(phFromPage, photoFromTheBook);
            }
        }

        notifyBookChanged();

        return this.captions;
    }

    public HashMap<String, ArrayList<WDCaption>> getSocialCaptionCache() {
        return socialCaptionCache;
    }

    public void setSocialCaptionCache(HashMap<String, ArrayList<WDCaption>> cache) {
        this.socialCaptionCache = cache;
    }

    public HashMap<String, ArrayList<WDCaption>> getNormalCaptionCache() {
        return this.normalCaptionCache;
    }

    public void setNormalCaptionCache(HashMap<String, ArrayList<WDCaption>> cache) {
        this.normalCaptionCache = cache;
    }

    /**
     * Stores a shallow copy of the current caption list under the photo's item id, in the social
     * or normal cache by the same rule getCaptionCacheByPhoto reads with. It does nothing for
     * non-social books, a null photo, or multi-slot pages.
     */
    public void setCaptionCacheByPhoto(CartItem who) {
        if (this.book != null && !this.book.isSocialBook()) {
            Logger.e(TAG, "setCaptionCacheByPhotoItem--->not a social book");
            return;
        }

        if (who == null) {
            Logger.e(TAG, "setCaptionCacheByPhotoItem--->photo==null");
            return;
        }

        if (this.isMultiSlot()) {
            Logger.e(TAG, "setCaptionCacheByPhotoItem--->isMultiSlot");
            return;
        }

        ArrayList<WDCaption> copy = (ArrayList<WDCaption>) this.captions.clone();
        if (this.book.isForcedNormal(this, who) || !who.getPhotoSource().isSocial() ||
                !this.hasSocialTemplate()) {
            this.normalCaptionCache.put(who.getItemId(), copy);
        } else {
            this.socialCaptionCache.put(who.getItemId(), copy);
        }
    }

    // Face detection

    public void initEditInfoForced(String slotName, WDPhoto photo,
                                   PhotoEditHelperBase.ImageSource bitmap,
                                   boolean bForceDo) {
        // Passes bAdjustRasterSlot true, so any existing crop is thrown away and rebuilt with face
        // and raster handling.
        initEditInfo(slotName, photo, bitmap, false, true);
    }

    public void initEditInfoDefault(String slotName, WDPhoto photo,
                                    PhotoEditHelperBase.ImageSource bitmap) {
        // Keeps a photo's crop when it is already not default; only default or missing crop data
        // is rebuilt.
        initEditInfo(slotName, photo, bitmap, false, false);
    }

    /**
     * Builds the same helper initEditInfo would and reports whether the photo's stored crop equals
     * the helper's snapshot. The slot is sized on a virtual page 400dp wide with height equal to
     * width times the page ratio; at density 2 and ratio 0.75 that is 800 by 600 px, so a slot 0.5
     * wide is 400 px. Invalid input gives false.
     */
    public boolean checkNeedFaceDetectAgain(String slotName, WDPhoto currentPhoto,
                                            PhotoEditHelperBase.ImageSource currentBitmap) {
        // The one-pass loop lets each check break out to the shared log line.
        do {
            if (TextUtils.isEmpty(slotName)) {
                break;
            }
            if (currentBitmap == null) {
                break;
            }
            if (currentPhoto == null) {
                break;
            }
            if (currentBitmap.getWidth() == 0
                    || currentBitmap.getHeight() == 0) {
                break;
            }

            boolean bRet = false;

            float pageScale = this.getPhotoScale();
            float pageWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
            float pageHeight = pageScale * pageWidth;
            PhotoSlot setSlot = getPhotoSlot(slotName);
            if (setSlot == null) {
                Logger.e(TAG, "checkNeedFaceDetectAgain: photoSlot == null");
                return false;
            }

            FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(setSlot.width * pageWidth),
                    DisplayUtils.mathRound2Int(setSlot.height * pageHeight));
            slotParams.leftMargin = DisplayUtils.mathRound2Int(setSlot.x * pageWidth);
            slotParams.topMargin = DisplayUtils.mathRound2Int(setSlot.y * pageHeight);

            PageEditHelper photoEditHelper = new PageEditHelper();
            photoEditHelper.setPage(this);
            photoEditHelper.setSourceSize(new SizeF(slotParams.width, slotParams.height));
            RectF faceRect = getFaceDetectRect(slotName, new SizeF(pageWidth, pageHeight), false);
            photoEditHelper.setCropRect(faceRect);
            photoEditHelper.setTargetSize(new SizeF(slotParams.width, slotParams.height));
            photoEditHelper.setImageSource(currentBitmap);
            photoEditHelper.setPhotoPath(currentPhoto.findSlot().getUri());
            photoEditHelper.setFrameSize(new SizeF(currentPhoto.findSlot().getImageWidth(), currentPhoto.findSlot().getImageHeight()));

            PhotoEditHelperBase.ImageMeta snapshotMeta = photoEditHelper.getSnapshotMeta();
            Logger.d("face_detect", "checkNeedFaceDetectAgain--->" + currentPhoto.getImageMeta() + ", ---- " + snapshotMeta);
            bRet = photoEditHelper.isSameMeta(currentPhoto.getImageMeta(), snapshotMeta);

            if (bRet == true) {
                return bRet;
            }

            Logger.d("face_detect", "checkNeedFaceDetectAgain--->bRet = " + bRet);
            return bRet;
        } while (false);

        Logger.e("face_detect", "checkNeedDoFaceDetect--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
        return false;
    }

    /**
     * Builds a fresh crop for a photo in a slot: the helper gets the slot's pixel size, the bleed
     * crop rect and the item's face, onReset computes the crop, and the result is stored on the
     * photo before faces are moved clear of raster areas. Empty slot names, null inputs and
     * zero-sized images stop early.
     */
    public void initEditInfo(String slotName, WDPhoto photo, PhotoEditHelperBase.ImageSource bitmap,
                             boolean bForceDo, boolean bAdjustRasterSlot) {
        do {
            if (TextUtils.isEmpty(slotName)) {
                break;
            }
            if (bitmap == null) {
                break;
            }
            if (photo == null) {
                break;
            }
            if (bitmap.getWidth() == 0
                    || bitmap.getHeight() == 0) {
                break;
            }

            // An existing crop that is not default, as judged with bForceDo, is kept unless raster
            // adjustment is asked for.
            if (!bAdjustRasterSlot && photo.getImageMeta() != null && !photo.getImageMeta().isDefault(bForceDo)) {
                Logger.e("face_detect", "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()");
                return;
            } else {
                photo.clearImageMeta();

                Logger.d(TAG, "initEditInfo--->Do face detection!");

                float pageScale = this.getPhotoScale();
                float pageWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
                float pageHeight = pageScale * pageWidth;

                PhotoSlot setSlot = getPhotoSlot(slotName);
                if (setSlot == null) {
                    Logger.e("face_detect", "initEditInfo--->Do face detection! photoSlot==null");
                    return;
                }

                // Slot rect in pixels of the 400dp virtual page; margins are the slot origin
                // scaled the same way.
                FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(setSlot.width * pageWidth),
                        DisplayUtils.mathRound2Int(setSlot.height * pageHeight));
                slotParams.leftMargin = DisplayUtils.mathRound2Int(setSlot.x * pageWidth);
                slotParams.topMargin = DisplayUtils.mathRound2Int(setSlot.y * pageHeight);

                PageEditHelper photoEditHelper = new PageEditHelper();
                photoEditHelper.setPage(this);
                photoEditHelper.setSourceSize(new SizeF(slotParams.width, slotParams.height));
                RectF faceRect = getFaceDetectRect(slotName, new SizeF(pageWidth, pageHeight), false);
                photoEditHelper.setCropRect(faceRect);
                photoEditHelper.setTargetSize(new SizeF(slotParams.width, slotParams.height));
                photoEditHelper.setImageSource(bitmap);
                photoEditHelper.setPhotoPath(photo.findSlot().getUri());
                photoEditHelper.setFrameSize(new SizeF(photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));

                CartItem item = photo.findSlot();
                // Without face data the helper keeps its own default placement.
                if (item != null && item.hasFace()) {
                    photoEditHelper.setFace(item.face);
                    photoEditHelper.setTouchPoint(new PointF((float) item.faceCenterX, (float) item.faceCenterY));
                } else {
                    Logger.e("face_detect", "initEditInfo--->no face data!");
                }

                validatePhotoFit(setSlot, photo, photoEditHelper);

                photoEditHelper.setFrameName(item.getItemId());

                validatePhotoFit(setSlot, photo, photoEditHelper);

                // Must run after every setter above, since it computes the crop from them.
                photoEditHelper.onReset();

                photo.setImageMeta(photoEditHelper.getRawMeta());
                photo.setEditController(photoEditHelper);

                // Needs the helper and the meta already stored on the photo, since the raster
                // check reads and may shift them.
                this.avoidRasterOverlap(photoEditHelper, photo);

                return;
            }

        } while (false);

        Logger.e("face_detect", "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
    }

    /**
     * Maps a raster area onto the photo shown in photoSlot and returns the part that covers the
     * visible image, as fractions of the fitted image size. Returns null when there is no slot or
     * the area misses the image.
     */
    public RectF findTextArea(int nGroundWidth, int nGroundHeight, RasterArea area,
                              PhotoSlot photoSlot) {
        // Works on a copy so clamping below does not change the template's area.
        RasterArea currentArea = DisplayUtils.copySerializable(area);

        float pageWidth = DimensionHelper.getInstance().getPrintPageWidth(this.getBook());
        float pageHeight = DimensionHelper.getInstance().getPrintPageHeight(this.getBook());

        float bleedHeight;
        float bleedLeft;
        float bleedWidth;
        float bleedTop;
        // Enlarge modes add the print bleed around the slot. The front cover uses the cover
        // bleeds; every other page type uses the rear bleeds.
        if (this.isEnlargeMode()) {
            PhotoBook pBook = this.getBook();
            DimensionHelper.DimensionModel model = null;
            if (pBook != null) {
                model = DimensionHelper.getInstance().findDimension(pBook.getDimensionVersion(), pBook.isSquare());
            }

            bleedLeft = (this.pageType == PageType.CoverFront) ? model.bleedCoverLeft : model.bleedRearLeft;
            float bleedRight = (this.pageType == PageType.CoverFront) ? model.bleedCoverRight : model.bleedRearRight;

            bleedTop = (this.pageType == PageType.CoverFront) ? model.bleedCoverTop : model.bleedRearTop;
            float bleedBottom = (this.pageType == PageType.CoverFront) ? model.bleedCoverBottom : model.bleedRearBottom;

            bleedHeight = bleedBottom + bleedTop;
            bleedWidth = bleedRight + bleedLeft;
        } else {
            bleedHeight = 0.f;
            bleedLeft = 0.f;
            bleedWidth = 0.f;
            bleedTop = 0.f;
        }

        if (photoSlot == null) {
            return null;
        }

        float slotRectWidth = pageWidth * photoSlot.width;
        float slotRectheight = pageHeight * photoSlot.height;

        // An area starting left of or above the slot is replaced on that axis by the slot's own
        // start and size, not trimmed.
        if (currentArea.x < photoSlot.x) {
            currentArea.x = photoSlot.x;
            currentArea.width = photoSlot.width;
        }
        if (currentArea.y < photoSlot.y) {
            currentArea.y = photoSlot.y;
            currentArea.height = photoSlot.height;
        }

        RectF textSlotRatio = new RectF();
        // Area position inside the slot as fractions. A slot at x 0.1 width 0.8 with an area at x
        // 0.3 width 0.4 gives left 0.25 and right 0.75.
        textSlotRatio.left = (currentArea.x - photoSlot.x) / photoSlot.width;
        textSlotRatio.top = (currentArea.y - photoSlot.y) / photoSlot.height;
        textSlotRatio.right = textSlotRatio.left + (currentArea.width / photoSlot.width);
        textSlotRatio.bottom = textSlotRatio.top + (currentArea.height / photoSlot.height);

        // Rotate the text area
        if (Float.compare(currentArea.rotation, 0.f) != 0) {
            Matrix rotateMatrix = new Matrix();
            // Rotates around the area's top-left corner and keeps the bounding box of the result.
            rotateMatrix.setRotate(currentArea.rotation, textSlotRatio.left, textSlotRatio.top);
            rotateMatrix.mapRect(textSlotRatio);
        }

        // keep only the middle half horizontally
        float slotRectCX = textSlotRatio.width();
        textSlotRatio.left += (slotRectCX / 4.f);
        textSlotRatio.right = textSlotRatio.left + (slotRectCX / 2.f);

        Logger.d("FindTextRect", "textSlotRatio:" + textSlotRatio.toString());

        RectF fontRect = new RectF();

        // Scales the fractions to print-size pixels of the slot.
        fontRect.left = textSlotRatio.left * slotRectWidth;
        fontRect.top = textSlotRatio.top * slotRectheight;
        fontRect.right = fontRect.left + textSlotRatio.width() * slotRectWidth;
        fontRect.bottom = fontRect.top + textSlotRatio.height() * slotRectheight;

        WDPhoto currentPhoto = findPhotoBySlot(photoSlot.title);
        // The fit flag comes from the photo's crop, or from the slot flag when the photo has no
        // crop.
        boolean bForceDo = false;
        if (currentPhoto != null && currentPhoto.getImageMeta() != null) {
            bForceDo = currentPhoto.getImageMeta().fitInit;
        } else {
            Logger.d(TAG, "findTextAreaOnPhoto--->currentPhoto==null || currentPhoto.getEditInfo()==null!");
            bForceDo = photoSlot.isFlagged();
        }

        CartItem ci = null;
        if (currentPhoto != null) {
            ci = currentPhoto.findSlot();
        }
        PhotoEditHelperBase.ScaleMode scaleOption = PageEditHelper.getProperScaleOption(this,
                slotRectWidth, slotRectheight,
                nGroundWidth, nGroundHeight,
                this.isEnlargeMode(),
                (this.pageType == PageType.CoverFront || this.pageType == PageType.CoverRear),
                false, bForceDo,
                (ci != null) ? ci.getUri() : null,
                new SizeF(ci != null ? ci.getImageWidth() : 0, ci != null ? ci.getImageHeight() : 0));

        // Fits the image into the slot plus bleed with the chosen scale mode and anchor.
        RectF contentRect = PageEditHelper.calcProperRect(new RectF(0, 0, slotRectWidth + bleedWidth, slotRectheight + bleedHeight),
                new RectF(0, 0, nGroundWidth, nGroundHeight),
                scaleOption, PageEditHelper.getAnchor(this, bForceDo));

        float cWidth, cHeight;
        // An image that starts at or before the slot edge is described by its overflow: a fitted
        // left of -20 with a left bleed of 5 becomes an offset of 25. An inset image's position is
        // negated instead.
        if (contentRect.left <= 0) {
            cWidth = contentRect.width();
            contentRect.left = Math.abs(contentRect.left - bleedLeft);
            contentRect.right = contentRect.left + slotRectWidth;
        } else {
            contentRect.left *= -1;
            cWidth = contentRect.width();
        }

        if (contentRect.top <= 0) {
            cHeight = contentRect.height();
            contentRect.top = Math.abs(contentRect.top - bleedTop);
            contentRect.bottom = contentRect.top + slotRectheight;
        } else {
            contentRect.top *= -1;
            cHeight = contentRect.height();
        }

        // The user's pan, stored as fractions of the fitted size, shifts the window further.
        if (currentPhoto != null && currentPhoto.getImageMeta() != null) {
            PhotoEditHelperBase.ImageMeta editInfo = currentPhoto.getImageMeta();

            float ratioWidth = editInfo.offsetX;
            float ratioHeight = editInfo.offsetY;

            ratioWidth = ratioWidth * cWidth;
            ratioHeight = ratioHeight * cHeight;

            contentRect.left = contentRect.left - ratioWidth;
            contentRect.top = contentRect.top - ratioHeight;
            contentRect.right = contentRect.left + slotRectWidth;
            contentRect.bottom = contentRect.top + slotRectheight;
        }

        RectF intersectRectTemp = new RectF();
        intersectRectTemp.left = contentRect.left + fontRect.left;
        intersectRectTemp.top = contentRect.top + fontRect.top;
        intersectRectTemp.right = intersectRectTemp.left + fontRect.width();
        intersectRectTemp.bottom = intersectRectTemp.top + fontRect.height();

        // Offsets below zero are clamped before the overlap tests.
        if (contentRect.left < 0) {
            contentRect.left = 0;
        }
        if (contentRect.top < 0) {
            contentRect.top = 0;
        }
        if ((intersectRectTemp.right <= contentRect.left)
                || (intersectRectTemp.bottom <= contentRect.top)) {
            return null;
        }

        if ((intersectRectTemp.left >= contentRect.right)
                || (intersectRectTemp.top >= contentRect.bottom)) {
            return null;
        }

        // RectF.intersect also shrinks contentRect to the overlap, which the division below relies
        // on.
        if (!contentRect.intersect(intersectRectTemp)) {
            return null;
        }

        RectF textRect = new RectF();
        // Divides by the fitted image size, so the result is in fractions of the image, not of the
        // slot.
        textRect.left = contentRect.left / cWidth;
        textRect.top = contentRect.top / cHeight;
        textRect.right = textRect.left + contentRect.width() / cWidth;
        textRect.bottom = textRect.top + contentRect.height() / cHeight;

        Logger.d("FindTextRect", "TextRect:" + textRect.toString());

        return textRect;
    }

    public void validatePhotoFit(PhotoSlot photoSlot, WDPhoto photo, PageEditHelper photoEditHelper) {
        if (photoSlot == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }

        if (photoEditHelper == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
        }
    }

    /**
     * Reruns the face-based crop for every photo that has a cart item. Photos whose crop is
     * default are marked as not edited first, and initEditInfo is called with bForceDo true and no
     * raster adjustment.
     */
    public void redoFaceDetectForPhotos() {
        ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>) getPhotos();
        for (WDPhoto p : photos) {
            p.setUseFaceInfo(true);
            PhotoEditHelperBase.ImageMeta editInfo = p.getImageMeta();
            if (editInfo != null && editInfo.isDefault(false)) {
                p.setImageEdited(false);
            }

            if (p.findSlot() != null) {
                this.initEditInfo(p.getSlot(), p,
                        new PhotoEditHelperBase.ImageSource(p.findSlot().getItemId(),
                                p.findSlot().getImageWidth(),
                                p.findSlot().getImageHeight()), true, false);
            }
        }
    }

    private float getPhotoScale() {
        // Page height per unit of width; the 400dp virtual page multiplies its width by this to
        // get its height.
        return DimensionHelper.getInstance().getPageRatio(this.getBook());
    }

    /**
     * Returns the bleed as insets in pageSize pixels: negative values push the crop past the page
     * edge, and outside enlarge modes all four are zero. A bleed of 3 on a print width of 200 with
     * an 800 px page gives a left of -12. With onlyAdjustBleed the left and right bleeds are
     * shifted by the spine offset.
     */
    public RectF getFaceDetectRect(String slotName, SizeF pageSize, boolean onlyAdjustBleed) {
        float left = 0.f;
        float top = 0.f;
        float right = 0.f;
        float bottom = 0.f;
        if (isEnlargeOrEnlargeCP()) {
            WDPage.PageType pageType = this.getPageType();
            DimensionHelper.DimensionModel model = null;
            PhotoBook pBook = this.getBook();
            if (pBook != null) {
                model = DimensionHelper.getInstance().findDimension(pBook.getDimensionVersion(), pBook.isSquare());
            }

            float bleedCoverLeft = (pageType == PageType.CoverFront) ? model.bleedCoverLeft : model.bleedRearLeft;
            float bleedCoverRight = (pageType == PageType.CoverFront) ? model.bleedCoverRight : model.bleedRearRight;

            float bleedCoverTop = (pageType == PageType.CoverFront) ? model.bleedCoverTop : model.bleedRearTop;
            float bleedCoverBottom = (pageType == PageType.CoverFront) ? model.bleedCoverBottom : model.bleedRearBottom;

            float deltaX = 0.f;
            if (onlyAdjustBleed) {
                if (this.isSquare) {
                    deltaX = (model.printPageWidth * PhotoBookArrangeAdapter.squareSpineLeftOffset) / PhotoBookArrangeAdapter.INNER_WIDTH_SPINE;
                } else {
                    deltaX = (model.printPageWidth * PhotoBookArrangeAdapter.spineLeftOffset) / PhotoBookArrangeAdapter.coverPageWidth;
                }
                bleedCoverLeft -= deltaX;
                bleedCoverRight += deltaX;
            }

            float bleedOddPageLeft = 0.f;
            float bleedOddPageRight = 0.f;
            float bleedOddPageTop = 0.f;
            float bleedOddPageBottom = 0.f;
            // Inner pages take their bleed from page parity, with even indexes using the "Odd"
            // fields. Covers read their own values instead, a few lines below.
            if (this.getBook().getPageIndex(this) % 2 == 0) {
                bleedOddPageLeft = model.bleedOddPageLeft;
                bleedOddPageRight = model.bleedOddPageRight;

                bleedOddPageTop = model.bleedOddPageTop;
                bleedOddPageBottom = model.bleedOddPageBottom;
            } else {
                bleedOddPageLeft = model.bleedEvenPageLeft;
                bleedOddPageRight = model.bleedEvenPageRight;

                bleedOddPageTop = model.bleedEvenPageTop;
                bleedOddPageBottom = model.bleedEvenPageBottom;
            }

            SizeF printPlusSize = new SizeF(model.printPageWidth, model.printPageHeight);
            // A model without print sizes falls back to DimensionHelper's print page size.
            if (model.printPageWidth == 0.f || model.printPageHeight == 0.f) {
                printPlusSize = new SizeF(DimensionHelper.getInstance().getPrintPageWidth(this.getBook()),
                        DimensionHelper.getInstance().getPrintPageHeight(this.getBook()));
            }

            boolean isCover = (pageType == PageType.CoverFront || pageType == PageType.CoverRear);
            bleedCoverTop = (!isCover) ? bleedOddPageTop : bleedCoverTop;
            bleedCoverBottom = (!isCover) ? bleedOddPageBottom : bleedCoverBottom;

            bleedCoverLeft = (!isCover) ? bleedOddPageLeft : bleedCoverLeft;
            bleedCoverRight = (!isCover) ? bleedOddPageRight : bleedCoverRight;

            // Converts print units to fractions of the print page, then to pageSize pixels, then
            // negates to get outward insets.
            bleedCoverRight /= printPlusSize.width;
            bleedCoverTop /= printPlusSize.height;
            bleedCoverBottom /= printPlusSize.height;

            bleedCoverLeft /= printPlusSize.width;
            bleedCoverRight *= pageSize.getWidth();
            bleedCoverTop *= pageSize.getHeight();
            bleedCoverBottom *= pageSize.getHeight();

            bleedCoverLeft *= pageSize.getWidth();
            bleedCoverLeft *= -1;
            bleedCoverRight *= -1;
            bleedCoverTop *= -1;
            bleedCoverBottom *= -1;

            if (isCover && onlyAdjustBleed) {
                deltaX /= printPlusSize.width;
                deltaX *= pageSize.getWidth();
                deltaX *= -1;
            } else {
                deltaX = 0.f;
            }

            // from book version 1.5 on, only edges the slot actually touches bleed
            PhotoSlot phSlot = getPhotoSlot(slotName);
            // From book version 1.5 on, an edge gets no bleed when the slot sits at least
            // exceedRatio away from that page edge. With exceedRatio 0.02, a slot at x 0.1 gets a
            // left inset of 0, while a slot at x 0 keeps its bleed.
            if (phSlot != null && (PageViewUtils.compareBookVersion(PhotoBookManager.getBookVersion(this), "1.5") >= 0)) {
                if (Math.abs(phSlot.x - 0.f) >= model.exceedRatio) {
                    bleedCoverLeft = (isCover && onlyAdjustBleed) ? (0.f - deltaX) : 0.f;
                }

                if (Math.abs(phSlot.y - 0.f) >= model.exceedRatio) {
                    bleedCoverTop = 0.f;
                }

                if (Math.abs(phSlot.x + phSlot.width - 1.f) >= model.exceedRatio) {
                    bleedCoverRight = (isCover && onlyAdjustBleed) ? (0.f + deltaX) : 0.f;
                }

                if (Math.abs(phSlot.y + phSlot.height - 1.f) >= model.exceedRatio) {
                    bleedCoverBottom = 0.f;
                }
            }

            left = bleedCoverLeft;
            right = bleedCoverRight;
            top = bleedCoverTop;
            bottom = bleedCoverBottom;
        }

        return new RectF(left, top, right, bottom);
    }

    public boolean isPendingRefresh() {
        return pendingRefresh;
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * Both normal modes go to enlarge and every other mode goes back to normal.
     */
    public void toggleEnlargeShrink() {
        LayoutMode layoutMode = getLayoutMode();
        if (layoutMode == LayoutMode.ModeDefault
                || layoutMode == LayoutMode.ModeDefaultCP) {
            switchBetweenEnlargeShrink(true);
        } else {
            switchBetweenEnlargeShrink(false);
        }
    }

    public boolean isMaskMode() {
        return getTemplate().isMask();
    }

    /**
     * Moves between normal and bleed on the same caption axis when the template offers the partner
     * mode, then reruns face cropping and saves the book. Mask templates are not switched.
     */
    public void switchBetweenEnlargeShrink(boolean isEnlarge) {
        if (isMaskMode()) {
            Logger.e(TAG, "switchBetweenEnlargeShrink: is mask mode, need not switch");
            return;
        }

        LayoutTemplate template = getTemplate();
        if (template == null) {
            Logger.e(TAG, "switchBetweenEnlargeShrink--->template==null!");
            return;
        }

        boolean canSwitch = false;
        List<LayoutMode> modes = template.getModes();
        for (LayoutMode mode : modes) {
            // For example, a page in ModeDefaultCP whose template lists ModeEnlargeCP can switch;
            // a template listing only ModeDefaultCP cannot.
            boolean isSameMode = (mode == LayoutMode.ModeDefault && this.getLayoutMode() == LayoutMode.ModeEnlarge)
                    || (mode == LayoutMode.ModeDefaultCP && this.getLayoutMode() == LayoutMode.ModeEnlargeCP);
            isSameMode |= (mode == LayoutMode.ModeEnlarge && this.getLayoutMode() == LayoutMode.ModeDefault)
                    || (mode == LayoutMode.ModeEnlargeCP && this.getLayoutMode() == LayoutMode.ModeDefaultCP);
            if (isSameMode) {
                canSwitch = true;
                break;
            }
        }

        if (!canSwitch) {
            Logger.e(TAG, "switchBetweenEnlargeShrink--->cannot do this!");
            return;
        }

        if (isEnlarge) {
            if (getLayoutMode() == LayoutMode.ModeDefault
                    || getLayoutMode() == LayoutMode.ModeDefaultCP) {
                try {
                    WDCaption caption = findCaptionByType(TextSlot.SocialKind.Comments);
                    if (caption != null) {
                        caption.clearLinebreaks();
                        // A comments caption that was cut to fit the normal layout gets its full
                        // original text back when going to enlarge.
                        if (caption.isTextCutDefault()) {
                            caption.setTextCutDefault(false);
                            caption.setStr(caption.getOriginalStr());
                            notifyBookChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                enterEnlargeMode();
            } else {
                return;
            }
        } else {
            if (getLayoutMode() == LayoutMode.ModeEnlarge
                    || getLayoutMode() == LayoutMode.ModeEnlargeCP) {
                exitEnlargeMode();
            } else {
                return;
            }
        }

        redoFaceDetectForPhotos();

        notifyBookChanged();
    }

    /**
     * ModeDefault goes to ModeEnlarge; any other mode goes to ModeEnlargeCP.
     */
    public void enterEnlargeMode() {
        if (getLayoutMode() == LayoutMode.ModeDefault) {
            applyModeWithCaption(LayoutMode.ModeEnlarge);
        } else {
            applyModeWithCaption(LayoutMode.ModeEnlargeCP);
        }
    }

    /**
     * ModeEnlarge goes to ModeDefault; any other mode goes to ModeDefaultCP.
     */
    public void exitEnlargeMode() {
        if (getLayoutMode() == LayoutMode.ModeEnlarge) {
            applyModeWithCaption(LayoutMode.ModeDefault);
        } else {
            applyModeWithCaption(LayoutMode.ModeDefaultCP);
        }
    }

    private void applyModeWithCaption(LayoutMode targetMode) {
        setLayoutMode(targetMode);
        // Social comments captions lose their stored line breaks after a mode change, so they
        // reflow for the new size.
        if (this.getTemplate().isSocialBook()) {
            WDCaption caption = this.findCaptionByType(TextSlot.SocialKind.Comments);
            if (caption != null) {
                caption.clearLinebreaks();
            }
        }
    }

    // Face arrangement

    protected float getMoveStep(RectF rect) {
        // One fiftieth of the longer side: a 600 by 400 image moves in steps of 12.
        float xLen = rect.width();
        float yLen = rect.height();
        float step1 = xLen > yLen ? xLen : yLen;

        float moveStep = step1 / 50.0f;
        return moveStep;
    }

    /**
     * Pans each photo so its faces stop overlapping raster areas. A non-null aPhoto limits the
     * work to that photo. Photos without a face, a helper, or face rects in the map are skipped,
     * as are photos already in bounds and clear of rasters. The search tries square rings of
     * growing radius, and when no spot works the crop is reset.
     */
    public void moveFaceToAvoidRaster(WDPage page,
                                      HashMap<String, ArrayList<RectF>> map,
                                      ArrayList<RasterArea> areas, WDPhoto aPhoto) {
        ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>) page.getPhotos();
        if (aPhoto != null) {
            photos = new ArrayList<WDPhoto>();
            photos.add(aPhoto);
        }

        for (WDPhoto photo : photos) {
            if (photo.hasFace() == false) {
                continue;
            }

            PageEditHelper editHelper = photo.getEditController();
            if (editHelper == null) {
                Logger.d("Better sort", "moveFaceToAvoidOverlapWithRaster--->photoEditHelper == null! tid = " + page.getTemplate().getVersionedId());
                continue;
            }

            if (!map.containsKey(photo.getSlot())) {
                Logger.d("Better sort", "moveFaceToAvoidOverlapWithRaster--->no face in this photo! tid = " + page.getTemplate().getVersionedId());
                continue;
            }
            ArrayList<RectF> faceRects = map.get(photo.getSlot());

            RectF scaledImageRect = editHelper.getScaledImageRect();
            RectF targetRect = editHelper.getHighlightRect();
            // nothing to move when the image is in bounds and the faces are clear of the rasters
            if (faceRects.size() > 0 && !editHelper.isOutOfBounds(scaledImageRect)
                    && !editHelper.isOutsideTarget(targetRect)
                    && !rectsOverlap(page, faceRects, areas)) {
                continue;
            }

            float moveStep = getMoveStep(scaledImageRect);
            boolean isMoveSucceed = false;
            // walk rings of growing radius around the current position, side by side
            for (int r = 1; r <= 50 && !isMoveSucceed; ++r) {
                // Ring r starts at its bottom-left corner (-r*step, r*step), since y grows
                // downward.
                float distance = -1 * r * moveStep;
                PointF offsetPointL = new PointF(distance, -distance);
                CollisionSide colSide = CollisionSide.eCollisionSideLeft;
                for (int i = 0; i < CollisionSide.values().length && !isMoveSucceed; ++i) {
                    // Each side takes 2r points and the nudge after the loop turns the corner.
                    // With r 1 and step 12 the points are (-12,12), (-12,0), (-12,-12), (0,-12),
                    // (12,-12), (12,0), (12,12), (0,12).
                    for (int k = 0; k < 2 * r; ++k) {
                        if (k != 0) {
                            offsetPointL = nudgePoint(colSide, offsetPointL, moveStep);
                        }

                        RectF imgRect = new RectF(scaledImageRect.left,
                                scaledImageRect.top, scaledImageRect.right,
                                scaledImageRect.bottom);
                        imgRect.offset(offsetPointL.x, offsetPointL.y);
                        // The shifted image must still cover the slot and the face frame must stay
                        // inside its target.
                        if (editHelper.isOutOfBounds(imgRect)) {
                            continue;
                        }
                        RectF faceFrameRectL = new RectF(targetRect.left,
                                targetRect.top, targetRect.right,
                                targetRect.bottom);
                        faceFrameRectL.offset(offsetPointL.x, offsetPointL.y);
                        if (editHelper.isOutsideTarget(faceFrameRectL)) {
                            continue;
                        }

                        ArrayList<RectF> imageRectForFace = new ArrayList<RectF>();
                        for (RectF rectF : faceRects) {
                            RectF faceRectL = new RectF(rectF.left,
                                    rectF.top, rectF.right, rectF.bottom);
                            faceRectL.offset(offsetPointL.x, offsetPointL.y);
                            imageRectForFace.add(faceRectL);
                        }
                        if (!rectsOverlap(page, imageRectForFace, areas)) {
                            // The first clear spot wins: the crop is shifted and the map gets the
                            // moved face rects, so later checks see the new positions.
                            editHelper.translateMeta(offsetPointL.x, offsetPointL.y);
                            photo.setImageMeta(editHelper.getRawMeta());

                            map.remove(photo.getSlot());
                            map.put(photo.getSlot(), imageRectForFace);
                            isMoveSucceed = true;
                            break;
                        }
                    }
                    offsetPointL = nudgePoint(colSide, offsetPointL, moveStep);
                    if (i < CollisionSide.values().length - 1) {
                        colSide = colSide.nextSide();
                    }
                }
            }

            if (!isMoveSucceed) {
                // A photo the user has not edited gets its frame name back before the reset.
                if (!photo.isImageEdited()) {
                    editHelper.setFrameName(photo.getPhotoId());
                }
                editHelper.onReset();
                photo.setImageMeta(editHelper.getRawMeta());

                // After the reset the face rects are recomputed and moved into page coordinates;
                // the map keeps its old entry when none are found.
                editHelper.updateFaceRects(photo);
                ArrayList<RectF> newImageRectForFace = new ArrayList<RectF>();
                if (editHelper.getFaceRects() != null) {
                    for (RectF rectF1 : editHelper.getFaceRects()) {
                        RectF faceRect = getScaledRect(rectF1, this, photo.getSlot());
                        newImageRectForFace.add(faceRect);
                    }
                }
                if (newImageRectForFace.size() > 0) {
                    map.remove(photo.getSlot());
                    map.put(photo.getSlot(), newImageRectForFace);
                }
            }
        }
    }

    /**
     * Copies face data from the cart item to the photo, turns the helper's face rects into page
     * pixels by adding the slot origin, and pans the photo only when some face touches a raster
     * area of the current mode.
     */
    protected void avoidRasterOverlap(PageEditHelper editHelper, WDPhoto aPhoto) {
        ArrayList<RasterArea> rasterAreas = getTemplate().getRasterAreas(getLayoutMode());
        HashMap<String, ArrayList<RectF>> map = new HashMap<String, ArrayList<RectF>>();
        CartItem item = aPhoto.findSlot();
        if (item != null) {
            aPhoto.setFocusPoint(new PointF((float) item.faceCenterX, (float) item.faceCenterY));
            aPhoto.setFaces(item.faces);
            aPhoto.setFace(item.face);
        }
        editHelper.updateFaceRects(aPhoto);

        ArrayList<RectF> rectFs = (ArrayList<RectF>) editHelper.getFaceRects();
        if (rectFs == null) {
            Logger.e("Better sort", "initEditInfo_checkRasterOverlapped--->faceRects==null");
            return;
        }

        ArrayList<RectF> faceRect = new ArrayList<RectF>();
        for (RectF rect : rectFs) {
            RectF faceRectL = getScaledRect(rect, this, aPhoto.getSlot());
            faceRect.add(faceRectL);
        }
        if (faceRect.size() > 0) {
            map.put(aPhoto.getSlot(), faceRect);
        }

        if (overlapsAnyRaster(this, map, rasterAreas)) {
            moveFaceToAvoidRaster(this, map, rasterAreas, aPhoto);
        }
    }

    /**
     * Builds a helper like initEditInfo does but seeds it with the photo's existing crop before
     * onReset, then attaches it to the photo. Returns null when the slot or the cart item is
     * missing.
     */
    public PageEditHelper initEditHelperForFaceRects(WDPage page, WDPhoto photo) {
        float photoScale = this.getPhotoScale();
        float pageWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
        float pageHeight = photoScale * pageWidth;
        PhotoSlot slot = page.getPhotoSlot(photo.getSlot());
        if (slot == null) {
            Logger.e("Better sort", "initPhotoEditHelperForCalcFaceRects--->photoSlot==null");
            return null;
        }

        FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(DisplayUtils.mathRound2Int(slot.width * pageWidth),
                DisplayUtils.mathRound2Int(slot.height * pageHeight));
        slotParams.leftMargin = DisplayUtils.mathRound2Int(slot.x * pageWidth);
        slotParams.topMargin = DisplayUtils.mathRound2Int(slot.y * pageHeight);

        if (photo.findSlot() == null) {
            return null;
        }

        PageEditHelper editHelper = new PageEditHelper();
        editHelper.setPage(page);
        editHelper.setSourceSize(new SizeF(slotParams.width, slotParams.height));
        editHelper.setCropRect(page.getFaceDetectRect(photo.getSlot(), new SizeF(pageWidth, pageHeight), false));
        editHelper.setTargetSize(new SizeF(slotParams.width, slotParams.height));
        editHelper.setImageSource(new PhotoEditHelperBase.ImageSource(photo.findSlot().getItemId(),
                photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));
        editHelper.setPhotoPath(photo.findSlot().getUri());
        editHelper.setFrameSize(new SizeF(photo.findSlot().getImageWidth(), photo.findSlot().getImageHeight()));
        editHelper.setMeta(photo.getImageMeta());
        editHelper.onReset();
        photo.setImageMeta(photo.getImageMeta());
        photo.setEditController(editHelper);
        return editHelper;
    }

    /**
     * Moves the point in place by one step along the side being walked: up on the left side, right
     * along the top, down on the right, left along the bottom. Values within 0.1 of zero snap to
     * 0.
     */
    protected PointF nudgePoint(CollisionSide side, PointF p, float step) {
        switch (side) {
            case eCollisionSideTop:
                p.x = p.x + step;
                break;
            case eCollisionSideRight:
                p.y += step;
                break;
            case eCollisionSideBottom:
                p.x = p.x - step;
                break;
            case eCollisionSideLeft:
                p.y = p.y - step;
                break;
            default:
                break;
        }

        if (Math.abs(p.x) < 0.1f) p.x = 0;
        if (Math.abs(p.y) < 0.1f) p.y = 0;
        return p;
    }

    public boolean overlapsAnyRaster(WDPage page,
                                     HashMap<String, ArrayList<RectF>> faceRects,
                                     ArrayList<RasterArea> rasterAreas) {
        // True as soon as any slot's face rects touch a raster area.
        for (Map.Entry<String, ArrayList<RectF>> entry : faceRects.entrySet()) {
            ArrayList<RectF> rectFs = entry.getValue();
            if (rectsOverlap(page, rectFs, rasterAreas)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raster areas are page fractions scaled to the 400dp virtual page, so face rects must be in
     * those same pixels. No raster areas means no overlap.
     */
    public boolean rectsOverlap(WDPage page, ArrayList<RectF> faceRects,
                                ArrayList<RasterArea> rasterAreas) {
        float photoScale = this.getPhotoScale();
        float pageWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
        float pageHeight = photoScale * pageWidth;
        if (rasterAreas == null || (rasterAreas.size() == 0)) {
            return false;
        }
        for (RasterArea area : rasterAreas) {
            RectF areaRect = new RectF(area.x * pageWidth,
                    area.y * pageHeight,
                    (area.x + area.width) * pageWidth,
                    (area.y + area.height) * pageHeight);
            for (RectF rect : faceRects) {
                // RectF.intersect changes its receiver, so a copy is tested to keep the caller's
                // rect intact.
                RectF faceRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
                if (faceRect.intersect(areaRect)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Translates, not scales: the rect is moved by the slot's origin on the 400dp page. The slot
     * must exist on this page.
     */
    public RectF getScaledRect(RectF rect, WDPage page, String slot) {
        PhotoSlot slotR = page.getPhotoSlot(slot);
        RectF smallRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        float photoScale = this.getPhotoScale();
        float pageWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
        float pageHeight = photoScale * pageWidth;
        smallRect.left += slotR.x * pageWidth;
        smallRect.top += slotR.y * pageHeight;
        smallRect.right += pageWidth * slotR.x;
        smallRect.bottom += pageHeight * slotR.y;
        return smallRect;
    }

    /**
     * Slot bounds in pixels of the same 400dp virtual page used for face rects.
     */
    public RectF getSlotRect(PhotoSlot slot) {
        RectF slotRect = new RectF();
        float photoScale = this.getPhotoScale();
        float pageWidth = DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400);
        float pageHeight = photoScale * pageWidth;
        slotRect.left = slot.x * pageWidth;
        slotRect.top = slot.y * pageHeight;
        slotRect.right = slotRect.left + pageWidth * slot.width;
        slotRect.bottom = slotRect.top + pageHeight * slot.height;
        return slotRect;
    }

    public void setFaceOverrideFlag(boolean val) {
        hasFaceOverride = val;
    }

    public boolean isHasFaceOverrideFlag() {
        return hasFaceOverride;
    }

    public boolean isPreferNoBorder() {
        return preferNoBorder;
    }

    public void setPreferNoBorder(boolean val) {
        this.preferNoBorder = val;
    }

    public boolean isCoverPhotoFlag() {
        return coverPhotoFlag;
    }

    // Edit

    public void setColorOption(MenuItem2 colorOption) {
        // Persists the book straight away, including when loadFromJson calls this.
        this.colorOption = colorOption;
        notifyBookChanged();
    }

    public String getCaptionColorAt(int index) {
        // Index into the captions in slot order; an index out of range gives black.
        List<WDCaption> ordered = this.sortCaptions();
        try {
            WDCaption caption = ordered.get(index);
            return caption.getColor();
        } catch (Exception e) {
            e.printStackTrace();
            return "#000000";
        }
    }

    public WDCaption.TextAlign getCaptionAlign(int index) {
        // An index out of range falls back to centred text.
        List<WDCaption> ordered = this.sortCaptions();
        try {
            WDCaption caption = ordered.get(index);
            return caption.getAlign();
        } catch (Exception e) {
            e.printStackTrace();
            return WDCaption.TextAlign.CERTER;
        }
    }

    public TextStyle getCaptionFont(int index) {
        // An index out of range falls back to the "Slabo" font.
        List<WDCaption> ordered = this.sortCaptions();
        try {
            WDCaption caption = ordered.get(index);
            return caption.getFont();
        } catch (Exception e) {
            e.printStackTrace();
            return FontManager.getInstance().findFont("Slabo");
        }
    }

    public WDCaption.TextSize getCaptionSize(int index) {
        // An index out of range falls back to the small size.
        List<WDCaption> ordered = this.sortCaptions();
        try {
            WDCaption caption = ordered.get(index);
            return caption.getSize();
        } catch (Exception e) {
            e.printStackTrace();
            return WDCaption.TextSize.SMALL;
        }
    }

    // Serializing

    public void notifyBookChanged() {
        // Saves the whole book on each call; a page without a book saves nothing.
        if (book != null) {
            book.saveToStorage();
        }
    }

    /**
     * Reads fields in a set order: the template and mode come before the candidate and raster
     * checks, photos come before the legacy "profile_id", and the mode decides where "layoutData"
     * entries go. Missing booleans read as false, overriding the true defaults of showLogo and
     * showProfile.
     */
    public void loadFromJson(JSONObject jsonObject) {
        template = jsonObject.optString("template", null);
        templateIdOnline = jsonObject.optString("template_id_from_online", null);
        lastTemplate = jsonObject.optString("last_template", null);
        // A missing "layout" reads as "normal_nocap"; an unknown value leaves the mode null.
        String mode = jsonObject.optString("layout", LayoutMode.ModeDefault.getRawName());
        this.layoutMode = LayoutMode.fromString(mode);
        String stringPageType = jsonObject.optString("page_type", null);
        this.pageType = WDPage.PageType.valueOf(stringPageType);

        // Candidate data is only read for a front cover whose template offers candidates.
        if (this.isCoverFront() && this.hasTemplateCandidate(template)) {
            candidateSelection = jsonObject.optString("candidate_selection", null);
            defaultSentiment = PageViewUtils.optBoolean(jsonObject, "is_default_sentiment", false);
            if (!defaultSentiment && !TextUtils.isEmpty(candidateSelection)) {
                String templateName = getTemplateName();
                boolean isSentimentMatch = LayoutTemplateManager.getInstance().isSentimentMatch(templateName, candidateSelection);
                defaultSentiment = isSentimentMatch;
            }
        }

        rasterColorNoCaption = jsonObject.optString("rasterColorForNoCaptionTemplate", null);

        // A per-slot colour object wins; otherwise the older single colour is copied to every
        // raster slot of the mode.
        JSONObject rasterColorObj = jsonObject.optJSONObject("overlappedRasterColors");
        if (rasterColorObj != null) {
            Iterator<?> keyIter = rasterColorObj.keys();
            while (keyIter.hasNext()) {
                String key = (String) keyIter.next();
                String value = rasterColorObj.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    overlappedRasterColors.put(key, value);
                }
            }
        } else if (!TextUtils.isEmpty(rasterColorNoCaption)) {
            LayoutTemplate tmplt = getTemplate();
            if (tmplt != null) {
                List<GraphicSlot> pngSlots = tmplt.getRasterSlots(layoutMode);
                if (pngSlots != null) {
                    for (GraphicSlot pngSlot : pngSlots) {
                        overlappedRasterColors.put(pngSlot.name, rasterColorNoCaption);
                    }
                }
            }
        }

        // A rear cover saved without a template gets the default page template.
        if (this.pageType == PageType.CoverRear) {
            try {
                if (TextUtils.isEmpty(template)) {
                    LayoutTemplate defaultLayout = LayoutTemplateManager.getInstance().getPageTemplate(this.isSquare);
                    if (defaultLayout != null) {
                        template = defaultLayout.getVersionedId();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONArray photosJson = jsonObject.optJSONArray("photos");
        if (photosJson != null) {
            this.photos.clear();
            for (int i = 0; i < photosJson.length(); i++) {
                JSONObject photoJson = photosJson.optJSONObject(i);
                if (photoJson != null) {
                    WDPhoto photo = new WDPhoto(photoJson, this.getPageType());
                    photo.setPage(this);

                    // On covers the flag ends with the value of the last photo read.
                    if (this.getPageType() == PageType.CoverFront || this.getPageType() == PageType.CoverRear) {
                        coverPhotoFlag = photo.isFitInit();
                    }
                    this.addPhotoIfNew(photo);
                }
            }
        }

        JSONArray captionsJson = jsonObject.optJSONArray("texts");
        if (captionsJson != null) {
            this.captions.clear();
            for (int i = 0; i < captionsJson.length(); i++) {
                JSONObject captionJson = captionsJson.optJSONObject(i);
                if (captionJson != null) {
                    WDCaption caption = new WDCaption(captionJson);
                    caption.setPage(this);
                    // On the rear cover the "dedication" text goes to the dedication field, not
                    // the caption list.
                    if (this.pageType == PageType.CoverRear && TextUtils.equals(caption.getSlot(), "dedication")) {
                        this.dedicationCaption = caption;
                    } else {
                        this.captions.add(caption);
                    }
                }
            }
        }

        JSONObject selectedCapColorsJson = jsonObject.optJSONObject("selected_caption_colors");
        if (selectedCaptionColors == null) selectedCaptionColors = new HashMap<>();
        selectedCaptionColors.clear();
        if (selectedCapColorsJson != null) {
            Iterator it = selectedCapColorsJson.keys();
            if (it != null) {
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = selectedCapColorsJson.optString(key);
                    selectedCaptionColors.put(key, value);
                }
            }
        }

        // In caption modes every caption slot gets a caption: missing ones are added empty.
        // Non-social pages also get the slot's alignment, the "Playfair" font and the first
        // offered colour.
        if (this.getLayoutMode() == LayoutMode.ModeDefaultCP || this.getLayoutMode() == LayoutMode.ModeEnlargeCP) {
            ArrayList<TextSlot> captionSlots = null;
            if (this.getTemplate() != null) {
                captionSlots = this.getTemplate().getCaptionSlots(this.getLayoutMode());
            }
            if (captionSlots != null && captionSlots.size() > 0) {
                for (TextSlot capSlot : captionSlots) {
                    // add an empty caption for every caption slot that has none yet
                    if (capSlot != null && this.findCaptionByName(capSlot.title) == null) {
                        try {
                            WDCaption caption = new WDCaption(this);
                            boolean isSocial = false;
                            if (this.getTemplate() != null && this.getTemplate().isSocialBook()) {
                                isSocial = true;
                            } else if (this.getPageType() == PageType.CoverFront || this.getPageType() == PageType.CoverRear) {
                                isSocial = this.book != null && this.book.isSocialBook();
                            }

                            try {
                                caption.setSlot(capSlot.title);
                                caption.setStr("");
                                if (!isSocial) {
                                    caption.setAlign(capSlot.align);
                                    caption.setFont(FontManager.getInstance().findFont("Playfair"));
                                    caption.setColor(DisplayUtils.hexStringForColor(this.getDefaultCaptionColor(capSlot.title)));
                                }
                            } catch (Exception e) {
                                PhotobookLogger.sendExceptionToGA(e);
                            }
                            this.captions.add(caption);
                            caption.setPage(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        try {
            // Each saved slot is stored for the mode just read, in normalSlots for no-caption
            // modes or bleedSlots for caption modes. Missing coordinates read as NaN through
            // optDouble.
            JSONObject slotsJson = jsonObject.optJSONObject("layoutData");
            if (slotsJson != null) {
                this.normalSlots.clear();
                this.bleedSlots.clear();
                Iterator<?> keyIter = slotsJson.keys();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    // The rear cover's logo entry is skipped; toJson writes it fresh from the logo
                    // slot.
                    if (this.isCoverRear() && TextUtils.equals("fp_photobook_logo", key)) {
                        continue;
                    }
                    JSONObject slotJson = slotsJson.optJSONObject(key);
                    if (slotJson != null) {
                        PhotoSlot slot = new PhotoSlot();
                        slot.title = key;
                        slot.x = (float) slotJson.optDouble("x");
                        slot.y = (float) slotJson.optDouble("y");
                        slot.width = (float) slotJson.optDouble("w");
                        slot.height = (float) slotJson.optDouble("h");
                        if (this.layoutMode == LayoutMode.ModeDefault || this.layoutMode == LayoutMode.ModeEnlarge) {
                            this.normalSlots.put(slotKey(key, this.layoutMode), slot);
                        } else {
                            this.bleedSlots.put(slotKey(key, this.layoutMode), slot);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Both caches are replaced entirely, with each cached caption pointed at this page.
            socialCaptionCache.clear();
            JSONObject socialJson = jsonObject.optJSONObject("cache_caption_social");
            if (socialJson != null) {
                Iterator<?> keyIter = socialJson.keys();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    JSONArray cacheJson = socialJson.optJSONArray(key);
                    if (cacheJson != null) {
                        ArrayList<WDCaption> captions = new ArrayList<WDCaption>();
                        for (int i = 0; i < cacheJson.length(); i++) {
                            JSONObject captionJson = cacheJson.optJSONObject(i);
                            if (captionJson != null) {
                                WDCaption caption = new WDCaption(captionJson);
                                caption.setPage(this);
                                captions.add(caption);
                            }
                        }
                        socialCaptionCache.put(key, captions);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            normalCaptionCache.clear();
            JSONObject normalJson = jsonObject.optJSONObject("cache_caption_normal");
            if (normalJson != null) {
                Iterator<?> keyIter = normalJson.keys();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    JSONArray cacheJson = normalJson.optJSONArray(key);
                    if (cacheJson != null) {
                        ArrayList<WDCaption> captions = new ArrayList<WDCaption>();
                        for (int i = 0; i < cacheJson.length(); i++) {
                            JSONObject captionJson = cacheJson.optJSONObject(i);
                            if (captionJson != null) {
                                WDCaption caption = new WDCaption(captionJson);
                                caption.setPage(this);
                                captions.add(caption);
                            }
                        }
                        normalCaptionCache.put(key, captions);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.showLogo = jsonObject.optBoolean("show_logo");
        this.showProfile = jsonObject.optBoolean("show_profile");
        this.showDedication = jsonObject.optBoolean("show_dedication");
        this.isSquare = jsonObject.optBoolean("is_square");
        this.bgManuallySet = jsonObject.optBoolean("bgManuallySet");

        this.textColorChanged = jsonObject.optBoolean("has_changed_text_color");

        // A legacy profile id becomes a photo in slot "profile_id"; it is dropped when that slot
        // already has a photo.
        String oldProfileId = jsonObject.optString("profile_id");
        if (!TextUtils.isEmpty(oldProfileId)) {
            WDPhoto photo = new WDPhoto();
            photo.slot = "profile_id";
            photo.photoId = oldProfileId;
            this.insertPhoto(photo);
        }

        // replace "99999" placeholder templates in non-social books
        if (this.book != null && !this.book.isSocialBook() && !TextUtils.isEmpty(template) && template.startsWith("99999")) {
            int bookType = this.isSquare ? 1 : 0;
            List<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getTemplatesOfType(bookType, 2, 1, LayoutMode.ModeDefault);
            LayoutTemplate replacement = null;
            if (templates != null && templates.size() > 0) {
                for (LayoutTemplate temp : templates) {
                    if ((temp.getVersionedId() != null) && !temp.getVersionedId().startsWith("99999")) {
                        replacement = temp;
                        break;
                    }
                }
            } else {
                replacement = LayoutTemplateManager.getInstance().getFallbackTemplate();
            }
            if (replacement != null) {
                layoutMode = LayoutMode.ModeDefault;
                this.template = replacement.getVersionedId();
                clearSlotLayouts();
            }
        }

        try {
            if (this.isCoverRear()) {
                JSONObject backcoverPrefs = jsonObject.optJSONObject("backcover_preference");
                if (backcoverPrefs != null) {
                    // Only the rear cover reads a saved back cover config; a failed parse keeps
                    // the config from construction.
                    backCoverConfig = GsonHelper.getGsonInstance().fromJson(backcoverPrefs.toString(), BackCoverConfig.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set last through setColorOption, so loading a page that has a book saves that book.
        final MenuItem2 color = MenuItem2.parseString(jsonObject.optString("png_color"));
        if (color != null) {
            setColorOption(color);
        }
    }

    public void clearSlotLayouts() {
        if (this.normalSlots != null && this.normalSlots.size() > 0) {
            this.normalSlots.clear();
        }
        if (this.bleedSlots != null && this.bleedSlots.size() > 0) {
            this.bleedSlots.clear();
        }
    }

    /**
     * Builds the JSON that loadFromJson reads back. With isCoverSaved, a single cover with a
     * pattern writes the option's default pattern instead of the current one. Writing also
     * refreshes defaultSentiment and coverPhotoFlag as side effects.
     */
    public JSONObject toJson(boolean isCoverSaved) {
        String emptyStr = "";
        JSONObject root = new JSONObject();
        try {
            root.put("page_type", this.pageType.name());
            root.put("template", this.template);
            root.put("template_id_from_online", this.templateIdOnline);
            root.put("last_template", this.lastTemplate);
            if (this.isCoverFront() && this.hasTemplateCandidate(this.template)) {
                root.put("candidate_selection", candidateSelection);
                if (!defaultSentiment && !TextUtils.isEmpty(candidateSelection)) {
                    String templateName = getTemplateName();
                    boolean isSentimentMatch = LayoutTemplateManager.getInstance().isSentimentMatch(templateName, candidateSelection);
                    defaultSentiment = isSentimentMatch;
                }
                root.put("is_default_sentiment", defaultSentiment);
            }
            root.put("layout", this.layoutMode.getRawName());
            root.put("rasterColorForNoCaptionTemplate", rasterColorNoCaption);
            if (overlappedRasterColors != null && !overlappedRasterColors.isEmpty()) {
                JSONObject rasterColorObj = new JSONObject(overlappedRasterColors);
                root.put("overlappedRasterColors", rasterColorObj);
            }

            JSONArray photosJson = new JSONArray();
            for (WDPhoto photo : this.photos) {
                photosJson.put(photo.toJson(getPageType()));
                if (this.getPageType() == PageType.CoverFront || this.getPageType() == PageType.CoverRear) {
                    coverPhotoFlag = photo.isFitInit();
                }
            }
            root.put("photos", photosJson);

            JSONArray captionsJson = new JSONArray();
            // Regular captions come first; the rear cover's dedication is appended after them.
            for (WDCaption caption : this.captions) {
                captionsJson.put(caption.getJsonWithLinebreaks());
            }
            if (this.isCoverRear()) {
                if (this.dedicationCaption != null) {
                    JSONObject json = dedicationCaption.getJsonWithLinebreaks();
                    DedicationSlot dedicationSlot = this.getDedicationSlot();
                    if (dedicationSlot != null) {
                        AnchorElement logoSlot = this.getLogoSlot();
                        // When the logo is hidden the dedication moves halfway toward it:
                        // dedication y 0.6 and logo y 0.8 give 0.7.
                        float slotY = dedicationSlot.y;
                        if (!showLogo && logoSlot != null) {
                            slotY = (slotY + logoSlot.y) / 2;
                        }
                        try {
                            json.put("slot", "dedication");
                            json.put("x", dedicationSlot.x);
                            json.put("y", slotY);
                            json.put("w", dedicationSlot.width);
                            json.put("h", dedicationSlot.height);
                            json.put("max_h", dedicationSlot.maxHeight);
                            // Dark text on a light background, light text otherwise.
                            json.put("color", isLightBackground() ? dedicationSlot.getDarkColor() : dedicationSlot.getLightColor());
                            captionsJson.put(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            root.put("texts", captionsJson);

            if (selectedCaptionColors != null) {
                JSONObject selectedCapColorsJson = new JSONObject();
                for (Map.Entry<String, String> entry : selectedCaptionColors.entrySet()) {
                    selectedCapColorsJson.put(entry.getKey(), entry.getValue());
                }
                root.put("selected_caption_colors", selectedCapColorsJson);
            }

            // Picks the override map for the current mode's caption axis; the key filter below
            // then keeps only entries for the exact current mode.
            HashMap<String, PhotoSlot> validSlotsMap = null;
            if (layoutMode == LayoutMode.ModeDefault || layoutMode == LayoutMode.ModeEnlarge) {
                if (normalSlots != null && normalSlots.size() > 0) {
                    validSlotsMap = normalSlots;
                }
            } else {
                if (bleedSlots != null && bleedSlots.size() > 0) {
                    validSlotsMap = bleedSlots;
                }
            }

            JSONObject slotsJson = new JSONObject();
            if (validSlotsMap != null) for (String key : validSlotsMap.keySet()) {
                if (layoutMode == LayoutMode.ModeDefault) {
                    if (!key.contains("normal_nocap")) {
                        continue;
                    }
                }

                if (layoutMode == LayoutMode.ModeDefaultCP) {
                    if (!key.contains("normal_cap")) {
                        continue;
                    }
                }

                if (layoutMode == LayoutMode.ModeEnlarge) {
                    if (!key.contains("bleed_nocap")) {
                        continue;
                    }
                }

                if (layoutMode == LayoutMode.ModeEnlargeCP) {
                    if (!key.contains("bleed_cap")) {
                        continue;
                    }
                }

                PhotoSlot slot = validSlotsMap.get(key);
                if (slot == null) {
                    continue;
                }
                JSONObject slotJson = new JSONObject();
                slotJson.put("x", slot.x);
                slotJson.put("y", slot.y);
                slotJson.put("w", slot.width);
                slotJson.put("h", slot.height);
                // The ordinal of SlotTypePhoto is written, so the order of SlotType constants is
                // part of the format.
                slotJson.put("slotType", SlotType.SlotTypePhoto.ordinal());

                // Strips the "-<raw name>" suffix so the key is the plain slot name that
                // loadFromJson expects; "p1-bleed_cap" becomes "p1".
                String tag = key;
                if (key.contains("normal_nocap")) {
                    tag = key.replace("-normal_nocap", "");
                } else if (key.contains("normal_cap")) {
                    tag = key.replace("-normal_cap", "");
                } else if (key.contains("bleed_nocap")) {
                    tag = key.replace("-bleed_nocap", "");
                } else if (key.contains("bleed_cap")) {
                    tag = key.replace("-bleed_cap", "");
                }

                slotsJson.put(tag, slotJson);
            }
            if (this.isCoverRear() && showLogo) {
                AnchorElement logoSlot = this.getLogoSlot();
                DedicationSlot dedicationSlot = this.getDedicationSlot();

                if (logoSlot != null) {
                    JSONObject slotJson = new JSONObject();
                    float slotY = logoSlot.y;
                    // A movable logo moves halfway toward the dedication slot when the dedication
                    // is hidden.
                    if (!logoSlot.isFixed) {
                        if (dedicationSlot != null && !this.isShowDedication()) {
                            slotY = (slotY + dedicationSlot.y) / 2;
                        }
                    }
                    slotJson.put("x", logoSlot.x);
                    slotJson.put("y", slotY);
                    slotJson.put("w", logoSlot.width);
                    slotJson.put("h", logoSlot.height);
                    slotsJson.put("fp_photobook_logo", slotJson);
                }
            }
            if (slotsJson.length() > 0) {
                root.put("layoutData", slotsJson);
            }

            // Caption caches are only written for social books.
            if (this.book != null && this.book.isSocialBook()) {
                try {
                    JSONObject socialJson = new JSONObject();
                    for (String key : this.socialCaptionCache.keySet()) {
                        ArrayList<WDCaption> captions = this.socialCaptionCache.get(key);
                        JSONArray cacheJson = new JSONArray();
                        for (WDCaption caption : captions) {
                            cacheJson.put(caption.getJsonWithLinebreaks());
                        }
                        socialJson.put(key, cacheJson);
                    }
                    root.put("cache_caption_social", socialJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject normalJson = new JSONObject();
                    for (String key : this.normalCaptionCache.keySet()) {
                        ArrayList<WDCaption> captions = this.normalCaptionCache.get(key);
                        JSONArray cacheJson = new JSONArray();
                        for (WDCaption caption : captions) {
                            cacheJson.put(caption.getJsonWithLinebreaks());
                        }
                        normalJson.put(key, cacheJson);
                    }
                    root.put("cache_caption_normal", normalJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (this.hasPatternBackground()) {
                if (isCoverSaved && this.isSingleCover()) {
                    String defaultPattern = colorOption.getDefaultPattern();
                    root.put("png_color", defaultPattern);
                } else {
                    root.put("png_color", this.getPatternName());
                }
            } else {
                root.put("png_color", DisplayUtils.hexStringForColor(getSolidColor()));
            }

            root.put("has_changed_text_color", textColorChanged);

            try {
                // Rear cover flags are written only for that page type; social books also save the
                // first photo's id as the profile.
                if (this.getPageType() == PageType.CoverRear) {
                    root.put("show_logo", this.showLogo);
                    root.put("show_dedication", this.showDedication);
                    root.put("show_profile", this.showProfile);
                    if (this.book != null && this.book.isSocialBook()) {
                        if (this.photos != null && this.photos.size() > 0) {
                            root.put("profile_id", this.photos.get(0).getPhotoId());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            root.put("is_square", this.isSquare);
            root.put("bgManuallySet", this.bgManuallySet);

            try {
                LayoutTemplate tmplt = getTemplate();
                if (tmplt != null && tmplt.hasRasterSlot(layoutMode)) {
                    JSONObject rastersJson = new JSONObject();
                    ArrayList<GraphicSlot> pngSlots = getTemplate().getRasterSlots(layoutMode);
                    if ((pngSlots != null) && (pngSlots.size() > 0)) {
                        for (GraphicSlot pngSlot : pngSlots) {
                            // On split layouts a non-fixed raster takes the caption colour; other
                            // rasters use getRasterColorForSlot, which writes nothing in the base
                            // class.
                            if (!tmplt.isOverlap() && !pngSlot.hasFixedColor()) {
                                if (!TextUtils.isEmpty(getCaptionColor(pngSlot.name))) {
                                    rastersJson.put(pngSlot.name, getCaptionColor(pngSlot.name));
                                }
                                continue;
                            }
                            final String rasterColor = getRasterColorForSlot(pngSlot.name);
                            if (!TextUtils.isEmpty(rasterColor)) {
                                rastersJson.put(pngSlot.name, rasterColor);
                            }
                        }
                    }
                    root.put("rasters", rastersJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.isCoverRear()) {
                if (backCoverConfig != null) {
                    JSONObject configJson = new JSONObject(GsonHelper.getGsonInstance().toJson(backCoverConfig));
                    root.put("backcover_preference", configJson);
                }
            }
        } catch (JSONException e) {
            // A JSON failure is logged and reported, and whatever was written before it is still
            // returned.
            e.printStackTrace();

            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Book Save Error",
                    "save - WDPage Export",
                    "book = " + (this.book != null ? this.book.getBookId() : emptyStr) + ", account = " + ServerConfig.getInstallID() + ", " + PageViewUtils.getExceptionLocationInfo(e), 1L);
        }

        return root;
    }

    /**
     * A stored override for the current mode wins; otherwise the template's slot with exactly this
     * title is used.
     */
    public PhotoSlot getPhotoSlot(String slotName) {
        PhotoSlot photoslot = getPhotoSlotForMode(slotName);
        if (photoslot == null) {
            ArrayList<PhotoSlot> photoSlots = getTemplate().getPhotoSlots(this.layoutMode);
            for (int i = 0; (photoSlots != null) && (i < photoSlots.size()); i++) {
                if (photoSlots.get(i).title.equals(slotName)) {
                    return photoSlots.get(i);
                }
            }
        }
        return photoslot;
    }

    /**
     * Looks through the caption slots of the current mode. On the rear cover "dedication" falls
     * back to the dedication slot, which is a TextSlot subtype.
     */
    public TextSlot getCaptionSlot(String slotName) {
        LayoutTemplate tmplt = getTemplate();
        if (tmplt == null) {
            return null;
        }

        TextSlot slot = null;
        ArrayList<TextSlot> captionSlots = tmplt.getCaptionSlots(this.layoutMode);
        for (int i = 0; (captionSlots != null) && (i < captionSlots.size()); i++) {
            if (captionSlots.get(i).title.equals(slotName)) {
                slot = captionSlots.get(i);
                break;
            }
        }

        if (slot == null) {
            if (isCoverRear() && TextUtils.equals(slotName, "dedication")) {
                slot = getDedicationSlot();
            }
        }
        return slot;
    }

    /**
     * Returns the override for the current mode. Failing that, it converts the override stored for
     * the opposite normal/bleed mode on the same caption axis and stores the result in place of
     * it.
     */
    protected PhotoSlot getPhotoSlotForMode(String slotName) {
        String key = slotKey(slotName, this.layoutMode);
        HashMap<String, PhotoSlot> map = null;
        if (layoutMode == LayoutMode.ModeDefault || layoutMode == LayoutMode.ModeEnlarge) {
            map = normalSlots;
        } else {
            map = bleedSlots;
        }
        PhotoSlot cachedSlot = map.get(key);
        if (cachedSlot != null) {
            return cachedSlot;
        }
        // fall back to the slot stored for the opposite enlarge/shrink mode and convert it
        LayoutMode counterpartMode = null;
        if (layoutMode == LayoutMode.ModeDefault) {
            counterpartMode = LayoutMode.ModeEnlarge;
        } else if (layoutMode == LayoutMode.ModeEnlarge) {
            counterpartMode = LayoutMode.ModeDefault;
        } else if (layoutMode == LayoutMode.ModeDefaultCP) {
            counterpartMode = LayoutMode.ModeEnlargeCP;
        } else {
            counterpartMode = LayoutMode.ModeDefaultCP;
        }
        PhotoSlot theSlot = map.get(slotKey(slotName, counterpartMode));
        if (theSlot != null) {
            LayoutTemplate tmplt = getTemplate();
            // Normal targets shrink the slot away from the text margins and enlarge targets grow
            // it to the page edge. When the template has no text bounds the conversion gives null,
            // which is stored and returned.
            if (layoutMode == LayoutMode.ModeDefault || layoutMode == LayoutMode.ModeDefaultCP) {
                theSlot = adjustSlotForNormal(theSlot, tmplt);
            } else {
                theSlot = adjustSlotForEnlarge(theSlot, tmplt);
            }
            putSlot(slotName, theSlot);
        }
        return theSlot;
    }

    /**
     * Stores an edited slot converted to the other normal/bleed mode on the same caption axis,
     * under that mode's key; the slot itself is not stored for the current mode. A null conversion
     * throws inside the try and nothing is stored.
     */
    public void storeSlot(PhotoSlot slot) {
        if (slot != null) {
            LayoutTemplate template = this.getTemplate();
            PhotoSlot fixedPhotoSlot = null;
            LayoutMode fromMode = null;
            if (this.layoutMode == LayoutMode.ModeDefault || this.layoutMode == LayoutMode.ModeDefaultCP) {
                // Set only around this call, so adjustSlotForEnlarge also trims the bottom band
                // for ModeDefaultCP.
                this.inCpSwap = true;
                fixedPhotoSlot = adjustSlotForEnlarge(slot, template);
                this.inCpSwap = false;
                if (this.layoutMode == LayoutMode.ModeDefault) {
                    fromMode = LayoutMode.ModeEnlarge;
                } else if (this.layoutMode == LayoutMode.ModeDefaultCP) {
                    fromMode = LayoutMode.ModeEnlargeCP;
                }
            } else {
                fixedPhotoSlot = adjustSlotForNormal(slot, template);
                if (this.layoutMode == LayoutMode.ModeEnlarge) {
                    fromMode = LayoutMode.ModeDefault;
                } else if (this.layoutMode == LayoutMode.ModeEnlargeCP) {
                    fromMode = LayoutMode.ModeDefaultCP;
                }
            }

            try {
                if (fromMode == LayoutMode.ModeDefault || fromMode == LayoutMode.ModeEnlarge) {
                    HashMap<String, PhotoSlot> map = this.normalSlots;
                    map.put(slotKey(fixedPhotoSlot.title, fromMode), fixedPhotoSlot);
                } else {
                    HashMap<String, PhotoSlot> bleedSlots = this.bleedSlots;
                    bleedSlots.put(slotKey(fixedPhotoSlot.title, fromMode), fixedPhotoSlot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pulls a slot in from page edges to the text-safe area. textBounds holds left, top, right and
     * bottom margins as fractions. With margins of 0.05 and a slot at x 0 width 1, the result is x
     * 0.05 width 0.9.
     */
    private PhotoSlot adjustSlotForNormal(PhotoSlot slot, LayoutTemplate template) {
        RectF textBounds = template.getTextBounds();

        if (textBounds == null) {
            return null;
        }

        PhotoSlot _slot = new PhotoSlot(slot);

        // right and bottom hold 1 minus the margins, so width() is 1 - left - right; 0.9 in the
        // example.
        RectF templateNoTextRect = new RectF(textBounds.left,
                textBounds.top, 1.f - textBounds.right, 1.f - textBounds.bottom);

        float dstPhotoX = slot.x;
        float dstPhotoY = slot.y;
        float dstPhotoW = slot.width;
        float dstPhotoH = slot.height;

        if (slot.x < templateNoTextRect.left) {
            dstPhotoX = templateNoTextRect.left;
            dstPhotoW = slot.width - textBounds.left;
        }

        if (slot.y < templateNoTextRect.top) {
            dstPhotoY = templateNoTextRect.top;
            dstPhotoH = slot.height - textBounds.top;
        }

        if ((slot.x + slot.width) > (templateNoTextRect.width() + textBounds.left)) {
            dstPhotoW = dstPhotoW - textBounds.right;
        }

        if ((slot.y + slot.height) > (templateNoTextRect.height() + textBounds.top)) {
            dstPhotoH = dstPhotoH - textBounds.bottom;
        }

        _slot.x = dstPhotoX;
        _slot.y = dstPhotoY;
        _slot.width = dstPhotoW;
        _slot.height = dstPhotoH;

        return _slot;
    }

    /**
     * Grows a slot that sits on the text-safe edge out to the page edge, within a 0.02 tolerance.
     * With margins of 0.05 and a slot at x 0.05 width 0.9, the result is x 0 width 1.
     */
    private PhotoSlot adjustSlotForEnlarge(PhotoSlot slot, LayoutTemplate template) {
        RectF textBounds = template.getTextBounds();

        if (textBounds == null) {
            return null;
        }

        PhotoSlot _slot = new PhotoSlot(slot);

        RectF templateNoBleedNoTextRect = new RectF(textBounds.left,
                textBounds.top, 1.f - textBounds.right, 1.f - textBounds.bottom);

        float dstPhotoX = slot.x;
        float dstPhotoY = slot.y;
        float dstPhotoW = slot.width;
        float dstPhotoH = slot.height;

        float exceedRatio = 0.02f;

        if (Math.abs(slot.x - templateNoBleedNoTextRect.left) < exceedRatio) {
            dstPhotoX = 0;
            dstPhotoW = slot.width + textBounds.left;
        }

        if (Math.abs(slot.y - templateNoBleedNoTextRect.top) < exceedRatio) {
            dstPhotoY = 0;
            dstPhotoH = slot.height + textBounds.top;
        }

        if (Math.abs(slot.x + slot.width - textBounds.left - templateNoBleedNoTextRect.width()) < exceedRatio) {
            dstPhotoW = 1.f - dstPhotoX;
        }

        if (Math.abs(slot.y + slot.height - textBounds.top - templateNoBleedNoTextRect.height()) < exceedRatio) {
            dstPhotoH = 1.f - dstPhotoY;
            // In caption modes the bottom margin is kept free for the caption, so the height stops
            // short of the page bottom.
            if (layoutMode == LayoutMode.ModeEnlargeCP
                    || (inCpSwap && layoutMode == LayoutMode.ModeDefaultCP)) {
                dstPhotoH = dstPhotoH - textBounds.bottom;
            }
        }

        _slot.x = dstPhotoX;
        _slot.y = dstPhotoY;
        _slot.width = dstPhotoW;
        _slot.height = dstPhotoH;

        return _slot;
    }

    /**
     * Removes both keys of the current caption axis before storing, so each slot keeps only one
     * override per axis.
     */
    public void putSlot(String slotName, PhotoSlot slot) {
        if (layoutMode == LayoutMode.ModeDefault || layoutMode == LayoutMode.ModeEnlarge) {
            normalSlots.remove(slotKey(slotName, LayoutMode.ModeDefault));
            normalSlots.remove(slotKey(slotName, LayoutMode.ModeEnlarge));
            normalSlots.put(slotKey(slotName, layoutMode), slot);
        } else {
            bleedSlots.remove(slotKey(slotName, LayoutMode.ModeDefaultCP));
            bleedSlots.remove(slotKey(slotName, LayoutMode.ModeEnlargeCP));
            bleedSlots.put(slotKey(slotName, layoutMode), slot);
        }
    }

    /**
     * Returns the slots for the current mode, using overrides in place of template slots. Covers
     * with at most one slot get the template's own list, and social templates ignore overrides.
     */
    public ArrayList<PhotoSlot> getPhotoSlotList() {
        ArrayList<PhotoSlot> photoSlotList = new ArrayList<>();
        LayoutTemplate template = getTemplate();
        if (template == null) {
            Logger.e(TAG, "getPhotoSlotList: template == null");
            return null;
        }

        ArrayList<PhotoSlot> pageSlots = template.getPhotoSlots(this.layoutMode);

        if (pageSlots == null) {
            Logger.e(TAG, "getPhotoSlotList--->photoSlots==null!");
            return null;
        }

        if ((this.getPageType() == PageType.CoverFront || this.getPageType() == PageType.CoverRear)
                && pageSlots.size() <= 1) {
            return pageSlots;
        }

        for (int i = 0; i < pageSlots.size(); i++) {
            PhotoSlot pageSlot = null;
            if (!template.isSocialBook()) {
                pageSlot = this.getPhotoSlotForMode(pageSlots.get(i).title);
            }
            if (pageSlot == null) {
                pageSlot = pageSlots.get(i);
            }
            photoSlotList.add(pageSlot);
        }

        return photoSlotList;
    }

    /**
     * A page counts as multi-slot only when the slot list holds more than one entry.
     */
    public boolean isMultiSlot() {
        ArrayList<PhotoSlot> slots = getPhotoSlotList();
        return slots != null && slots.size() > 1;
    }

    /**
     * For example, slot "p1" in ModeEnlargeCP gives "p1-bleed_cap".
     */
    private static String slotKey(String slotName, LayoutMode layoutMode) {
        return String.format("%s-%s", slotName, layoutMode.getRawName());
    }

    public boolean isEnlargeMode() {
        return layoutMode == LayoutMode.ModeEnlarge
                || layoutMode == LayoutMode.ModeEnlargeCP;
    }

    // Rendering

    public WDPageView createPageView(Context context, int widthPx, int heightPx,
                                     WDPageView.PageViewListener callbacks, WDPageView.ViewFlags settings) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.bindPage(this, widthPx, heightPx, callbacks, settings);
        this.pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    @Deprecated
    public WDPageView createPageViewLegacy(Context context, int widthPx, int heightPx,
                                           WDPageView.PageViewListener callbacks, boolean useAsVignette) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.bindPageLegacy(this, widthPx, heightPx, callbacks, useAsVignette, false);
        this.pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    @Deprecated
    public WDPageView createPageViewWithFlags(Context context, int widthPx, int heightPx,
                                              WDPageView.PageViewListener callbacks,
                                              boolean useAsVignette, boolean showBleed) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.bindPageLegacy(this, widthPx, heightPx, callbacks, useAsVignette, showBleed);
        this.pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    @Deprecated
    public WDPageView createPageViewWithOptions(Context context, int widthPx, int heightPx,
                                                WDPageView.PageViewListener callbacks,
                                                boolean useAsVignette, boolean showBleed,
                                                boolean rbgBackground, boolean showLogo) {
        WDPageView pageView = WDPageView.allocPageViewByPageType(context, getPageType());
        pageView.bindPageFullLegacy(this, widthPx, heightPx, callbacks, useAsVignette, showBleed,
                rbgBackground, showLogo);
        this.pageViewRef = new WeakReference<WDPageView>(pageView);
        return pageView;
    }

    @Deprecated
    public WDPageView createPageView(Context context, int widthPx, int heightPx, WDPageView.PageViewListener callbacks) {
        return createPageViewWithFlags(context, widthPx, heightPx, callbacks, false, false);
    }

    protected WDPageView getPageView() {
        return this.pageViewRef == null ? null : this.pageViewRef.get();
    }

    public WDPage getSourcePage() {
        return this.sourcePageRef == null ? null : this.sourcePageRef.get();
    }

    public void setSourcePage(WDPage pg) {
        sourcePageRef = new WeakReference<WDPage>(pg);
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The field initialisers have
     * already run, so the caption caches exist before entries are put. The book, background
     * option, back cover config and dedication fields are not in the parcel, so duplicatePage sets
     * the book and background again afterwards.
     */
    protected WDPage(Parcel in) {
        this.template = in.readString();
        this.templateIdOnline = in.readString();
        this.lastTemplate = in.readString();
        rasterColorNoCaption = in.readString();
        overlappedRasterColors = in.readHashMap(getClass().getClassLoader());
        int tmpLayoutMode = in.readInt();
        // -1 stands for a null mode or page type; otherwise the ordinal is mapped back to the
        // constant.
        this.layoutMode = tmpLayoutMode == -1 ? null : LayoutMode.values()[tmpLayoutMode];
        int tmpPageType = in.readInt();
        this.pageType = tmpPageType == -1 ? null : PageType.values()[tmpPageType];

        this.photos = new ArrayList<WDPhoto>();
        in.readTypedList(this.photos, WDPhoto.CREATOR);
        this.captions = new ArrayList<WDCaption>();
        in.readTypedList(this.captions, WDCaption.CREATOR);

        // Each cache is stored as a count followed by that many key and list pairs.
        int normalCaptionCacheCount = in.readInt();
        if (normalCaptionCacheCount > 0) {
            for (int i = 0; i < normalCaptionCacheCount; i++) {
                final String key = in.readString();
                ArrayList<WDCaption> value = new ArrayList<WDCaption>();
                in.readTypedList(value, WDCaption.CREATOR);
                normalCaptionCache.put(key, value);
            }
        }

        int socialCaptionCacheCount = in.readInt();
        if (socialCaptionCacheCount > 0) {
            for (int i = 0; i < socialCaptionCacheCount; i++) {
                final String key = in.readString();
                ArrayList<WDCaption> value = new ArrayList<WDCaption>();
                in.readTypedList(value, WDCaption.CREATOR);
                socialCaptionCache.put(key, value);
            }
        }

        this.normalSlots = (HashMap<String, PhotoSlot>) in.readSerializable();
        this.bleedSlots = (HashMap<String, PhotoSlot>) in.readSerializable();
        this.showLogo = in.readByte() != 0;
        this.showProfile = in.readByte() != 0;
        this.mainPhoto = in.readParcelable(WDPhoto.class.getClassLoader());
        this.textColorChanged = in.readByte() != 0;
        selectedCaptionColors = in.readHashMap(getClass().getClassLoader());
        candidateSelection = in.readString();
        defaultSentiment = in.readByte() != 0;
        this.isSquare = in.readByte() != 0;
        this.bgManuallySet = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.template);
        dest.writeString(this.templateIdOnline);
        dest.writeString(this.lastTemplate);
        dest.writeString(this.rasterColorNoCaption);
        dest.writeMap(overlappedRasterColors);
        dest.writeInt(this.layoutMode == null ? -1 : this.layoutMode.ordinal());
        dest.writeInt(this.pageType == null ? -1 : this.pageType.ordinal());

        dest.writeTypedList(this.photos);
        dest.writeTypedList(this.captions);
        dest.writeInt(normalCaptionCache.size());
        if (normalCaptionCache.size() > 0) {
            for (HashMap.Entry<String, ArrayList<WDCaption>> entry : normalCaptionCache.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeTypedList(entry.getValue());
            }
        }
        dest.writeInt(socialCaptionCache.size());
        if (socialCaptionCache.size() > 0) {
            for (HashMap.Entry<String, ArrayList<WDCaption>> entry : socialCaptionCache.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeTypedList(entry.getValue());
            }
        }

        dest.writeSerializable(this.normalSlots);
        dest.writeSerializable(this.bleedSlots);
        dest.writeByte(this.showLogo ? (byte) 1 : 0);
        dest.writeByte(this.showProfile ? (byte) 1 : 0);
        dest.writeParcelable(this.mainPhoto, flags);
        dest.writeByte(this.textColorChanged ? (byte) 1 : 0);
        dest.writeMap(selectedCaptionColors);
        dest.writeString(candidateSelection);
        dest.writeByte(defaultSentiment ? (byte) 1 : 0);
        dest.writeByte(this.isSquare ? (byte) 1 : 0);
        dest.writeByte(this.bgManuallySet ? (byte) 1 : 0);
    }

    /**
     * Builds a plain WDPage; copyPage uses each subclass's own CREATOR instead.
     */
    public static final Creator<WDPage> CREATOR = new Creator<WDPage>() {
        @Override
        public WDPage createFromParcel(Parcel source) {
            return new WDPage(source);
        }

        @Override
        public WDPage[] newArray(int size) {
            return new WDPage[size];
        }
    };

    /**
     * Copies the page through a Parcel, then restores what the parcel leaves out and points
     * photos, the main photo and captions at the copy. sortCaptions also reorders the copy's
     * captions as a side effect.
     */
    public WDPage duplicatePage() {
        WDPage clonedPage = this.copyPage();
        clonedPage.setBook(this.book);
        clonedPage.setColorOption(this.colorOption);

        ArrayList<WDPhoto> photos = (ArrayList<WDPhoto>) clonedPage.getPhotos();
        if (photos != null) {
            for (int i = 0, len = photos.size(); i < len; i++) {
                photos.get(i).setPage(clonedPage);
            }
        }

        WDPhoto clonedMainPhoto = clonedPage.mainPhoto;
        if (clonedMainPhoto != null) {
            clonedMainPhoto.setPage(clonedPage);
        }

        ArrayList<WDCaption> captions = clonedPage.sortCaptions();
        if (captions != null) {
            for (int i = 0, len = captions.size(); i < len; i++) {
                captions.get(i).setPage(clonedPage);
            }
        }

        if (clonedPage.isCoverRear()) {
            WDCaption cap = clonedPage.getDedicationCaption();
            if (cap != null) {
                cap.setPage(clonedPage);
            }
        }
        return clonedPage;
    }

    /**
     * The order of the instanceof checks decides which CREATOR is used when a page matches more
     * than one class. The copy remembers this page as its source.
     */
    protected WDPage copyPage() {
        WDPage copiedPage = null;
        if (this instanceof WDPageCoverFront) {
            copiedPage = DisplayUtils.copy((WDPageCoverFront) this, WDPageCoverFront.CREATOR);
        } else if (this instanceof WDPageCoverFrontBack) {
            copiedPage = DisplayUtils.copy((WDPageCoverFrontBack) this, WDPageCoverFrontBack.CREATOR);
        } else if (this instanceof WDPageCoverRear) {
            copiedPage = DisplayUtils.copy((WDPageCoverRear) this, WDPageCoverRear.CREATOR);
        } else if (this instanceof WDPageCoverRearBack) {
            copiedPage = DisplayUtils.copy((WDPageCoverRearBack) this, WDPageCoverRearBack.CREATOR);
        } else if (this instanceof WDPageAddPage) {
            copiedPage = DisplayUtils.copy((WDPageAddPage) this, WDPageAddPage.CREATOR);
        } else if (this instanceof WDPageInnerTextOnly) {
            copiedPage = DisplayUtils.copy((WDPageInnerTextOnly) this, WDPageInnerTextOnly.CREATOR);
        } else if (this instanceof WDPageInner) {
            copiedPage = DisplayUtils.copy((WDPageInner) this, WDPageInner.CREATOR);
        }
        copiedPage.setSourcePage(this);
        return copiedPage;
    }
}
