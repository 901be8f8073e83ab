/*
 * Holds photo book print dimensions parsed from a JSON object keyed by version into one rectangle
 * map and one square map, and marks the highest version key of each shape as the latest. Lookups
 * by version fall back to that latest model, then to a hard-coded default built on each call. The
 * page ratio and print size getters all resolve a book's version and shape through findDimension.
 * It also turns a pixel width into a size bucket, which picks a suffixed drawable name and a scale
 * for the layout sizes written into static fields of PhotoBookArrangeAdapter. Until load succeeds,
 * every lookup yields defaults.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PageLayout;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.TextSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.PhotoBookArrangeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the print dimensions of photo books, per dimension version, for square and rectangle books.
 * This helper class should help you quick get the correct dimension information.
 */
public class DimensionHelper {
    private static final String TAG = "DimensionHelper";
    /**
     * Created by getInstance on its first call; the getters below reach the maps through this one
     * shared instance.
     */
    private static DimensionHelper instance;


    /**dimension models*/
    public static class DimensionModel {
        // page print size
        public float printPageWidth;
        public float printPageHeight;
        public String version;
        /**
         * load overwrites this from the version-level "exceedRatio" value, and
         * createDefaultDimension sets 0.05 again.
         */
        public float exceedRatio = 0.05f;
        // cover bleed area
        public float bleedCoverLeft;
        public float bleedCoverRight;
        public float bleedCoverTop;
        public float bleedCoverBottom;
        // rear bleed area
        public float bleedRearLeft;
        public float bleedRearRight;
        public float bleedRearTop;
        public float bleedRearBottom;
        // odd page
        public float bleedOddPageLeft;
        public float bleedOddPageRight;
        public float bleedOddPageTop;
        public float bleedOddPageBottom;
        // even page
        public float bleedEvenPageLeft;
        public float bleedEvenPageRight;
        public float bleedEvenPageTop;
        public float bleedEvenPageBottom;

        /**
         * buildSpineCaption copies these six fields into the spine caption's font, ratio, position
         * and size.
         */
        public String spineFace;
        public float spineRatio;
        public float spineX, spineY;
        public float spineW, spineH;
    }
    /**
     * Keyed by version string and emptied on each successful load, so a load replaces the whole
     * set rather than merging into it.
     */
    private HashMap<String, DimensionModel> rectangleModels = new HashMap<>();
    private HashMap<String, DimensionModel> squareModels = new HashMap<>();
    /**
     * Recomputed by pickLatest at the end of each load; stays null until a load finds at least one
     * model of that shape.
     */
    private DimensionModel latestRectangle = null;
    private DimensionModel latestSquare = null;
    /**
     * Filled once in the constructor from the default display.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();


    public static DimensionHelper getInstance() {
        if (instance == null) {
            instance = new DimensionHelper();
        }

        return instance;
    }

    private DimensionHelper() {
        // Needs PurpleRainApp.getLastInstance() to return a live application when the singleton is
        // first created.
        WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * load all dimensions.
     * @param json keyed by version; each version may hold "exceedRatio", a "square" and a "rectangle" model
     */
    public void load(JSONObject json) {
        // Returning before the clear keeps any models and latest picks from an earlier load.
        if (null == json) {
            Logger.e(TAG, "load--->json==null!");
            return;
        }

        rectangleModels.clear();
        squareModels.clear();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            // version
            String version = iterator.next();
            // for each version, it may had square/rectangle
            JSONObject versionJson = json.optJSONObject(version);
            // A version whose value is not a JSON object is skipped.
            if (versionJson == null) continue;

            // rectangle
            if (versionJson.optJSONObject("rectangle") != null) {
                // exceedRatio is read from the version object, not from the shape object, so the
                // square and rectangle models of one version share it; it is 0.05 when absent.
                DimensionModel rectangle = parseModel(version, versionJson.optJSONObject("rectangle"));
                rectangle.exceedRatio = (float)versionJson.optDouble("exceedRatio", 0.05);
                rectangleModels.put(version, rectangle);
            }

            // square
            if (versionJson.optJSONObject("square") != null) {
                DimensionModel square = parseModel(version, versionJson.optJSONObject("square"));
                square.exceedRatio = (float)versionJson.optDouble("exceedRatio", 0.05);
                squareModels.put(version, square);
            }
        }

        // update latest dimension
        updateLatestDimensions();
    }

    /**
     * Page objects are keyed "1" for the cover, "2" for odd pages, "4" for even pages, "8" for the
     * rear and "16" for the spine. Any page object that is absent leaves its fields at 0. Example:
     * cover s=0.5, lw=0.2 and lb=0.14 give bleedCoverLeft 0.84.
     */
    private DimensionModel parseModel(String version, JSONObject modelJson) {
        DimensionModel model = new DimensionModel();
        model.version = version;

        // cover
        JSONObject coverPage = modelJson.optJSONObject("1");
        if (coverPage != null) {
            // org.json optDouble without a fallback returns NaN for a missing key, so one missing
            // part makes the whole sum NaN.
            model.bleedCoverLeft = (float)( coverPage.optDouble("s")
                                    + coverPage.optDouble("lw")
                                    + coverPage.optDouble("lb"));
            model.bleedCoverRight = (float)( coverPage.optDouble("rw")
                                     + coverPage.optDouble("rb"));
            model.bleedCoverTop = (float)( coverPage.optDouble("tw")
                                    + coverPage.optDouble("tb"));
            model.bleedCoverBottom = (float)( coverPage.optDouble("bw")
                                        + coverPage.optDouble("bb"));
            // size
            model.printPageWidth = (float)coverPage.optDouble("pw");
            model.printPageHeight = (float)coverPage.optDouble("ph");
        }

        JSONObject oddPage = modelJson.optJSONObject("2");
        if (oddPage != null) {
            model.bleedOddPageLeft = (float)( oddPage.optDouble("lw")
                    + oddPage.optDouble("lb"));
            model.bleedOddPageRight = (float)( oddPage.optDouble("rw")
                    + oddPage.optDouble("rb"));
            model.bleedOddPageTop = (float)( oddPage.optDouble("tw")
                    + oddPage.optDouble("tb"));
            model.bleedOddPageBottom = (float)( oddPage.optDouble("bw")
                    + oddPage.optDouble("bb"));
        }

        JSONObject evenPage = modelJson.optJSONObject("4");
        if (evenPage != null) {
            model.bleedEvenPageLeft = (float)( evenPage.optDouble("lw")
                    + evenPage.optDouble("lb"));
            model.bleedEvenPageRight = (float)( evenPage.optDouble("rw")
                    + evenPage.optDouble("rb"));
            model.bleedEvenPageTop = (float)( evenPage.optDouble("tw")
                    + evenPage.optDouble("tb"));
            model.bleedEvenPageBottom = (float)( evenPage.optDouble("bw")
                    + evenPage.optDouble("bb"));
        }

        JSONObject rearPage = modelJson.optJSONObject("8");
        if (rearPage != null) {
            model.bleedRearLeft = (float)( rearPage.optDouble("lw")
                                    + rearPage.optDouble("lb"));
            model.bleedRearRight = (float)( rearPage.optDouble("s")
                                    + rearPage.optDouble("rw")
                                    + rearPage.optDouble("rb"));
            model.bleedRearTop = (float)( rearPage.optDouble("tw")
                                    + rearPage.optDouble("tb"));
            model.bleedRearBottom = (float)( rearPage.optDouble("bw")
                                        + rearPage.optDouble("bb"));
        }

        // The double fallbacks here are the double forms of the float literals in the else branch,
        // so both paths give the same spine floats.
        JSONObject spinePage = modelJson.optJSONObject("16");
        if (spinePage != null) {
            model.spineFace = spinePage.optString("face", "playfairdisplay-regular");
            model.spineRatio = (float)spinePage.optDouble("r", 0.0917000025510788);
            model.spineX = (float)spinePage.optDouble("x", 0.04100000113248825);
            model.spineY = (float)spinePage.optDouble("y", 0.25);
            model.spineW = (float)spinePage.optDouble("w", 0.9179999828338623);
            model.spineH = (float)spinePage.optDouble("h", 0.5);
        } else {
            model.spineFace = "playfairdisplay-regular";
            model.spineRatio = 0.0917f;
            model.spineX = 0.041f;
            model.spineY = 0.25f;
            model.spineW = 0.918f;
            model.spineH = 0.5f;
        }

        return model;
    }

    /**
     * Falls back in two steps: the exact version for this shape, then the latest loaded model,
     * then a fresh default, so it never returns null. Example: a request for "2.0" when only "1.1"
     * and "1.3" are loaded returns the "1.3" model. A null version also misses the map and falls
     * through.
     */
    public DimensionModel findDimension(String version, boolean isSquare) {
        DimensionModel model = null;
        try {
            if (isSquare) {
                model = squareModels.get(version);
            } else {
                model = rectangleModels.get(version);
            }
            if (null != model) return model;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // if no model found by version, get the latest
        return getLatestDimension(isSquare);

    }

    public DimensionModel getLatestDimension(boolean isSquare) {
        // Square and rectangle are tracked separately, so one shape can have a loaded latest while
        // the other falls to the default.
        DimensionModel model = isSquare? latestSquare : latestRectangle;
        if (null != model) return model;

        // if no latest model loaded, return default
        return createDefaultDimension(isSquare);
    }

    private void updateLatestDimensions() {
        latestSquare = pickLatest(squareModels);
        latestRectangle = pickLatest(rectangleModels);
    }

    /**
     * Returns null for a null or empty map, otherwise the entry whose key sorts highest as a plain
     * string.
     */
    private DimensionModel pickLatest(HashMap<String, DimensionModel> all) {
        if (null != all && all.size() > 0) {
            // if only one
            if (all.size() == 1) {
                // A single entry is returned without sorting.
                for (Map.Entry<String, DimensionModel> oneEntry : all.entrySet()) {
                    return oneEntry.getValue();
                }
            }

            // sort all by version name, highest first
            List<Map.Entry<String,DimensionModel>> list = new ArrayList<>(all.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, DimensionModel>>() {
                @Override
                public int compare(Map.Entry<String, DimensionModel> o1, Map.Entry<String, DimensionModel> o2) {
                    // Keys compare character by character, not numerically. For example, "1.9"
                    // sorts above "1.10" because '9' is greater than '1' at the third character,
                    // so "1.9" is picked.
                    return o2.getKey().compareTo(o1.getKey());
                }
            });
            // The loop returns on its first pass, which is the highest key after the descending
            // sort.
            for (Map.Entry<String, DimensionModel> entry : list) {
                Logger.d(TAG, "getLatestDimension--->" + entry.getKey() + " : " + entry.getValue());
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Uses the book currently held by PhotoBookManager; with no current book, it yields the
     * default rectangle ratio.
     */
    public float getCurrentPageRatio() {
        return getPageRatio(PhotoBookManager.getInstance().getCurrentBook());
    }

    /**
     * Height divided by width. A null book uses the default rectangle, 6 / 8 = 0.75; the default
     * square gives 6 / 6 = 1.0.
     */
    public float getPageRatio(PhotoBook book) {
        DimensionModel model = book == null ? getInstance().createDefaultDimension(false) :
                getInstance().findDimension(book.getDimensionVersion(), book.isSquare());
        return model.printPageHeight / model.printPageWidth;
    }

    /**
     * Same lookup as getPageRatio, but for a book taken from a placed order.
     */
    public float getBookPageRatio(WDOrder.PurchasedBook book) {
        DimensionModel model = book == null ? getInstance().createDefaultDimension(false) :
                getInstance().findDimension(book.getDimensionVersion(), book.isSquare());
        return model.printPageHeight / model.printPageWidth;
    }

    /**
     * Has no null check of its own, and it relies on findDimension's fallbacks for an unknown or
     * null version.
     */
    public float getPageRatioFor(boolean isSquare, String version) {
        DimensionModel model = getInstance().findDimension(version, isSquare);
        return model.printPageHeight / model.printPageWidth;
    }

    public float getCurrentPrintWidth() {
        return getPrintPageWidth(PhotoBookManager.getInstance().getCurrentBook());
    }

    /**
     * A null book yields the default rectangle width, 8.
     */
    public float getPrintPageWidth(PhotoBook book) {
        DimensionModel model = book == null ? getInstance().createDefaultDimension(false) :
                getInstance().findDimension(book.getDimensionVersion(), book.isSquare());
        return model.printPageWidth;
    }

    /**
     * A null book yields the default rectangle height, 6.
     */
    public float getPrintPageHeight(PhotoBook book) {
        DimensionModel model = book == null ? getInstance().createDefaultDimension(false) :
                getInstance().findDimension(book.getDimensionVersion(), book.isSquare());
        return model.printPageHeight;
    }

    public float getCurrentPrintHeight() {
        return getPrintPageHeight(PhotoBookManager.getInstance().getCurrentBook());
    }

    /**
     * The square and rectangle defaults differ only in printPageWidth, 6 versus 8. All bleed and
     * spine values match, and the spine ratio is 0.135 rather than parseModel's 0.0917 fallback.
     * The cover left bleed is checked against AppStrings.isUK or isIE on every call, so it follows
     * the current region.
     */
    public DimensionModel createDefaultDimension(boolean isSquare) {
        DimensionModel model = new DimensionModel();
        if (isSquare) {
            model.printPageWidth = 6.0f;
            model.printPageHeight = 6.0f;
            model.bleedCoverTop = 0.9f;
            model.bleedCoverLeft = AppStrings.isUK() || AppStrings.isIE()? 1.08f : 0.84f;
            model.bleedCoverBottom = 0.9f;
            model.bleedCoverRight = 0.95f;
            model.bleedRearTop = 0.9f;
            model.bleedRearLeft = 0.95f;
            model.bleedRearBottom = 0.9f;
            model.bleedRearRight = 0.2f;
            model.bleedOddPageTop = 0.2f;
            model.bleedOddPageLeft = 0.4f;
            model.bleedOddPageBottom = 0.2f;
            model.bleedOddPageRight = 0.26667f;
            model.bleedEvenPageTop = 0.2f;
            model.bleedEvenPageLeft = 0.26667f;
            model.bleedEvenPageBottom = 0.2f;
            model.bleedEvenPageRight = 0.4f;
            model.spineFace = "playfairdisplay-regular";
            model.spineRatio = 0.135f;
            model.spineX = 0.041f;
            model.spineY = 0.25f;
            model.spineW = 0.918f;
            model.spineH = 0.5f;
            model.version = "1.2";
        } else {
            model.printPageWidth = 8.0f;
            model.printPageHeight = 6.0f;
            model.bleedCoverTop = 0.9f;
            model.bleedCoverLeft = AppStrings.isUK() || AppStrings.isIE()? 1.08f : 0.84f;
            model.bleedCoverBottom = 0.9f;
            model.bleedCoverRight = 0.95f;
            model.bleedRearTop = 0.9f;
            model.bleedRearLeft = 0.95f;
            model.bleedRearBottom = 0.9f;
            model.bleedRearRight = 0.2f;
            model.bleedOddPageTop = 0.2f;
            model.bleedOddPageLeft = 0.4f;
            model.bleedOddPageBottom = 0.2f;
            model.bleedOddPageRight = 0.26667f;
            model.bleedEvenPageTop = 0.2f;
            model.bleedEvenPageLeft = 0.26667f;
            model.bleedEvenPageBottom = 0.2f;
            model.bleedEvenPageRight = 0.4f;
            model.spineFace = "playfairdisplay-regular";
            model.spineRatio = 0.135f;
            model.spineX = 0.041f;
            model.spineY = 0.25f;
            model.spineW = 0.918f;
            model.spineH = 0.5f;
            model.version = "1.2";
        }
        model.exceedRatio = 0.05f;

        return model;
    }


    /**
     * get drawable id for specified drawable, with a size suffix chosen by the preferred width
     * @param context context to look the drawable up in
     * @param scaledDrawable base name of the drawable
     * @param preferredWidth width in pixels
     * @param isSquare whether to look up the square variant
     * @return the drawable id, 0 if not found, -1 if context is null
     */
    public int getDrawableId(Context context, String scaledDrawable, int preferredWidth, boolean isSquare) {
        // A null context returns -1, which tells it apart from the 0 that getIdentifier returns
        // when no drawable has that name.
        if (null == context) {
            Logger.e(TAG, "getDrawableID--->context==null!");
            return -1;
        }

        // The name is the base, then a size suffix from the bucket, then "_square" for square
        // books. Example: base "cover" with a bucket 2 width on a square book looks up
        // "cover_75_square".
        StringBuilder sb = new StringBuilder(scaledDrawable);
        int bucket = getSizeBucket(preferredWidth);

        if (bucket == 1) {
            sb.append("_50");
        } else if (bucket == 2) {
            sb.append("_75");
        } else if (bucket == 3) {
            sb.append("_100");
        } else {
            sb.append("_150");
        }

        if (isSquare) {
            sb.append("_square");
        }

        // This is a runtime lookup by name, so a missing variant yields 0 rather than a build
        // error.
        int idDrawable = context.getResources().getIdentifier(sb.toString(), "drawable", context.getPackageName());
        return idDrawable;
    }

    /**
     * size bucket of a width: 1 below 125dp, 2 below 250dp, 3 below 400dp, else 4
     */
    public int getSizeBucket(int preferredWidth) {
        // The thresholds are recomputed through DisplayUtils.dipToPixels on every call. The
        // comparisons are strict, so a width exactly equal to a threshold falls into the next
        // bucket up.
        return preferredWidth < DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 125.0f) ? 1 :
            (preferredWidth < DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 250.0f) ? 2 :
                (preferredWidth < DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0f) ? 3 :
                     4));
    }

    public void applyArrangeScale(boolean isSquare, int preferredWidth, String scaleMode) {
        // Defaults isContentBased to true, so the width bucket sets the scale.
        applyArrangeScale(isSquare, preferredWidth, scaleMode, true);
    }

    /**
     * Rewrites shared static sizes on PhotoBookArrangeAdapter; any adapter code that runs
     * afterwards sees the new values. The bucket picks a scale of 0.5, 0.75, 1.0 or 1.5. With
     * isContentBased false, the scale stays 1 and the base values are kept.
     */
    public void applyArrangeScale(boolean isSquare, int preferredWidth, String scaleMode, boolean isContentBased) {
        float scale = 1;
        if (isContentBased) {
            // by size bucket
            int bucket = getSizeBucket(preferredWidth);
            if (bucket == 1) scale = 0.5f;
            else if (bucket == 2) scale = 0.75f;
            else if (bucket == 3) scale = 1.0f;
            else scale = 1.5f;
        }

        // Every field is reset to its base value before scaling, so repeated calls do not compound
        // the scale.
        if (isSquare) {
            PhotoBookArrangeAdapter.SPINE_NARROW_OFFSET = 35;
            PhotoBookArrangeAdapter.CELL_LEFT_MARGIN = 28;
            PhotoBookArrangeAdapter.TIP_MARGIN = 12;

            PhotoBookArrangeAdapter.COVER_SMALL_WIDTH = 75;
            PhotoBookArrangeAdapter.TIP_X_OFFSET = 30;
            PhotoBookArrangeAdapter.TRASH_WIDTH_OFFSET = 47;
            PhotoBookArrangeAdapter.SPINE_GAP = 28;
            PhotoBookArrangeAdapter.COVER_FULL_WIDTH = 507;
            PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT = 348;
            // Derived sizes are computed from the unscaled base values: INNER_WIDTH = 507 - 75 -
            // 47 = 385 and INNER_HEIGHT = 348 - 30 - 28 = 290.
            PhotoBookArrangeAdapter.INNER_WIDTH = PhotoBookArrangeAdapter.COVER_FULL_WIDTH - PhotoBookArrangeAdapter.COVER_SMALL_WIDTH - PhotoBookArrangeAdapter.TRASH_WIDTH_OFFSET;
            PhotoBookArrangeAdapter.INNER_HEIGHT = PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT - PhotoBookArrangeAdapter.TIP_X_OFFSET - PhotoBookArrangeAdapter.SPINE_GAP;

            // cover wide
            PhotoBookArrangeAdapter.SQ_COVER_W = 38;
            PhotoBookArrangeAdapter.SQ_COVER_H = 31;
            PhotoBookArrangeAdapter.SQ_COVER_GAP = 41;
            PhotoBookArrangeAdapter.SQ_COVER_GAP2 = 27;
            PhotoBookArrangeAdapter.WIDE_COVER_W = 467;
            PhotoBookArrangeAdapter.WIDE_COVER_H = 446;
            // For square books, WIDE_INNER_W = 467 - 38 - 41 = 388 and WIDE_INNER_H = 446 - 31 -
            // 27 = 388.
            PhotoBookArrangeAdapter.WIDE_INNER_W = PhotoBookArrangeAdapter.WIDE_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_GAP;
            PhotoBookArrangeAdapter.WIDE_INNER_H = PhotoBookArrangeAdapter.WIDE_COVER_H - PhotoBookArrangeAdapter.SQ_COVER_H - PhotoBookArrangeAdapter.SQ_COVER_GAP2;
            // add group
            PhotoBookArrangeAdapter.ADD_W = 42;
            PhotoBookArrangeAdapter.ADD_H = 41;
            PhotoBookArrangeAdapter.ADD_GAP = 38;
            PhotoBookArrangeAdapter.ADD_GAP2 = 38;
            PhotoBookArrangeAdapter.FULL_W = 467;
            PhotoBookArrangeAdapter.FULL_H = 467;
            // FULL_INNER_W = 467 - 42 - 38 = 387 and FULL_INNER_H = 467 - 41 - 38 = 388.
            PhotoBookArrangeAdapter.FULL_INNER_W = PhotoBookArrangeAdapter.FULL_W - PhotoBookArrangeAdapter.ADD_W - PhotoBookArrangeAdapter.ADD_GAP;
            PhotoBookArrangeAdapter.FULL_INNER_H = PhotoBookArrangeAdapter.FULL_H - PhotoBookArrangeAdapter.ADD_H - PhotoBookArrangeAdapter.ADD_GAP2;
            PhotoBookArrangeAdapter.TOP_OFFSET = 52;

            // tiny gap
            PhotoBookArrangeAdapter.TINY_GAP = 10;
            PhotoBookArrangeAdapter.TINY_GAP2 = 7;
            PhotoBookArrangeAdapter.TINY_GAP3 = 10;
            PhotoBookArrangeAdapter.TINY_GAP4 = 13;
            PhotoBookArrangeAdapter.BIG_W = 552;
            PhotoBookArrangeAdapter.BIG_H = 552;
        } else {
            // The first group matches the square branch; rectangle books differ only in the cover
            // wide, add group, tiny gap and BIG values.
            PhotoBookArrangeAdapter.SPINE_NARROW_OFFSET = 35;
            PhotoBookArrangeAdapter.CELL_LEFT_MARGIN = 28;
            PhotoBookArrangeAdapter.TIP_MARGIN = 12;

            PhotoBookArrangeAdapter.COVER_SMALL_WIDTH = 75;
            PhotoBookArrangeAdapter.TIP_X_OFFSET = 30;
            PhotoBookArrangeAdapter.TRASH_WIDTH_OFFSET = 47;
            PhotoBookArrangeAdapter.SPINE_GAP = 28;
            PhotoBookArrangeAdapter.COVER_FULL_WIDTH = 507;
            PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT = 348;
            PhotoBookArrangeAdapter.INNER_WIDTH = PhotoBookArrangeAdapter.COVER_FULL_WIDTH - PhotoBookArrangeAdapter.COVER_SMALL_WIDTH - PhotoBookArrangeAdapter.TRASH_WIDTH_OFFSET;
            PhotoBookArrangeAdapter.INNER_HEIGHT = PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT - PhotoBookArrangeAdapter.TIP_X_OFFSET - PhotoBookArrangeAdapter.SPINE_GAP;

            // cover wide
            PhotoBookArrangeAdapter.SQ_COVER_W = 38;
            PhotoBookArrangeAdapter.SQ_COVER_H = 30;
            PhotoBookArrangeAdapter.SQ_COVER_GAP = 39;
            PhotoBookArrangeAdapter.SQ_COVER_GAP2 = 28;
            PhotoBookArrangeAdapter.WIDE_COVER_W = 465;
            PhotoBookArrangeAdapter.WIDE_COVER_H = 348;
            // WIDE_INNER_W = 465 - 38 - 39 = 388 and WIDE_INNER_H = 348 - 30 - 28 = 290.
            PhotoBookArrangeAdapter.WIDE_INNER_W = PhotoBookArrangeAdapter.WIDE_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_W - PhotoBookArrangeAdapter.SQ_COVER_GAP;
            PhotoBookArrangeAdapter.WIDE_INNER_H = PhotoBookArrangeAdapter.WIDE_COVER_H - PhotoBookArrangeAdapter.SQ_COVER_H - PhotoBookArrangeAdapter.SQ_COVER_GAP2;
            // add group
            PhotoBookArrangeAdapter.ADD_W = 40;
            PhotoBookArrangeAdapter.ADD_H = 30;
            PhotoBookArrangeAdapter.ADD_GAP = 37;
            PhotoBookArrangeAdapter.ADD_GAP2 = 28;
            PhotoBookArrangeAdapter.FULL_W = 465;
            PhotoBookArrangeAdapter.FULL_H = 348;
            // FULL_INNER_W = 465 - 40 - 37 = 388 and FULL_INNER_H = 348 - 30 - 28 = 290.
            PhotoBookArrangeAdapter.FULL_INNER_W = PhotoBookArrangeAdapter.FULL_W - PhotoBookArrangeAdapter.ADD_W - PhotoBookArrangeAdapter.ADD_GAP;
            PhotoBookArrangeAdapter.FULL_INNER_H = PhotoBookArrangeAdapter.FULL_H - PhotoBookArrangeAdapter.ADD_H - PhotoBookArrangeAdapter.ADD_GAP2;
            PhotoBookArrangeAdapter.TOP_OFFSET = 52;

            // tiny gap
            PhotoBookArrangeAdapter.TINY_GAP = 7;
            PhotoBookArrangeAdapter.TINY_GAP2 = 4;
            PhotoBookArrangeAdapter.TINY_GAP3 = 7;
            PhotoBookArrangeAdapter.TINY_GAP4 = 10;
            PhotoBookArrangeAdapter.BIG_W = 550;
            PhotoBookArrangeAdapter.BIG_H = 417;
        }

        // apply scale
        try {
            // An exact scale of 1 returns early and leaves the base values just written.
            if (Float.compare(scale, 1) == 0) return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The derived inner sizes are scaled along with their parts rather than recomputed. A
        // compound multiply casts the result back to each field's own type; for example, at bucket
        // 4, INNER_WIDTH 385 becomes 577.5 before that cast.
        PhotoBookArrangeAdapter.SPINE_NARROW_OFFSET *= scale;
        PhotoBookArrangeAdapter.CELL_LEFT_MARGIN *= scale;
        PhotoBookArrangeAdapter.TIP_MARGIN *= scale;

        PhotoBookArrangeAdapter.COVER_SMALL_WIDTH *= scale;
        PhotoBookArrangeAdapter.TIP_X_OFFSET *= scale;
        PhotoBookArrangeAdapter.TRASH_WIDTH_OFFSET *= scale;
        PhotoBookArrangeAdapter.SPINE_GAP *= scale;
        PhotoBookArrangeAdapter.COVER_FULL_WIDTH *= scale;
        PhotoBookArrangeAdapter.PAGE_FULL_HEIGHT *= scale;
        PhotoBookArrangeAdapter.INNER_WIDTH *= scale;
        PhotoBookArrangeAdapter.INNER_HEIGHT *= scale;

        // cover wide
        PhotoBookArrangeAdapter.SQ_COVER_W *= scale;
        PhotoBookArrangeAdapter.SQ_COVER_H *= scale;
        PhotoBookArrangeAdapter.SQ_COVER_GAP *= scale;
        PhotoBookArrangeAdapter.SQ_COVER_GAP2 *= scale;
        PhotoBookArrangeAdapter.WIDE_COVER_W *= scale;
        PhotoBookArrangeAdapter.WIDE_COVER_H *= scale;
        PhotoBookArrangeAdapter.WIDE_INNER_W *= scale;
        PhotoBookArrangeAdapter.WIDE_INNER_H *= scale;
        // add group
        PhotoBookArrangeAdapter.ADD_W *= scale;
        PhotoBookArrangeAdapter.ADD_H *= scale;
        PhotoBookArrangeAdapter.ADD_GAP *= scale;
        PhotoBookArrangeAdapter.ADD_GAP2 *= scale;
        PhotoBookArrangeAdapter.FULL_W *= scale;
        PhotoBookArrangeAdapter.FULL_H *= scale;
        PhotoBookArrangeAdapter.FULL_INNER_W *= scale;
        PhotoBookArrangeAdapter.FULL_INNER_H *= scale;
        PhotoBookArrangeAdapter.TOP_OFFSET *= scale;

        // tiny gap
        PhotoBookArrangeAdapter.TINY_GAP *= scale;
        PhotoBookArrangeAdapter.TINY_GAP2 *= scale;
        PhotoBookArrangeAdapter.TINY_GAP3 *= scale;
        PhotoBookArrangeAdapter.TINY_GAP4 *= scale;
        PhotoBookArrangeAdapter.BIG_W *= scale;
        PhotoBookArrangeAdapter.BIG_H *= scale;
    }

    /**
     * Lays out the spine text slot from the current book's dimension model. findDimension never
     * returns null, so the geometry is skipped only when there is no current book. Color, alpha,
     * alignment, kind and editability are fixed for every book.
     */
    public PageLayout buildSpineCaption() {
        PhotoBook book = PhotoBookManager.getInstance().getCurrentBook();
        DimensionModel model = book != null ? getInstance().findDimension(book.getDimensionVersion(), book.isSquare()) : null;

        PageLayout caption = new PageLayout();
        caption.title = "spine_slot";
        if (null != model) {
            caption.x = model.spineX;
            caption.y = model.spineY;
            caption.width = model.spineW;
            caption.height = model.spineH;
            caption.ratio = model.spineRatio;
            caption.fontFace = model.spineFace;
        }
        // The spine text is always white, fully opaque, aligned to the top left and not editable.
        caption.color = "#ffffff";
        caption.alpha = 1;
        caption.textAlign = WDCaption.TextAlign.LEFT;
        caption.verticalAlign = WDCaption.VerticalAlign.TOP;
        caption.socialKind = TextSlot.SocialKind.Normal;
        caption.editable = false;

        return caption;
    }
}
