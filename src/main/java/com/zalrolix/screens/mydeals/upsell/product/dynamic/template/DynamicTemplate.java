/*
 * Holds one parsed template of either type. It is filled field by field through setters and public
 * fields, then read by pages and lookups. Layouts are found in two ways: getLayout by exact id,
 * and getLayoutForShape by a substring of the shape name, falling back first to the default layout
 * and then to the first one.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.FontSpec;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A product template (FG or UTD): its page size, layouts, fonts, colours and overlays, parsed by
 * DynamicTemplateParser and kept by TemplateManager.
 */
public class DynamicTemplate {
    public static final String KEY_SUBPRODUCT_ID = "subproduct_id";
    public static final String KEY_SCALE = "scale";
    public static final String KEY_TITLE = "title";

    /**
     * Fixed at construction; everything else may change after.
     */
    private final TemplateManager.TemplateType type;
    public String id;
    public JSONObject json;
    public String description;
    public int subproductId;
    public int sortOrder;
    public int width;
    public int height;
    /**
     * Public and mutable; getLayouts returns this same list, and both lookups scan it in order.
     */
    public ArrayList<TemplateLayout> layouts = new ArrayList<>();

    private String version;
    private String title;
    private String combineType;
    private String defaultLayoutId;
    private int layer;
    private int index;
    private boolean autoRotateLayout;
    private HashMap<String, Overlay> overlays = new HashMap<>();
    /**
     * Starts empty rather than null, like overlays, fonts and sizes, so readers can loop before
     * anything is set.
     */
    private int[] textColors = new int[0];
    private ArrayList<FontSpec> fonts = new ArrayList<>();
    private List<DynamicTemplateSize> sizes = new ArrayList<>();
    /**
     * Never replaced; callers fill it through the list getImageIds returns.
     */
    private final List<String> imageIds = new ArrayList<>();

    public DynamicTemplate(TemplateManager.TemplateType type) {
        this.type = type;
    }

    public TemplateManager.TemplateType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The name sizes are keyed by ("name--size"): the template id. */
    public String getTemplateName() {
        // Returns the id, the same value getId gives.
        return id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public void setCombineType(String combineType) {
        this.combineType = combineType;
    }

    public String getCombineType() {
        return combineType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setAutoRotateLayout(boolean autoRotateLayout) {
        this.autoRotateLayout = autoRotateLayout;
    }

    /** A template that rotates its layouts picks the layout by the photo's shape. */
    public boolean isShapeBased() {
        return autoRotateLayout;
    }

    public void setDefaultLayoutId(String defaultLayoutId) {
        this.defaultLayoutId = defaultLayoutId;
    }

    public String getDefaultLayoutKey() {
        // Null until setDefaultLayoutId is called; MDUpsellTemplateActivity passes this straight
        // to a new item as its layout id.
        return defaultLayoutId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ArrayList<TemplateLayout> getLayouts() {
        return layouts;
    }

    public List<String> getImageIds() {
        return imageIds;
    }

    public void setOverlays(HashMap<String, Overlay> overlays) {
        this.overlays = overlays;
    }

    public HashMap<String, Overlay> getOverlays() {
        return overlays;
    }

    public void setTextColors(int[] textColors) {
        this.textColors = textColors;
    }

    public int[] getTextColors() {
        return textColors;
    }

    public void setFonts(ArrayList<FontSpec> fonts) {
        this.fonts = fonts;
    }

    public ArrayList<FontSpec> getFonts() {
        return fonts;
    }

    public void setSizes(List<DynamicTemplateSize> sizes) {
        this.sizes = sizes;
    }

    public List<DynamicTemplateSize> getSizes() {
        return sizes;
    }

    /** The layout with the given key, or null. */
    public TemplateLayout getLayout(String key) {
        // The first layout whose id equals the key wins; a null key never matches.
        for (TemplateLayout layout : layouts) {
            if (layout.id != null && layout.id.equals(key)) {
                return layout;
            }
        }
        return null;
    }

    /**
     * The layout for a photo of the given shape ("square", "landscape" or "portrait", as
     * ImageShapeUtils.getImageShape gives it): the first whose key names the shape, else the
     * default layout, else the first.
     */
    public TemplateLayout getLayoutForShape(String shape) {
        if (shape != null) {
            // Lowercasing with Locale.US keeps the comparison free of locale-specific case rules.
            String wanted = shape.toLowerCase(Locale.US);
            for (TemplateLayout layout : layouts) {
                // A substring match, first in list order: shape "Portrait" against layouts
                // "landscape_1" and "portrait_2" picks portrait_2.
                if (layout.id != null && layout.id.toLowerCase(Locale.US).contains(wanted)) {
                    return layout;
                }
            }
        }
        // Reached with a null shape or no match; if the default id is unset or unknown the first
        // layout is used, and with no layouts at all the result is null.
        TemplateLayout layout = getLayout(defaultLayoutId);
        if (layout == null && !layouts.isEmpty()) {
            layout = layouts.get(0);
        }
        return layout;
    }
}
