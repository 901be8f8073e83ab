/*
 * Turns one template JSON object into a page layout. The constructor hands the object to
 * parseJson, which reads the template-wide attributes. For each layout mode present under
 * "layouts", parseJson then calls parseMode, which fills per-mode maps of photo, caption, graphic,
 * line, overlay, z-order and raster-area data, with each slot list sorted by name. Callers query
 * by mode, and the getters for these lists fall back to the enlarge/shrink counterpart when a mode
 * has no entry of its own. Other queries decode the integer codes set during parsing, and a few
 * ask LayoutTemplateManager for cache paths or for other templates by id.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.imageloader.core.ImageSource;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackgroundOption;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuItem2;
import com.zalrolix.wrendafr.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTemplate {

    private static final String TAG = "l";

    protected String modeName; // name of the mode parsed last
    /**
     * Starts false and is set true during parsing only when photo_count is exactly 1.
     */
    public boolean singlePhoto = false;
    /**
     * Boxed, so setEnabled(null) is possible; getEnabled then returns null and isDeleted treats it
     * as false through Boolean.TRUE.equals.
     */
    protected Boolean enabled = false;
    /**
     * Cache filled lazily by getPreviewPath; a mode is stored only once its PNG file exists on
     * disk, and parseJson empties it before parsing.
     */
    protected HashMap<WDPage.LayoutMode, String> previewPaths = new HashMap<>();
    /**
     * Each map below is keyed by layout mode. parseMode puts an entry only when that mode's JSON
     * has the matching section, so a missing key means the section was absent and the getters then
     * try the counterpart mode.
     */
    protected HashMap<WDPage.LayoutMode, ArrayList<PhotoSlot>> photoSlots = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<TextSlot>> captionSlots = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<GraphicSlot>> pngSlots = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<FrameSlot>> lineSlots = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<OverlaySlot>> rectSlots = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<String>> zOrders = new HashMap<>();
    protected HashMap<WDPage.LayoutMode, ArrayList<RasterArea>> rasterAreas = new HashMap<>();
    /**
     * parseMode writes an entry for every mode it parses, true only when noTextslotMerge is 1.
     */
    protected HashMap<WDPage.LayoutMode, Boolean> noTextslotMerge = new HashMap<>();
    /**
     * Modes in the order parseJson checks them (default, default CP, enlarge, enlarge CP), each
     * added just before its parseMode call.
     */
    protected ArrayList<WDPage.LayoutMode> modes = new ArrayList<>();
    /**
     * Kept as the raw string from ver; getVersion parses it and getVersionedId appends it after a
     * dot.
     */
    protected String version = "1";
    protected String templateId; // template id
    /**
     * Read from photo_count; zero or less makes hasNoPhotos true, which switches several methods
     * from photo slots to caption slots.
     */
    protected int photoCount;
    /**
     * Set from the type key before the layouts are parsed, because parseMode reads it to flag the
     * photo slots of cover layouts.
     */
    protected int layoutKind = 0;    // Layout kind: 0 = Inner, 1 = Cover, 2 = Rear cover, 1000 = other
    private boolean overlap = false;
    private boolean hidePhotoslotBorder = false;
    private boolean bgMenuDisabled = false;
    private int horizontalAlign = 0; // 0 = default, 1 = left, 2 = right
    private int bookType = 0; // 0 = normal, 1 = social book, 2 = foil, 3 = mask, 4 = premade book
    private int orientation = -1; // -1 = unknown, 0 = portrait, 1 = square, 2 = landscape
    /**
     * Defaults to 999 and is not read from the JSON here; only setPriority changes it.
     */
    private int priority = 999;
    private String lightThumbnailPath; // light thumbnail of the template
    private String darkThumbnailPath; // dark thumbnail of the template
    private String fixedBgColor = null;
    private MenuItem2 defaultBackground = null;
    private String rearCoverTemplateId = null; // the id of the template used for the rear cover
    private boolean hidden = false; // template is hidden

    /**
     * Not touched by parsing; only setModified changes it.
     */
    private boolean modified = false;

    private String replaceTemplateId; // id of the template that replaces this one
    private String parentId; // id of the template family

    /**
     * Internal storage path built from foilpng, or the empty string optString yields when the key
     * is missing.
     */
    private String foilPngPath;
    private boolean foilAlone = false;
    /**
     * Becomes true as soon as any png slot in any parsed mode carries a candidates key, and stays
     * true.
     */
    private boolean candidates = false;

    /**
     * Orders caption slots by plain String.compareTo of their titles, so the order is
     * lexicographic: t10 sorts before t2.
     */
    private static class CaptionSlotComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareSlots((TextSlot) o, (TextSlot) o1);
        }

        public int compareSlots(TextSlot slot1, TextSlot slot2) {
            return slot1.title.compareTo(slot2.title);
        }
    }

    /**
     * Orders graphic slots by name with String.compareTo, character by character and
     * case-sensitive, so uppercase letters sort before lowercase ones.
     */
    private static class PngSlotComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareSlots((GraphicSlot) o, (GraphicSlot) o1);
        }

        public int compareSlots(GraphicSlot slot1, GraphicSlot slot2) {
            return slot1.name.compareTo(slot2.name);
        }
    }

    /**
     * Sorts photo slots by title, the key they had under photoslots; for keys p1, p2 and p10 the
     * list order is p1, p10, p2.
     */
    private static class PhotoSlotComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareSlots((PhotoSlot) o, (PhotoSlot) o1);
        }

        public int compareSlots(PhotoSlot slot1, PhotoSlot slot2) {
            return slot1.title.compareTo(slot2.title);
        }
    }

    /**
     * Orders line slots by their key name, lexicographically.
     */
    private static class LineSlotComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareSlots((FrameSlot) o, (FrameSlot) o1);
        }

        public int compareSlots(FrameSlot slot1, FrameSlot slot2) {
            return slot1.name.compareTo(slot2.name);
        }
    }

    /**
     * Orders overlay slots by their key name, lexicographically.
     */
    private static class RectSlotComparator implements Comparator {
        @Override
        public int compare(Object o, Object o1) {
            return compareSlots((OverlaySlot) o, (OverlaySlot) o1);
        }

        public int compareSlots(OverlaySlot slot1, OverlaySlot slot2) {
            return slot1.name.compareTo(slot2.name);
        }
    }

    /**
     * Returns the photo slots stored for the mode or, when that mode has no entry, those of its
     * enlarge/shrink counterpart. A mode outside the four known ones maps to a null counterpart,
     * which has no entry, so the result is null. The list returned is the one held in the map, so
     * changing it changes the template.
     */
    public ArrayList<PhotoSlot> getPhotoSlots(WDPage.LayoutMode mode) {
        if (photoSlots != null) {
            if (photoSlots.get(mode) == null) {
                WDPage.LayoutMode optionalMode = findRelevantLayoutModeByEnlargeShrink(mode);
                return photoSlots.get(optionalMode);
            } else {
                return photoSlots.get(mode);
            }
        }
        // Reached only if the map field is null; the field is initialized at declaration and not
        // reassigned in this file.
        return null;
    }

    /**
     * Same fallback as getPhotoSlots. A mode missing in both places returns null; the new empty
     * list is only reached when the map itself is null.
     */
    public ArrayList<TextSlot> getCaptionSlots(WDPage.LayoutMode mode) {
        if (captionSlots != null) {
            if (captionSlots.get(mode) == null) {
                WDPage.LayoutMode optionalMode = findRelevantLayoutModeByEnlargeShrink(mode);
                return captionSlots.get(optionalMode);
            } else {
                return captionSlots.get(mode);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Line slots use the same counterpart fallback as getPhotoSlots; an empty list comes only from
     * a null map, while a mode absent in both places gives null.
     */
    public ArrayList<FrameSlot> getLineSlots(WDPage.LayoutMode mode) {
        if (lineSlots != null) {
            if (lineSlots.get(mode) == null) {
                WDPage.LayoutMode optionalMode = findRelevantLayoutModeByEnlargeShrink(mode);
                return lineSlots.get(optionalMode);
            } else {
                return lineSlots.get(mode);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Overlay rectangles, with the same fallback and the same null-versus-empty behaviour as
     * getLineSlots.
     */
    public ArrayList<OverlaySlot> getRectSlots(WDPage.LayoutMode mode) {
        if (rectSlots != null) {
            if (rectSlots.get(mode) == null) {
                WDPage.LayoutMode optionalMode = findRelevantLayoutModeByEnlargeShrink(mode);
                return rectSlots.get(optionalMode);
            } else {
                return rectSlots.get(mode);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Graphic slots with the counterpart fallback; null when neither the mode nor its counterpart
     * had a pngslots section.
     */
    public ArrayList<GraphicSlot> getPngSlots(WDPage.LayoutMode mode) {
        if (pngSlots != null) {
            if (pngSlots.get(mode) == null) {
                WDPage.LayoutMode optionalMode = findRelevantLayoutModeByEnlargeShrink(mode);
                return pngSlots.get(optionalMode);
            } else {
                return pngSlots.get(mode);
            }
        }
        return null;
    }

    // whether any png slot of the mode is a raster slot
    public boolean hasRasterSlot(WDPage.LayoutMode mode) {
        // Goes through getPngSlots, so the counterpart fallback applies here as well.
        ArrayList<GraphicSlot> slots = getPngSlots(mode);

        if (slots != null && slots.size() > 0) {
            for (GraphicSlot slot : slots) {
                if (slot.isRaster()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getShape(){
        return shape;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    /**
     * Declared after its accessors; field initializers run before the constructor body, so the
     * value parseJson sets from template_shape is kept.
     */
    private int shape = 0; // 1 = square, 0 = any other shape

    /**
     * Builds a new list of the png slots flagged by is_raster for the mode, fallback included; the
     * result is empty rather than null when there are none.
     */
    public ArrayList<GraphicSlot> getRasterSlots(WDPage.LayoutMode mode) {
        ArrayList<GraphicSlot> slots = new ArrayList<>();

        ArrayList<GraphicSlot> pngSlots = getPngSlots(mode);
        if (pngSlots != null && pngSlots.size() > 0) {
            for (GraphicSlot slot : pngSlots) {
                if (slot.isRaster()) {
                    slots.add(slot);
                }
            }
        }
        return slots;
    }

    /**
     * Returns the first raster slot whose name equals id exactly; slots with empty names are
     * skipped, and a null id or no match gives null.
     */
    public GraphicSlot findRasterSlot(WDPage.LayoutMode mode, String id) {
        ArrayList<GraphicSlot> rasterSlots = getRasterSlots(mode);

        if (rasterSlots != null && rasterSlots.size() > 0) {
            for (GraphicSlot slot : rasterSlots) {
                if (!TextUtils.isEmpty(slot.name) && slot.name.equals(id)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Slot names from z_order in their JSON array order, with the same counterpart fallback; null
     * when neither mode had a z_order array.
     */
    public ArrayList<String> getZOrderNames(WDPage.LayoutMode mode) {
        if (zOrders != null) {
            if (zOrders.get(mode) == null) {
                WDPage.LayoutMode optionalMode = findRelevantLayoutModeByEnlargeShrink(mode);
                return zOrders.get(optionalMode);
            } else {
                return zOrders.get(mode);
            }
        }
        return null;
    }

    /**
     * Raster areas parsed from raster_areas, with the counterpart fallback; null when neither mode
     * had that array.
     */
    public ArrayList<RasterArea> getRasterAreas(WDPage.LayoutMode mode) {
        if (rasterAreas != null) {
            if (rasterAreas.get(mode) == null) {
                WDPage.LayoutMode optionalMode = findRelevantLayoutModeByEnlargeShrink(mode);
                return rasterAreas.get(optionalMode);
            } else {
                return rasterAreas.get(mode);
            }
        }
        return null;
    }

    /**
     * Builds the cache file name from the versioned id and the mode's raw name: id abc at version
     * 3 gives the cache path plus "abc.3_", the raw name and ".png". The path is remembered only
     * once the file exists, so a missing file yields null and is checked again on the next call.
     */
    public String getPreviewPath(WDPage.LayoutMode mode) {
        if (!previewPaths.containsKey(mode)) {
            String filename = LayoutTemplateManager.getLayoutTemplateCachePath() + getVersionedId() + "_" + mode.getRawName() + ".png";
            if ((new File(filename)).exists()) {
                previewPaths.put(mode, filename);
            }
        }
        return previewPaths.get(mode);
    }

    public ArrayList<WDPage.LayoutMode> getModes() {
        // The list in parse order, not a copy, so callers that change it change the template's
        // modes.
        return modes;
    }

    public int getVersion() {
        // A null or empty version gives -1, and a non-numeric string makes Integer.valueOf throw
        // NumberFormatException to the caller; since version starts as "1", a template without ver
        // reports 1.
        if (version != null && !version.isEmpty()) {
            return Integer.valueOf(version);
        }
        return -1;
    }

    public boolean isOverlap() {
        return overlap;
    }

    /**
     * Whether the mode has a foil caption slot or a foil png slot
     */
    public boolean hasFoilSlot(WDPage.LayoutMode mode) {
        return hasFoilCaptionSlot(mode) || hasFoilPngSlot(mode);
    }

    /**
     * Whether the mode has a foil text slot
     */
    public boolean hasFoilCaptionSlot(WDPage.LayoutMode mode) {
        // Reads the caption map directly, without the counterpart fallback, so a mode with no
        // caption entry of its own reports no foil.
        List<TextSlot> slots = captionSlots.get(mode);
        if (slots != null && slots.size() > 0) {
            for (int i = 0; i < slots.size(); i++) {
                TextSlot slot = slots.get(i);
                if (slot.isFoil()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the mode has a foil png slot
     */
    public boolean hasFoilPngSlot(WDPage.LayoutMode mode) {
        // Also reads the map directly, so only the mode's own graphic slots are checked.
        List<GraphicSlot> pngSlots = this.pngSlots.get(mode);
        if (pngSlots != null && pngSlots.size() > 0) {
            for (int i = 0; i < pngSlots.size(); i++) {
                GraphicSlot pngSlot = pngSlots.get(i);
                if (pngSlot.isFoil()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasMatchingSlot(PhotoSlot imageSlot, WDPage.LayoutMode mode) {
        // True when any caption or graphic slot of the mode names this photo slot's title in its
        // overlap_slot_name. Both lists come straight from the maps, so there is no counterpart
        // fallback, and a null photo slot gives false.
        if (imageSlot != null) {
            List<TextSlot> slots = captionSlots.get(mode);
            if (slots != null && slots.size() > 0) {
                for (int i = 0; i < slots.size(); i++) {
                    TextSlot tempImageSlot = slots.get(i);
                    if (TextUtils.equals(imageSlot.title, tempImageSlot.overlapSlotName)) {
                        return true;
                    }
                }
            }

            List<GraphicSlot> pngSlots = this.pngSlots.get(mode);
            if (pngSlots != null && pngSlots.size() > 0) {
                for (int i = 0; i < pngSlots.size(); i++) {
                    GraphicSlot tempImageSlot = pngSlots.get(i);
                    if (TextUtils.equals(imageSlot.title, tempImageSlot.overlapSlotName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isHidePhotoslotBorder() {
        return hidePhotoslotBorder;
    }

    public boolean isNoTextslotMerge(WDPage.LayoutMode mode) {
        return noTextslotMerge != null && noTextslotMerge.get(mode);
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * The id of the template family this one belongs to, or null.
     */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * A cover layout (layout kind 1).
     */
    public boolean isCover() {
        return layoutKind == 1;
    }

    /**
     * An empty template places nothing: no photo, caption or graphic slot in any mode.
     */
    public boolean isEmpty() {
        return isEmptyMap(photoSlots) && isEmptyMap(captionSlots) && isEmptyMap(pngSlots);
    }

    /**
     * A map with no entries also counts as empty, so a template whose layouts had no photoslots,
     * textslots or pngslots sections at all is empty.
     */
    private static boolean isEmptyMap(HashMap<WDPage.LayoutMode, ? extends ArrayList<?>> slotsByMode) {
        for (ArrayList<?> slots : slotsByMode.values()) {
            if (slots != null && !slots.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public String getVersionedId() {
        // Joins id and version with a dot: id abc with ver 3 gives abc.3, the prefix
        // getPreviewPath uses for cached preview files.
        return templateId + "." + version;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * The enabled flag is set on templates the server reports deleted, which the filtered lists
     * leave out.
     */
    public boolean isDeleted() {
        return Boolean.TRUE.equals(enabled);
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String toJsonString() {
        // Serializes the object parseJson kept; null only if no object was stored.
        if (json == null) {
            return null;
        }
        return json.toString();
    }

    /**
     * A premade book's template (book type 4) is locked: its photos stay as the book came, so they
     * can be neither removed nor cropped.
     */
    public boolean isLocked() {
        return bookType == 4;
    }

    /**
     * Photos on this template are fitted by the app. A premade book's template (book type 4)
     * keeps the crops that came with the book.
     */
    public boolean isAutoFit() {
        return bookType != 4;
    }

    /**
     * The value of the field "photo_count"
     */
    public int getPhotoCount() {
        return photoCount;
    }

    public boolean hasCaptionSlots() {
        // Walks modes in parse order and returns true at the first mode whose caption list,
        // fallback included, is non-empty. It stops with false as soon as one mode's lookup yields
        // null, so later modes are then not checked.
        ArrayList<WDPage.LayoutMode> modes = getModes();
        if (modes == null) {
            return false;
        }
        for (WDPage.LayoutMode mode : modes) {
            ArrayList<TextSlot> slots = getCaptionSlots(mode);
            if (slots == null) {
                return false;
            }
            if (slots.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSlotsFor(WDPage.LayoutMode mode) {
        // A template with no photos is asked about caption entries, any other about photo entries;
        // containsKey sees only the mode's own entry, never the counterpart.
        if (hasNoPhotos()) {
            return captionSlots != null ? captionSlots.containsKey(mode) : false;
        }
        return photoSlots != null ? photoSlots.containsKey(mode) : false;
    }

    /**
     * Returns the preferred mode of this template, ModeDefault if none is found
     */
    public WDPage.LayoutMode getDefaultMode() {
        if (modes != null && modes.size() > 0) {
            if (modes.contains(WDPage.LayoutMode.ModeDefault)) {
                return WDPage.LayoutMode.ModeDefault;
            }
            if (modes.contains(WDPage.LayoutMode.ModeDefaultCP)) {
                return WDPage.LayoutMode.ModeDefaultCP;
            }
            if (modes.contains(WDPage.LayoutMode.ModeEnlarge)) {
                return WDPage.LayoutMode.ModeEnlarge;
            }
            if (modes.contains(WDPage.LayoutMode.ModeEnlargeCP)) {
                return WDPage.LayoutMode.ModeDefaultCP;
            }
        }

        // Also reached when modes is empty, that is when the JSON had no layouts object or none of
        // the four mode keys.
        return WDPage.LayoutMode.ModeDefault;
    }

    public String getDefaultCaptionText(String slotTitle, WDPage.LayoutMode mode) {
        String defaultCapitonText = null;
        // Only cover and rear-cover layouts (kinds 1 and 2) take the text from a caption slot; the
        // first slot whose title matches slotTitle ignoring case wins.
        if (layoutKind == 1 || layoutKind == 2) {
            ArrayList<TextSlot> textSlots = getCaptionSlots(mode);
            if (textSlots != null) {
                for (TextSlot textSlot : textSlots) {
                    if (textSlot.title.equalsIgnoreCase(slotTitle)) {
                        try {
                            defaultCapitonText = textSlot.text;
                        } catch (Exception e) {
                            PhotobookLogger.error("getDefaultCaptionText--->" + e.toString());
                        }
                        break;
                    }
                }
            }
        }

        // An inner or other layout, a missing slot, or an empty or missing str all end here.
        // Titles starting with t0 get TXT_DEFAULT_CAPTION and any other title gets
        // TXT_DEFAULT_CAPTION_OTHERS, so slotTitle must be non-null.
        if (TextUtils.isEmpty(defaultCapitonText)) {
            if (slotTitle.startsWith("t0")) {
                defaultCapitonText = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
            } else {
                defaultCapitonText = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
            }
        }
        return defaultCapitonText;
    }

    public String getPlaceholderText(String slotTitle, WDPage.LayoutMode mode) {
        // Returns the place_holder text, already date-formatted at parse time, of the first
        // caption slot whose title matches ignoring case; this applies to every layout kind. Gives
        // null when no slot matches or the slot had no place_holder.
        String defaultCapitonText = null;
        ArrayList<TextSlot> textSlots = getCaptionSlots(mode);
        if (textSlots != null) {
            for (TextSlot textSlot : textSlots) {
                if (textSlot.title.equalsIgnoreCase(slotTitle)) {
                    try {
                        defaultCapitonText = textSlot.subText;
                    } catch (Exception e) {
                        PhotobookLogger.error("getDefaultCaptionText--->" + e.toString());
                    }
                    break;
                }
            }
        }
        return defaultCapitonText;
    }

    public String getThumbnailPath(boolean isLight) {
        // Either path is null when the template JSON left that thumbnail key empty or missing.
        if (isLight) {
            return lightThumbnailPath;
        }

        return darkThumbnailPath;
    }

    public int getLayoutKind() {
        return layoutKind;
    }

    /**
     * JSON key names read by parseJson and parseMode. Template-level and slot-level keys share
     * this list, and KEY_TYPE and KEY_SLOT_TYPE both name "type": the first is read on the
     * template, the second on each caption slot.
     */
    public static String KEY_THUMBNAIL = "thumbnail";
    public static String KEY_PHOTOSLOTS = "photoslots";
    public static String KEY_TEXTSLOTS = "textslots";
    public static String KEY_PNGSLOTS = "pngslots";
    public static String KEY_LINESLOTS = "lineslots";
    public static String KEY_RECTSLOTS = "rectslots";
    public static String KEY_X = "x";
    public static String KEY_Y = "y";
    public static String KEY_W = "w";
    public static String KEY_H = "h";
    public static String KEY_S = "s";
    public static String KEY_STR = "str";
    public static String KEY_PLACE_HOLDER = "place_holder";
    public static String KEY_FACE = "face";
    public static String KEY_ALIGN = "align";
    public static String KEY_VERTICAL_ALIGNMENT = "verticalAlignment";
    public static String KEY_SIZE = "size";
    public static String KEY_MAX_H = "max_h";
    public static String KEY_COLOR = "color";
    public static String KEY_ID = "id";
    public static String KEY_PNG = "png";
    public static String KEY_POSITION_REF_SLOT = "position_ref_slot";
    public static String KEY_IS_FOIL = "is_foil";

    public static String KEY_VER = "ver";
    public static String KEY_PHOTO_COUNT = "photo_count";
    public static String KEY_LAYOUTS = "layouts";
    public static String KEY_P = "p";
    public static String KEY_T = "t";
    public static String KEY_R = "r";
    public static String KEY_Z_ORDER = "z_order";
    public static String KEY_RASTER_AREAS = "raster_areas";
    public static String KEY_TYPE = "type";
    /**
     * Values of the template type key, matched ignoring case: cover gives layout kind 1, rear and
     * coverrear give 2, and inner gives 0.
     */
    public static String TYPE_COVER = "cover";
    public static String TYPE_INNER = "inner";
    public static String TYPE_REAR = "rear";
    public static String TYPE_COVERREAR = "coverrear";
    public static String SUFFIX_RECTANGLE = "-rectangle";
    public static String SUFFIX_DEFAULT = "-default";

    public static String KEY_IS_OVERLAP = "is_overlap";

    // Slot attributes
    public static String KEY_SLOT_TYPE = "type";
    public static String KEY_REF = "ref";
    public static String KEY_PHOTO_SHARP = "photo_sharp";
    public static String KEY_LEADING = "leading";
    public static String KEY_TEXT_LEADING_AND = "text_leading_and";
    public static String KEY_THICKNESS = "thickness";
    public static String KEY_SORT_ORDER = "sort_order";
    public static String KEY_TEMPLATE_THUMBNAIL_LIGHT = "template_thumbnail_light";
    public static String KEY_TEMPLATE_THUMBNAIL_DARK = "template_thumbnail_dark";
    public static String KEY_FOILPNG = "foilpng";
    public static String KEY_FIXED_BG_COLOR = "fixed_bg_color";
    public static String KEY_SHOW_ORIGINAL = "show_original";
    public static String KEY_CANDIDATES = "candidates";
    public static String KEY_HAS_MULTIPLE_SENTIMENTS = "has_multiple_sentiments";
    public static String KEY_IS_SHOW_IN_SPINE = "is_show_in_spine";
    public static String KEY_IS_RASTER = "is_raster";
    public static String KEY_IS_RASTER_NO_COLOR_CHANGE = "is_raster_no_color_change";
    public static String KEY_RASTER_COLOR = "raster_color";
    public static String KEY_DEFAULT_BG_COLOR = "default_bg_color";
    public static String KEY_TEXT_TRACKING = "text_tracking";
    public static String KEY_TEXT_TOP_OFFSET = "text_top_offset";
    public static String KEY_BG_MENU_DISABLE = "bg_menu_disable";

    public static String KEY_NO_TEXTSLOT_MERGE = "noTextslotMerge";
    public static String KEY_MULTI_LINES = "multi_lines";
    public static String KEY_SLOT_ROTATE = "slot_rotate";
    public static String KEY_REAR_COVER_TEMPLATE_ID = "rear_cover_template_id";
    public static String KEY_HIDDEN = "hidden";
    public static String KEY_HIDE_PHOTOSLOT_BORDER = "hide_photoslot_border";
    public static String KEY_CUSTOM_FOIL_PATTERN = "custom_foil_pattern";
    public static String KEY_OVERLAP_SLOT_NAME = "overlap_slot_name";

    /**
     * List of background items that must not be offered for this template
     */
    private List<MenuItem2> bgColorBlacklist = new ArrayList<>();

    /**
     * Determines if this is a social book template
     */
    public boolean isSocialBook() {
        return bookType == 1;
    }

    /**
     * Returns the given mode if supported by this template, otherwise a relevant mode
     */
    public WDPage.LayoutMode resolveMode(WDPage.LayoutMode mode) {
        // Tries the mode itself, then its enlarge/shrink counterpart, then the CP toggle. The last
        // step is not checked against modes. With modes [ModeEnlarge], asking for ModeDefault
        // gives ModeEnlarge; with modes [ModeDefaultCP], ModeDefault gives ModeDefaultCP.
        if (modes.contains(mode)) {
            return mode;
        }
        WDPage.LayoutMode enlargeShrinkMode = findRelevantLayoutModeByEnlargeShrink(mode);
        if (modes.contains(enlargeShrinkMode)) {
            return enlargeShrinkMode;
        }
        return findRelevantLayoutModeByCP(mode);
    }

    /**
     * Returns the enlarge counterpart of a default mode and vice versa
     */
    public static WDPage.LayoutMode findRelevantLayoutModeByEnlargeShrink(WDPage.LayoutMode mode) {
        // Swaps default and enlarge while keeping the CP variant, so ModeDefaultCP maps to
        // ModeEnlargeCP; any other mode gives null, which the getters then look up as a key with
        // no entry.
        if (mode == WDPage.LayoutMode.ModeDefault) {
            return WDPage.LayoutMode.ModeEnlarge;
        }
        if (mode == WDPage.LayoutMode.ModeEnlarge) {
            return WDPage.LayoutMode.ModeDefault;
        }
        if (mode == WDPage.LayoutMode.ModeDefaultCP) {
            return WDPage.LayoutMode.ModeEnlargeCP;
        }
        if (mode == WDPage.LayoutMode.ModeEnlargeCP) {
            return WDPage.LayoutMode.ModeDefaultCP;
        }
        return null;
    }

    public LayoutTemplate(JSONObject json) {
        // All state comes from parseJson; a malformed object is logged rather than thrown, so the
        // template may be only partly filled.
        parseJson(json);
    }

    // Replaces a date token such as {dd:YYYYMMddHH} or {dd:MMMM:@aa} by the current date
    private String formatDateTokens(String inputs) {
        String textFinal = inputs;
        // Only the first opening brace and the first closing brace are used, so one token per
        // string is formatted and a second token stays as written.
        int start = textFinal.indexOf('{');
        if (start > -1) {// isFormat
            Logger.i(TAG, getVersionedId() + "  getFormatedCaptionText origin text: " + inputs);
            int end = textFinal.indexOf('}');
            if (end > -1 && end > start) {
                String format = textFinal.substring(start + 1, end);
                // The token is split on colons. The part before the first colon is ignored, the
                // second part is the SimpleDateFormat pattern, and an optional third part is a
                // case flag. For example {dd:dd MMMM:@AA} formats today as day plus month name and
                // upper-cases it; a token with no colon is left untouched.
                String[] results = format.split(":");
                if (results.length >= 2) {
                    format = results[1];
                    boolean isLower = false;
                    boolean isUpper = false;
                    if (results.length > 2) {
                        String flag = results[2];
                        if ("@AA".equals(flag)) {
                            isUpper = true;
                        } else if ("@aa".equals(flag)) {
                            isLower = true;
                        }
                    }
                    //used for indicate  localization for dd and d
                    Locale locale = Locale.US;
                    // The market flags are checked in this order and the first match wins; US is
                    // used when none match.
                    if (AppStrings.isFR()) {
                        locale = Locale.FRANCE;
                    } else if (AppStrings.isUK()){
                        locale = Locale.UK;
                    }else if (AppStrings.isDE()){
                        locale = Locale.GERMANY;
                    }else if (AppStrings.isIT()){
                        locale = Locale.ITALY;
                    } else if (AppStrings.isES()) {
                        locale = new Locale("es", "ES");
                    } else if (AppStrings.isIE()) {
                        locale = new Locale("en", "IE");
                    } else if (AppStrings.isNL()) {
                        locale = new Locale("nl", "NL");
                    } else if (AppStrings.isPL()) {
                        locale = new Locale("pl", "PL");
                    } else if (AppStrings.isBE()) {
                        locale = AppStrings.getCurrentLocale();
                    } else if (AppStrings.isAT()) {
                        locale = new Locale("de", "AT");
                    }

                    // Older android versions do not accept YYYY, so replacing with yyyy instead
                    if (Build.VERSION.SDK_INT <= 23 && format.contains("YYYY")) {
                        format = format.replace("YYYY", "yyyy");
                    }

                    // A pattern SimpleDateFormat rejects throws IllegalArgumentException, which
                    // reaches parseMode's catch and ends the parsing of that mode.
                    SimpleDateFormat formater = new SimpleDateFormat(format, locale);
                    format = formater.format(new Date());

                    if (isLower) {
                        format = format.toLowerCase(locale);
                    } else if (isUpper) {
                        format = format.toUpperCase(locale);
                    }
                    // String.replace swaps every occurrence of the exact token text, so a repeated
                    // identical token is replaced as well; the text around it stays.
                    String origin = textFinal.substring(start, end + 1);
                    textFinal = textFinal.replace(origin, format);
                    Logger.i(TAG, "getFormatedCaptionText textFinal : " + textFinal);
                }

            }
        }

        return textFinal;

    }

    private void parseJson(JSONObject json) {
        try {
            // Clears the results of an earlier parse; the constructor is the only caller shown, so
            // the maps are still empty at that point.
            photoSlots.clear();
            captionSlots.clear();
            pngSlots.clear();
            noTextslotMerge.clear();
            previewPaths.clear();
            modes.clear();
            // Kept for toJsonString. The json field's initializer to null runs before the
            // constructor body, so this assignment is not undone.
            this.json = json;
            if (json.opt(KEY_ID) != null) {
                templateId = json.getString(KEY_ID);
            }

            // Exactly "square" (case-sensitive) gives shape 1 and any other value gives 0; a
            // missing key leaves the default 0.
            if (json.opt("template_shape") != null) {
                if ("square".equals(json.getString("template_shape"))) {
                    shape = 1;
                } else {
                    shape = 0;
                }
            }

            if (json.opt(KEY_VER) != null) {
                version = json.getString(KEY_VER);
            }

            if (json.opt(KEY_PHOTO_COUNT) != null) {
                // photo_count is read here and again after the layouts; singlePhoto turns on only
                // for the value 1.
                photoCount = json.getInt(KEY_PHOTO_COUNT);
                if (photoCount == 1) {
                    singlePhoto = true;
                }
            }

            // Set before the layouts are parsed because parseMode checks layoutKind == 1 to flag
            // cover photo slots; a missing or unrecognized type gives 1000.
            if (json.opt(KEY_TYPE) != null) {
                String type = json.getString(KEY_TYPE);
                if (type.compareToIgnoreCase(TYPE_COVER) == 0) {
                    layoutKind = 1;
                } else {
                    if (type.compareToIgnoreCase(TYPE_REAR) == 0 ||
                            type.compareToIgnoreCase(TYPE_COVERREAR) == 0) {
                        layoutKind = 2;
                    } else {
                        if (type.equalsIgnoreCase(TYPE_INNER)) {
                            layoutKind = 0;
                        } else {
                            layoutKind = 1000;
                        }
                    }
                }
            } else {
                layoutKind = 1000;
            }

            // An empty or missing key leaves the path null; otherwise the relative name becomes an
            // internal storage path.
            if (!TextUtils.isEmpty(json.optString(KEY_TEMPLATE_THUMBNAIL_LIGHT))) {
                lightThumbnailPath = LayoutTemplateManager.makeInternaleStoragePath(json.optString(KEY_TEMPLATE_THUMBNAIL_LIGHT));
            }

            if (!TextUtils.isEmpty(json.optString(KEY_TEMPLATE_THUMBNAIL_DARK))) {
                darkThumbnailPath = LayoutTemplateManager.makeInternaleStoragePath(json.optString(KEY_TEMPLATE_THUMBNAIL_DARK));
            }

            // optString with a null fallback, so an absent key yields null and
            // hasRearCoverTemplateId reports false.
            rearCoverTemplateId = json.optString(KEY_REAR_COVER_TEMPLATE_ID, null);
            hidden = PageViewUtils.optBoolean(json, KEY_HIDDEN, false);

            if (json.opt(KEY_LAYOUTS) != null) {
                // A layouts value that is not a JSON object makes this cast throw, and every
                // attribute parsed below is then skipped.
                JSONObject layouts = (JSONObject) json.get(KEY_LAYOUTS);
                if (layouts.opt(WDPage.LayoutMode.ModeDefault.getRawName()) != null) {
                    // Each mode is added to modes before its parseMode call. This order matters
                    // because parseMode asks hasEnlargeMode while it builds cover photo slots, and
                    // that answer depends on which modes have been added so far.
                    modes.add(WDPage.LayoutMode.ModeDefault);
                    parseMode(layouts, WDPage.LayoutMode.ModeDefault.getRawName(), WDPage.LayoutMode.ModeDefault);
                }
                if (layouts.opt(WDPage.LayoutMode.ModeDefaultCP.getRawName()) != null) {
                    modes.add(WDPage.LayoutMode.ModeDefaultCP);
                    parseMode(layouts, WDPage.LayoutMode.ModeDefaultCP.getRawName(), WDPage.LayoutMode.ModeDefaultCP);
                }
                if (layouts.opt(WDPage.LayoutMode.ModeEnlarge.getRawName()) != null) {
                    modes.add(WDPage.LayoutMode.ModeEnlarge);
                    parseMode(layouts, WDPage.LayoutMode.ModeEnlarge.getRawName(), WDPage.LayoutMode.ModeEnlarge);
                }
                if (layouts.opt(WDPage.LayoutMode.ModeEnlargeCP.getRawName()) != null) {
                    modes.add(WDPage.LayoutMode.ModeEnlargeCP);
                    parseMode(layouts, WDPage.LayoutMode.ModeEnlargeCP.getRawName(), WDPage.LayoutMode.ModeEnlargeCP);
                }
            }

            if (json.opt(KEY_PHOTO_COUNT) != null) {
                photoCount = json.getInt(KEY_PHOTO_COUNT);
            }

            // parse attributes
            overlap = (json.optInt(KEY_IS_OVERLAP, 0) == 1);
            hidePhotoslotBorder = (json.optInt(KEY_HIDE_PHOTOSLOT_BORDER, 0) == 1);
            foilPngPath = json.optString(KEY_FOILPNG);
            if (!TextUtils.isEmpty(foilPngPath)) {
                foilPngPath = LayoutTemplateManager.makeInternaleStoragePath(foilPngPath);
            }
            // Null when the key is absent; hasFixedBgColor also treats an empty string as no
            // color.
            fixedBgColor = json.optString(KEY_FIXED_BG_COLOR, null);
            bgMenuDisabled = PageViewUtils.optBoolean(json, KEY_BG_MENU_DISABLE, false);
            // The value's prefix picks the kind: a value starting with # becomes a color option, a
            // theme_ name is looked up as a theme, and anything else is looked up as a pattern.
            String bgDefault = json.optString(KEY_DEFAULT_BG_COLOR, null);
            if (!TextUtils.isEmpty(bgDefault)) {
                if (bgDefault.startsWith("#")) {
                    defaultBackground = new ColorBackgroundOption(bgDefault);
                } else if (bgDefault.startsWith("theme_")) {
                    defaultBackground = DeveloperPreference.getThemeByName(bgDefault);
                } else {
                    defaultBackground = DeveloperPreference.getPatternByName(bgDefault);
                }
            }
            // The list object is reused and emptied before refilling; empty entries and strings
            // that MenuItem2.parseString turns into null are skipped.
            JSONArray blacklists = json.optJSONArray("bg_color_blacklist");
            if (bgColorBlacklist == null) {
                bgColorBlacklist = new ArrayList<>();
            } else {
                bgColorBlacklist.clear();
            }
            if (blacklists != null && blacklists.length() > 0) {
                for (int j = 0; j < blacklists.length(); j++) {
                    String bgColor = blacklists.optString(j);
                    if (!TextUtils.isEmpty(bgColor)) {
                        MenuItem2 bgItem = MenuItem2.parseString(bgColor);
                        if (bgItem != null) {
                            bgColorBlacklist.add(bgItem);
                        }
                    }
                }
            }

            // All four values are read before any is applied; position, attribute and photo_sharp
            // leave their field unchanged when they hold an unrecognized non-empty string.
            String position = json.optString(LayoutTemplateManager.positionKey);
            replaceTemplateId = json.optString(LayoutTemplateManager.replaceTemplateKey);
            String attribute = json.optString(LayoutTemplateManager.attributeKey);
            // This local shape comes from photo_sharp and drives orientation; it shadows the shape
            // field, which template_shape set above.
            String shape = json.optString(KEY_PHOTO_SHARP);

            // Position
            if (TextUtils.isEmpty(position)) {
                horizontalAlign = 0;
            } else if (position.equalsIgnoreCase("left")) {
                horizontalAlign = 1;
            } else if (position.equalsIgnoreCase("right")) {
                horizontalAlign = 2;
            }

            // Type of book
            if (TextUtils.isEmpty(attribute)) {
                bookType = 0;
            } else if (attribute.equalsIgnoreCase("social_book")) {
                bookType = 1;
            } else if (attribute.equalsIgnoreCase("foil") || attribute.equalsIgnoreCase("foil_alone")) {
                if (attribute.equalsIgnoreCase("foil_alone")) {
                    foilAlone = true;
                }
                bookType = 2;
            } else if (attribute.equalsIgnoreCase("mask")) {
                bookType = 3;
            }
            else if (attribute.equalsIgnoreCase("premade_book")) {
                bookType = 4;
            }

            // Shape of template
            if (TextUtils.isEmpty(shape)) {
                orientation = -1;
            } else if (shape.equalsIgnoreCase("portrait")) {
                orientation = 0;
            } else if (shape.equalsIgnoreCase("square")) {
                orientation = 1;
            } else if (shape.equalsIgnoreCase("landscape")) {
                orientation = 2;
            }

        } catch (Exception e) {
            // Any failure is logged and parsing stops there; fields already parsed keep their
            // values and the rest keep their defaults.
            PhotobookLogger.error(e.toString());
        }
    }

    public int getHorizontalAlign() {
        return horizontalAlign;
    }

    /**
     * Package-private setters let classes in the same package override values parsed from the
     * JSON.
     */
    void setHorizontalAlign(int align) {
        horizontalAlign = align;
    }

    public String getReplaceTemplateId() {
        return replaceTemplateId;
    }

    void setReplaceTemplateId(String replaceTemplateId) {
        this.replaceTemplateId = replaceTemplateId;
    }

    /**
     * Returns the template that replaces this one, or this template if there is none
     */
    public LayoutTemplate getReplaceTemplate() {
        if (TextUtils.isEmpty(replaceTemplateId)) {
            return this;
        }
        // Looks the id up among the manager's templates; an id that is not loaded falls back to
        // this template.
        LayoutTemplate template = LayoutTemplateManager.getInstance().getTemplate(replaceTemplateId);
        if (template == null) {
            return this;
        }
        return template;
    }

    /**
     * The template that replaces this one, or null when there is none.
     */
    public LayoutTemplate getAlternate() {
        LayoutTemplate replacement = getReplaceTemplate();
        return replacement == this ? null : replacement;
    }

    /**
     * The template of this one's family (its counterpart for the other page side), or null when
     * it has none or it is not loaded.
     */
    public LayoutTemplate resolveParent() {
        if (TextUtils.isEmpty(parentId)) {
            return null;
        }
        return LayoutTemplateManager.getInstance().getTemplate(parentId);
    }

    public int getBookType() {
        return bookType;
    }

    void setBookType(int type) {
        bookType = type;
    }

    public int getOrientation() {
        return orientation;
    }

    public TextSlot findCaptionSlot(WDPage.LayoutMode mode, String title, TextSlot.SocialKind socialType) {
        // Matches on the slot's social kind and on its ref value (stored in dateText), not on the
        // slot title; optString gives an empty string for a missing ref, so equals is not called
        // on null.
        ArrayList<TextSlot> socialSlots = getCaptionSlots(mode);
        if (socialSlots != null) {
            for (TextSlot socialSlot : socialSlots) {
                if (socialSlot.socialKind != null && socialSlot.socialKind == socialType && socialSlot.dateText.equals(title)) {
                    return socialSlot;
                }
            }
        }
        return null;
    }

    /**
     * Fills every per-mode map for one layout object. Each section is optional: an absent section
     * puts no entry, so the getters fall back to the counterpart mode, while a present but empty
     * section puts an empty list and stops that fallback. An exception aborts only the rest of
     * this mode, and parseJson goes on to the next one.
     */
    private void parseMode(JSONObject layouts, String name, WDPage.LayoutMode mode) {
        try {
            // Holds the raw name of the mode being parsed, so after parsing it names the last of
            // the present modes in parse order.
            modeName = name;
            JSONObject layoutJson = layouts.optJSONObject(name);
            // Written for every parsed mode, so isNoTextslotMerge finds an entry for each of them.
            boolean noTextslotMerge = (layoutJson.optInt(KEY_NO_TEXTSLOT_MERGE, 0) == 1);
            this.noTextslotMerge.put(mode, noTextslotMerge);
            if (layoutJson.optJSONObject(KEY_PHOTOSLOTS) != null) {
                JSONObject jsonPhotos = layoutJson.optJSONObject(KEY_PHOTOSLOTS);
                ArrayList<PhotoSlot> photos = new ArrayList<>();
                Iterator<String> iter = jsonPhotos.keys();
                while (iter.hasNext()) {
                    // The key becomes the slot title, which is what sorting and overlap_slot_name
                    // matching use.
                    String key = iter.next();
                    if (jsonPhotos.opt(key) != null) {
                        PhotoSlot slot = new PhotoSlot();
                        slot.title = key;
                        JSONObject photoJson = jsonPhotos.optJSONObject(slot.title);
                        // Each coordinate is set only when present, otherwise the slot keeps its
                        // own default; getDouble throws on a non-numeric value, which ends parsing
                        // of this mode.
                        if (photoJson.opt(KEY_X) != null) {
                            slot.x = (float) photoJson.getDouble(KEY_X);
                        }
                        if (photoJson.opt(KEY_Y) != null) {
                            slot.y = (float) photoJson.getDouble(KEY_Y);
                        }
                        if (photoJson.opt(KEY_W) != null) {
                            slot.width = (float) photoJson.getDouble(KEY_W);
                        }
                        if (photoJson.opt(KEY_H) != null) {
                            slot.height = (float) photoJson.getDouble(KEY_H);
                        }
                        if (!TextUtils.isEmpty(photoJson.optString(KEY_OVERLAP_SLOT_NAME))) {
                            slot.overlapSlotName = photoJson.optString(KEY_OVERLAP_SLOT_NAME);
                        }
                        // Only cover layouts flag their photo slots. Modes are added in the order
                        // default, default CP, enlarge, enlarge CP, so while a default mode is
                        // parsed no enlarge mode is in the list yet and its slots are flagged
                        // true. Slots of the enlarge modes are flagged false.
                        if (layoutKind == 1) {
                            if (hasEnlargeMode()) {
                                slot.setFlagged(false);
                            } else {
                                slot.setFlagged(true);
                            }
                        }
                        photos.add(slot);
                    }
                }
                // Sorting by title fixes the slot order callers see, independent of the JSON key
                // order.
                Collections.sort(photos, new PhotoSlotComparator());
                photoSlots.put(mode, photos);
            }

            ArrayList<TextSlot> captionSlots = new ArrayList<>();
            if (layoutJson.optJSONObject(KEY_TEXTSLOTS) != null) {
                JSONObject jsonPhotos = layoutJson.optJSONObject(KEY_TEXTSLOTS);

                Iterator<String> iter = jsonPhotos.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (jsonPhotos.opt(key) != null) {
                        TextSlot slot = new TextSlot();
                        slot.title = key;
                        JSONObject captionJson = jsonPhotos.optJSONObject(slot.title);
                        // Entries that are not JSON objects are skipped rather than failing the
                        // mode.
                        if(captionJson == null){
                            continue;
                        }
                        if (captionJson.opt(KEY_X) != null) {
                            slot.x = (float) captionJson.getDouble(KEY_X);
                        }
                        if (captionJson.opt(KEY_Y) != null) {
                            slot.y = (float) captionJson.getDouble(KEY_Y);
                        }
                        if (captionJson.opt(KEY_W) != null) {
                            slot.width = (float) captionJson.getDouble(KEY_W);
                        }
                        if (captionJson.opt(KEY_H) != null) {
                            slot.height = (float) captionJson.getDouble(KEY_H);
                        }
                        if (!TextUtils.isEmpty(captionJson.optString(KEY_OVERLAP_SLOT_NAME))) {
                            slot.overlapSlotName = captionJson.optString(KEY_OVERLAP_SLOT_NAME);
                        }
                        // str and place_holder go through formatDateTokens here, so any date token
                        // is fixed to the day the template was parsed.
                        if (captionJson.opt(KEY_STR) != null) {
                            String textOrigin = formatDateTokens(captionJson.getString(KEY_STR));
                            slot.text = textOrigin;

                        }
                        if (captionJson.opt(KEY_PLACE_HOLDER) != null) {
                            slot.subText = formatDateTokens(captionJson.getString(KEY_PLACE_HOLDER));
                        }
                        if (captionJson.opt(KEY_FACE) != null) {
                            slot.colorName = captionJson.getString(KEY_FACE);
                        }
                        if (captionJson.opt(KEY_ALIGN) != null) {
                            // Alignment, vertical alignment and size strings are mapped through
                            // the caption enums' fromString, and only when the key exists.
                            slot.align = WDCaption.TextAlign.fromString(captionJson.getString(KEY_ALIGN));
                        }
                        if (captionJson.opt(KEY_VERTICAL_ALIGNMENT) != null) {
                            slot.verticalAlign = WDCaption.VerticalAlign.fromString(captionJson.getString(KEY_VERTICAL_ALIGNMENT));
                        }
                        if (captionJson.opt(KEY_SIZE) != null) {
                            slot.textFont = WDCaption.TextSize.fromString(captionJson.getString(KEY_SIZE));
                        }
                        if (captionJson.opt(KEY_SLOT_ROTATE) != null) {
                            // A rotation of 0, or a non-numeric value, which optDouble turns into
                            // the fallback 0, leaves the slot's rotation unchanged.
                            double rotation = captionJson.optDouble(KEY_SLOT_ROTATE, 0);
                            if (Double.compare(rotation, 0) != 0) {
                                slot.rotation = (float) rotation;
                            }
                        }
                        if (captionJson.opt(KEY_MAX_H) != null) {
                            slot.maxHeight = (float) captionJson.getDouble(KEY_MAX_H);
                        }
                        // leading goes to latitude and text_leading_and to longitude; optDouble
                        // yields NaN for a non-numeric value under a present key.
                        if(captionJson.has(KEY_LEADING)){
                            slot.latitude = captionJson.optDouble(KEY_LEADING);
                        }
                        if(captionJson.has(KEY_TEXT_LEADING_AND)){
                            slot.longitude = captionJson.optDouble(KEY_TEXT_LEADING_AND);
                        }

                        // A missing text_tracking leaves likeCount at the marker -10000 rather
                        // than 0.
                        slot.likeCount = captionJson.optInt(KEY_TEXT_TRACKING, -10000);
                        if(captionJson.has(KEY_TEXT_TOP_OFFSET)){
                            slot.spacing = (float) captionJson.optDouble(KEY_TEXT_TOP_OFFSET);
                        }

                        // The color key is stored in placeholder, null when absent.
                        slot.placeholder = captionJson.optString(KEY_COLOR, null);

                        String shape = captionJson.optString(KEY_SLOT_TYPE);
                        // A missing or empty type gives SocialKind.Normal; any other value goes
                        // through SocialKind.fromString.
                        if (!TextUtils.isEmpty(shape)) {
                            slot.socialKind = TextSlot.SocialKind.fromString(captionJson.optString(KEY_SLOT_TYPE));
                        } else {
                            slot.socialKind = TextSlot.SocialKind.Normal;
                        }
                        // ref and cap_title_sid become empty strings when missing, since
                        // optString's default is empty.
                        slot.dateText = captionJson.optString(KEY_REF);
                        slot.locationText = captionJson.optString("cap_title_sid");

                        // multi_lines sets hidden, and fixed_color_options_bgkey goes to query,
                        // which is null when absent.
                        slot.hidden = PageViewUtils.optBoolean(captionJson, KEY_MULTI_LINES, false);
                        slot.query = captionJson.optString("fixed_color_options_bgkey", null);

                        // The foil pattern path is made internal and wrapped as a file image
                        // source; an explicit JSON null leaves commentText unset.
                        if (captionJson.has(KEY_CUSTOM_FOIL_PATTERN) && !captionJson.isNull(KEY_CUSTOM_FOIL_PATTERN)) {
                            slot.commentText = LayoutTemplateManager.makeInternaleStoragePath(captionJson.optString(KEY_CUSTOM_FOIL_PATTERN));
                            slot.commentText = ImageSource.ImagePathType.FILE.wrap(slot.commentText);
                        }

                        captionSlots.add(slot);
                    }
                }
                // Stored only when the textslots object exists, so an absent section still allows
                // the counterpart fallback.
                Collections.sort(captionSlots, new CaptionSlotComparator());
                this.captionSlots.put(mode, captionSlots);
            }

            ArrayList<GraphicSlot> pngSlots = new ArrayList<>();
            if (layoutJson.optJSONObject(KEY_PNGSLOTS) != null) {
                JSONObject jsonPhotos = layoutJson.optJSONObject(KEY_PNGSLOTS);
                Iterator<String> iter = jsonPhotos.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (jsonPhotos.opt(key) != null) {
                        GraphicSlot slot = new GraphicSlot();
                        slot.name = key;
                        JSONObject pngJson = jsonPhotos.optJSONObject(slot.name);
                        if(pngJson == null){
                            continue;
                        }
                        if (pngJson.opt(KEY_X) != null) {
                            slot.x = (float) pngJson.getDouble(KEY_X);
                        }
                        if (pngJson.opt(KEY_Y) != null) {
                            slot.y = (float) pngJson.getDouble(KEY_Y);
                        }
                        if (pngJson.opt(KEY_W) != null) {
                            slot.width = (float) pngJson.getDouble(KEY_W);
                        }
                        if (pngJson.opt(KEY_H) != null) {
                            slot.height = (float) pngJson.getDouble(KEY_H);
                        }
                        if (!TextUtils.isEmpty(pngJson.optString(KEY_OVERLAP_SLOT_NAME))) {
                            slot.overlapSlotName = pngJson.optString(KEY_OVERLAP_SLOT_NAME);
                        }

                        // The boolean attributes default to false when missing; raster_color is
                        // set only when its key exists.
                        slot.setShowInSpine(PageViewUtils.optBoolean(pngJson, KEY_IS_SHOW_IN_SPINE, false));
                        slot.setShowOriginal(PageViewUtils.optBoolean(pngJson, KEY_SHOW_ORIGINAL, false));
                        slot.setRaster(PageViewUtils.optBoolean(pngJson, KEY_IS_RASTER, false));
                        if (pngJson.has(KEY_RASTER_COLOR)) {
                            slot.setRasterColor(pngJson.optString(KEY_RASTER_COLOR));
                        }
                        slot.setRasterNoColorChange(PageViewUtils.optBoolean(pngJson, KEY_IS_RASTER_NO_COLOR_CHANGE, false));
                        // Any candidates key, in any mode, turns on the template-wide flag that
                        // hasCandidates reports.
                        if (pngJson.has(KEY_CANDIDATES)) {
                            candidates = true;
                            slot.setCandidates(pngJson.optJSONObject(KEY_CANDIDATES));
                        }
                        slot.setHasMultipleSentiments(PageViewUtils.optBoolean(pngJson, KEY_HAS_MULTIPLE_SENTIMENTS, false));

                        if (pngJson.opt(KEY_PNG) != null) {
                            // The png name becomes an internal storage path wrapped as a file
                            // image source.
                            slot.pngPath = LayoutTemplateManager.makeInternaleStoragePath(pngJson.getString(KEY_PNG));
                            slot.pngPath = ImageSource.ImagePathType.FILE.wrap(slot.pngPath);
                        }
                        if (pngJson.opt(KEY_POSITION_REF_SLOT) != null) {
                            slot.positionRefSlot = pngJson.optString(KEY_POSITION_REF_SLOT);
                        }
                        if (pngJson.opt(KEY_IS_FOIL) != null) {
                            // is_foil counts as foil when its integer value is above 0.
                            slot.foil = (pngJson.optInt(KEY_IS_FOIL) > 0);
                        }
                        if (pngJson.opt(LayoutTemplateManager.attributeKey) != null) {
                            slot.attribute = pngJson.optString(LayoutTemplateManager.attributeKey);
                        }
                        pngSlots.add(slot);
                    }
                }
                Collections.sort(pngSlots, new PngSlotComparator());
                this.pngSlots.put(mode, pngSlots);
            }

            ArrayList<FrameSlot> lineSlots = new ArrayList<>();
            if (layoutJson.optJSONObject(KEY_LINESLOTS) != null) {
                JSONObject jsonPhotos = layoutJson.optJSONObject(KEY_LINESLOTS);
                Iterator<String> iter = jsonPhotos.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (jsonPhotos.opt(key) != null) {
                        FrameSlot slot = new FrameSlot();
                        slot.name = key;
                        JSONObject lineJson = jsonPhotos.optJSONObject(slot.name);
                        if(lineJson == null){
                            continue;
                        }
                        // optDouble gives NaN for a missing key, and NaN fails the w > h test, so
                        // a line without width or height takes the vertical branch.
                        float x = (float) lineJson.optDouble(KEY_X);
                        float y = (float) lineJson.optDouble(KEY_Y);
                        float w = (float) lineJson.optDouble(KEY_W);
                        float h = (float) lineJson.optDouble(KEY_H);
                        float thickness = (float) lineJson.optDouble(KEY_THICKNESS);

                        // a wide box becomes a horizontal line, otherwise a vertical one
                        if (w > h) {
                            // For x 0.1, y 0.2, w 0.5 and h 0.02 the line runs from (0.1, 0.21) to
                            // (0.6, 0.21), along the box's horizontal centerline.
                            slot.startX = x;
                            slot.startY = y + (h / 2);
                            slot.endX = slot.startX + w;
                            slot.endY = slot.startY;
                            slot.thickness = thickness;
                        } else {
                            // For x 0.3, y 0.1, w 0.01 and h 0.4 the line runs from (0.305, 0.1)
                            // to (0.305, 0.5), along the vertical centerline.
                            slot.startX = x + (w / 2);
                            slot.startY = y;
                            slot.endX = slot.startX;
                            slot.endY = slot.startY + h;
                            slot.thickness = thickness;
                        }

                        if (lineJson.opt(KEY_COLOR) != null) {
                            slot.color = lineJson.optString(KEY_COLOR);
                        }
                        lineSlots.add(slot);
                    }
                }
                Collections.sort(lineSlots, new LineSlotComparator());
                this.lineSlots.put(mode, lineSlots);
            }

            ArrayList<OverlaySlot> rectSlots = new ArrayList<>();
            if (layoutJson.optJSONObject(KEY_RECTSLOTS) != null) {
                JSONObject jsonPhotos = layoutJson.optJSONObject(KEY_RECTSLOTS);
                Iterator<String> iter = jsonPhotos.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // This outer test already uses optJSONObject, so non-object entries are
                    // skipped before the inner null check.
                    if (jsonPhotos.optJSONObject(key) != null) {
                        OverlaySlot slot = new OverlaySlot();
                        slot.name = key;
                        JSONObject rectJson = jsonPhotos.optJSONObject(key);
                        if(rectJson == null){
                            continue;
                        }
                        // Coordinates use optDouble, so a present but non-numeric value becomes
                        // NaN instead of throwing.
                        if (rectJson.opt(KEY_X) != null) {
                            slot.x = (float) rectJson.optDouble(KEY_X);
                        }
                        if (rectJson.opt(KEY_Y) != null) {
                            slot.y = (float) rectJson.optDouble(KEY_Y);
                        }
                        if (rectJson.opt(KEY_W) != null) {
                            slot.width = (float) rectJson.optDouble(KEY_W);
                        }
                        if (rectJson.opt(KEY_H) != null) {
                            slot.height = (float) rectJson.optDouble(KEY_H);
                        }
                        // The color is set only for a non-empty value; otherwise the slot keeps
                        // its default.
                        if (!TextUtils.isEmpty(rectJson.optString(KEY_COLOR))) {
                            slot.color = rectJson.optString(KEY_COLOR);
                        }
                        rectSlots.add(slot);
                    }
                }
                Collections.sort(rectSlots, new RectSlotComparator());
                this.rectSlots.put(mode, rectSlots);
            }

            ArrayList<String> zOrders = new ArrayList<>();
            // Names are kept in the array's order and the entry is stored only when z_order is an
            // array.
            if (layoutJson.optJSONArray(KEY_Z_ORDER) != null) {
                JSONArray jsonZorder = layoutJson.optJSONArray(KEY_Z_ORDER);
                for (int i = 0; i < jsonZorder.length(); i++) {
                    zOrders.add(jsonZorder.getString(i));
                }
                this.zOrders.put(mode, zOrders);
            }
            ArrayList<RasterArea> rasterAreas = new ArrayList<>();

            if (layoutJson.optJSONArray(KEY_RASTER_AREAS) != null) {
                JSONArray jsonRasterArea = layoutJson.optJSONArray(KEY_RASTER_AREAS);
                for (int i = 0; i < jsonRasterArea.length(); i++) {
                    // Entries that are not objects are skipped; a missing coordinate becomes NaN
                    // through optDouble.
                    JSONObject areaJson = jsonRasterArea.optJSONObject(i);
                    if(areaJson != null){
                        RasterArea area = new RasterArea();
                        area.x = (float) areaJson.optDouble(KEY_X);
                        area.y = (float) areaJson.optDouble(KEY_Y);
                        area.width = (float) areaJson.optDouble(KEY_W);
                        area.height = (float) areaJson.optDouble(KEY_H);
                        rasterAreas.add(area);
                    }
                }
                this.rasterAreas.put(mode, rasterAreas);
            }
        } catch (Exception e) {
            // Logged and swallowed, so the maps keep whatever this mode stored before the failure,
            // and parseJson goes on with the next mode.
            e.printStackTrace();
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Calculates the page margins left around the outermost slots of the default mode.
     */
    public RectF getTextBounds() {
        // Returns null when neither default mode has an entry for the slots this template uses:
        // captions for a template with no photos, photo slots otherwise.
        if (!hasSlotsFor(WDPage.LayoutMode.ModeDefault) && !hasSlotsFor(WDPage.LayoutMode.ModeDefaultCP)) {
            return null;
        }
        ArrayList firstSlots;
        // Slots come from ModeDefault; if that yields null or an empty list, ModeDefaultCP is used
        // instead. Both reads go through the getters, so the enlarge counterpart can stand in.
        if (hasNoPhotos()) {
            firstSlots = getCaptionSlots(WDPage.LayoutMode.ModeDefault);
        } else {
            firstSlots = getPhotoSlots(WDPage.LayoutMode.ModeDefault);
        }
        if ((firstSlots == null) || (firstSlots.size() <= 0)) {
            if (hasNoPhotos()) {
                firstSlots = getCaptionSlots(WDPage.LayoutMode.ModeDefaultCP);
            } else {
                firstSlots = getPhotoSlots(WDPage.LayoutMode.ModeDefaultCP);
            }
        }

        PhotoSlot topPhotoSlot = null;
        PhotoSlot bottomPhotoSlot = null;
        PhotoSlot leftPhotoSlot = null;
        PhotoSlot rightPhotoSlot = null;
        // Tracks the slots reaching furthest left, top, right (largest x + width) and bottom
        // (largest y + height); the first slot seeds all four.
        for (PhotoSlot slot : (ArrayList<PhotoSlot>) firstSlots) {
            if (leftPhotoSlot == null) {
                leftPhotoSlot = slot;
            }
            if (rightPhotoSlot == null) {
                rightPhotoSlot = slot;
            }
            if (topPhotoSlot == null) {
                topPhotoSlot = slot;
            }
            if (bottomPhotoSlot == null) {
                bottomPhotoSlot = slot;
            }
            if (slot.x < leftPhotoSlot.x) {
                leftPhotoSlot = slot;
            }
            if (slot.y < topPhotoSlot.y) {
                topPhotoSlot = slot;
            }
            if ((slot.x + slot.width) > (rightPhotoSlot.x + rightPhotoSlot.width)) {
                rightPhotoSlot = slot;
            }
            if ((slot.y + slot.height) > (bottomPhotoSlot.y + bottomPhotoSlot.height)) {
                bottomPhotoSlot = slot;
            }
        }
        // The rect holds margins rather than a box, with the page spanning 0 to 1. For slots (x
        // 0.1, y 0.1, w 0.3, h 0.4) and (x 0.5, y 0.2, w 0.4, h 0.6) it gives left 0.1, top 0.1,
        // right 1 - 0.9 = 0.1 and bottom 1 - 0.8 = 0.2.
        RectF textRect = new RectF(leftPhotoSlot.x, topPhotoSlot.y, 1 - rightPhotoSlot.x - rightPhotoSlot.width,
                1 - bottomPhotoSlot.y - bottomPhotoSlot.height);
        return textRect;
    }

    /**
     * Whether this template has photos and a default mode
     */
    public boolean isSocialPage() {
        if (hasNoPhotos()) {
            return false;
        }
        // Only the mode list is checked here, not whether those modes hold any slots.
        return modes != null && modes.size() > 0 && (modes.contains(WDPage.LayoutMode.ModeDefault) || modes.contains(WDPage.LayoutMode.ModeDefaultCP));
    }

    /**
     * Whether have enlarge mode
     */
    public boolean hasEnlargeMode() {
        return modes != null && modes.size() > 0 &&
                (modes.contains(WDPage.LayoutMode.ModeEnlarge) || modes.contains(WDPage.LayoutMode.ModeEnlargeCP));
    }

    /**
     * Toggles the CP variant and keeps default or enlarge: ModeEnlarge gives ModeEnlargeCP and
     * back; any other mode gives null.
     */
    public static WDPage.LayoutMode findRelevantLayoutModeByCP(WDPage.LayoutMode status) {
        if (status == WDPage.LayoutMode.ModeDefault) {
            return WDPage.LayoutMode.ModeDefaultCP;
        }
        if (status == WDPage.LayoutMode.ModeEnlarge) {
            return WDPage.LayoutMode.ModeEnlargeCP;
        }
        if (status == WDPage.LayoutMode.ModeDefaultCP) {
            return WDPage.LayoutMode.ModeDefault;
        }
        if (status == WDPage.LayoutMode.ModeEnlargeCP) {
            return WDPage.LayoutMode.ModeEnlarge;
        }
        return null;
    }

    /**
     * Maps any mode to its CP form, keeping default or enlarge; modes outside the four fall to
     * ModeDefaultCP.
     */
    public static WDPage.LayoutMode convertNormalModeToSocialMode(WDPage.LayoutMode status) {
        switch (status) {
            case ModeDefault:
            case ModeDefaultCP:
                return WDPage.LayoutMode.ModeDefaultCP;
            case ModeEnlarge:
            case ModeEnlargeCP:
                return WDPage.LayoutMode.ModeEnlargeCP;

            default:
                return WDPage.LayoutMode.ModeDefaultCP;
        }
    }

    /**
     * Returns whether at least one CP mode is assigned
     */
    public boolean hasSocialMode() {
        return modes != null && modes.size() > 0
                && (modes.contains(WDPage.LayoutMode.ModeDefaultCP)
                || modes.contains(WDPage.LayoutMode.ModeEnlargeCP));
    }

    public boolean hasMode(WDPage.LayoutMode mode) {
        return modes != null && modes.size() > 0 && modes.contains(mode);
    }

    public boolean hasNoPhotos() {
        // A photo_count of zero, a negative value or a missing key all count as no photos.
        return photoCount <= 0;
    }

    public boolean hasThumbnail() {
        return !TextUtils.isEmpty(darkThumbnailPath) || !TextUtils.isEmpty(lightThumbnailPath);
    }

    public TextSlot getTopCaptionSlot(WDPage.LayoutMode mode) {
        // Picks the caption slot with the smallest y, using 0 as the not-yet-set marker: for y
        // values 0.6, 0.3 and 0.8 it returns the 0.3 slot.
        float minY = 0;
        TextSlot result = null;
        for (TextSlot slot : getCaptionSlots(mode)) {
            if (minY == 0 || minY > slot.y) {
                minY = slot.y;
                result = slot;
            }
        }
        return result;
    }

    public TextSlot getBottomCaptionSlot(WDPage.LayoutMode mode) {
        // Picks the caption slot with the largest top edge y, not the largest y + height: for y
        // values 0.6, 0.3 and 0.8 it returns the 0.8 slot.
        float maxY = 0;
        TextSlot result = null;
        for (TextSlot slot : getCaptionSlots(mode)) {
            if (maxY == 0 || maxY < slot.y) {
                maxY = slot.y;
                result = slot;
            }
        }
        return result;
    }

    public boolean isFoil() {
        // Book type 2 covers both the foil and foil_alone attributes; isFoilAlone tells them
        // apart.
        return bookType == 2;
    }

    public boolean isFoilAlone() {
        return foilAlone;
    }

    public boolean isMask() {
        return bookType == 3;
    }

    public String getFoilPngPath() {
        return foilPngPath;
    }

    public boolean hasFixedBgColor() {
        // An empty or missing fixed_bg_color counts as no fixed color.
        return !TextUtils.isEmpty(fixedBgColor);
    }

    public boolean isBgMenuDisabled() {
        return bgMenuDisabled;
    }

    public String getFixedBgColor() {
        return fixedBgColor;
    }

    public MenuItem2 getDefaultBackground() {
        return defaultBackground;
    }

    public List<MenuItem2> getBgColorBlacklist() {
        // The list parseJson filled, not a copy; it is empty when the JSON had no
        // bg_color_blacklist.
        return bgColorBlacklist;
    }

    public boolean hasRearCoverTemplateId() {
        return !TextUtils.isEmpty(rearCoverTemplateId);
    }

    public String getRearCoverTemplateId() {
        return rearCoverTemplateId;
    }
    public boolean isHidden() {
        return hidden;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean newModified){
        modified = newModified;
    }

    public boolean hasCandidates() {
        // True once any png slot in any mode had a candidates key; per-slot checks go through
        // GraphicSlot.hasCandidates.
        return candidates;
    }

    /**
     * Resolves candidate text using the array of candidates, returns null if text is null or empty
     */
    public String resolveCandidateText(WDPage.LayoutMode mode, String candidateText) {
        if (TextUtils.isEmpty(candidateText)) {
            return null;
        }
        // Slots are scanned in name order and the first slot with candidates that yields a
        // replacement wins. Without a replacement, or with no png slots for the mode and its
        // counterpart, the input text comes back unchanged.
        ArrayList<GraphicSlot> slots = getPngSlots(mode);
        if (slots == null) {
            return candidateText;
        }
        for (GraphicSlot slot : slots) {
            if (slot.hasCandidates()) {
                GraphicSlot.TextReplacement replacement = slot.findReplacement(candidateText);
                if (replacement != null) {
                    return replacement.getText();
                }
            }
        }
        return candidateText;
    }

    /**
     * The JSON this template was parsed from
     */
    private JSONObject json = null;


}
