/*
 * Turns JSON template descriptions into DynamicTemplate objects and stores them in the
 * TemplateManager singleton's maps under a product type, so nothing is returned to callers. Two
 * input formats are handled. FG templates list subproducts whose media areas use pixel
 * coordinates; these are divided by a page size taken from a SKU or a variant. UTD templates give
 * layouts whose photo, text and png slots are already fractions of the page, along with fonts,
 * overlays, colors and sizes. parseFromFGTemplate drives parseSubProductJson, which sets the page
 * size before calling parseMediaJson for each area; refreshGiftBlanketTemplatesIfEmpty hands the
 * build to TemplateManager instead.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.alnoro.wrenda.commonlibrary.tools.color.ColorUtils;
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonHelper;
import com.alnoro.wrenda.commonlibrary.tools.number.NumberUtils;
import com.zalrolix.common.FontManager;
import com.zalrolix.screens.mydeals.upsell.UpsellCatalog;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.FontSpec;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.TextArea;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.TextSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods, which write their results into the TemplateManager singleton rather
 * than returning them.
 */
public class DynamicTemplateParser {
    /**
     * Only the first SKU's type is checked, so productInfo must hold at least one SKU. When that
     * type is giftblanket and no templates are stored for it, TemplateManager builds them from the
     * DynamicPCU registered under the same type, using TemplateManager's base URL.
     */
    public static void refreshGiftBlanketTemplatesIfEmpty(UpsellCatalog.ProductInfo productInfo) {
        UpsellCatalog.SkuInfo sku = (UpsellCatalog.SkuInfo) productInfo.getSkus().get(0);
        String productType = sku.getType();
        if (!"giftblanket".equals(productType)) {
            return;
        }
        // The lookup gives null when nothing has ever been stored for this type, and that is
        // treated the same as an empty map.
        HashMap<String, DynamicTemplate> templates = (HashMap<String, DynamicTemplate>) TemplateManager.getInstance().getTemplates().get(productType);
        if (templates == null || templates.isEmpty()) {
            // With no PCU for the type there is nothing to build from, so the templates are left
            // empty.
            DynamicPCUManager.DynamicPCU dynamicPCU = (DynamicPCUManager.DynamicPCU) DynamicPCUManager.getInstance().getPcus().get(productType);
            if (dynamicPCU == null) {
                return;
            }
            TemplateManager.getInstance().buildFromPcu(TemplateManager.getInstance().getBaseUrl(), productType, sku, dynamicPCU);
        }
    }

    /**
     * Subproducts are required. Variants are optional, but a SKU or at least one variant must be
     * present so pages can be sized. Each subproduct becomes one FG DynamicTemplate keyed by its
     * subproduct id. Any early return leaves the templates already stored for productType
     * unchanged.
     */
    public static void parseFromFGTemplate(final JSONObject fgTemplate, String productType, UpsellCatalog.SkuInfo sku) {
        if (fgTemplate == null) {
            return;
        }
        JSONArray subproductsArray = fgTemplate.optJSONArray("subproducts");
        if (subproductsArray == null || subproductsArray.length() <= 0) {
            return;
        }
        JSONArray variantsArray = fgTemplate.optJSONArray("variants");
        HashMap<String, VariantInfo> variants = new HashMap<>();
        if (variantsArray != null && variantsArray.length() > 0) {
            // Each variant is keyed by its identifier, so a later variant with the same identifier
            // replaces an earlier one. Missing fields fall back to empty strings and zero pixel
            // sizes.
            for (int i = 0; i < variantsArray.length(); i++) {
                JSONObject json = variantsArray.optJSONObject(i);
                VariantInfo variantInfo = new VariantInfo();
                variantInfo.id = json.optString("id");
                variantInfo.sku = json.optString("sku");
                variantInfo.variantId = json.optString("variant_id");
                variantInfo.identifier = json.optString("identifier");
                variantInfo.photoUrl = json.optString("photo_url");
                variantInfo.imageWidth = json.optInt("image_width_px");
                variantInfo.imageHeight = json.optInt("image_height_px");

                variants.put(variantInfo.identifier, variantInfo);
            }
        }
        // Without a SKU or any variant there is no pixel size to divide media coordinates by, so
        // nothing is parsed.
        if (sku == null && variants.isEmpty()) {
            return;
        }

        // Loop through the subproducts
        HashMap<String, DynamicTemplate> dicFGTemplates = new HashMap<>();
        for (int i = 0; i < subproductsArray.length(); i++) {
            JSONObject subproductJson = subproductsArray.optJSONObject(i);
            String subproductId = subproductJson.optString("subproduct_id");
            String defaultVariantIdentifier = subproductJson.optString("default_variant_identifier");

            VariantInfo defaultVariant;
            // A SKU takes precedence: its width and height strings, parsed by NumberUtils, size
            // every subproduct, and variants are ignored. Otherwise the variant named by
            // default_variant_identifier is used. An unknown identifier falls back to whichever
            // variant the HashMap yields first. The map cannot be empty here because of the
            // earlier return.
            if (sku != null) {
                defaultVariant = new VariantInfo();
                defaultVariant.imageWidth = NumberUtils.stringToInt(sku.getWidth());
                defaultVariant.imageHeight = NumberUtils.stringToInt(sku.getHeight());
            } else {
                if (!variants.containsKey(defaultVariantIdentifier)) {
                    defaultVariant = variants.values().iterator().next();
                } else {
                    defaultVariant = variants.get(defaultVariantIdentifier);
                }
            }
            DynamicTemplate subTemplate = new DynamicTemplate(TemplateManager.TemplateType.FGTemplate);
            subTemplate.setId(subproductId);
            // Subproducts that share an id overwrite one another, and the last one parsed wins.
            dicFGTemplates.put(subproductId, subTemplate);
            parseSubProductJson(subTemplate, subproductJson, defaultVariant);
        }
        // This replaces the whole map previously stored for productType instead of merging into
        // it.
        TemplateManager.getInstance().getTemplates().put(productType, dicFGTemplates);
    }

    /**
     * Resets the template's layouts, then builds a single page layout from the subproduct's media
     * areas, sized from variantInfo's pixel dimensions. Any exception is printed and swallowed,
     * which can leave the template partly filled. variantInfo is only read when media areas exist.
     */
    public static void parseSubProductJson(DynamicTemplate dynamicTemplate, JSONObject json, VariantInfo variantInfo) {
        try {
            dynamicTemplate.json = json;
            dynamicTemplate.description = "";
            dynamicTemplate.subproductId = json.optInt(DynamicTemplate.KEY_SUBPRODUCT_ID);
            dynamicTemplate.setLayer(json.optInt("layer"));
            dynamicTemplate.setCombineType(json.optString("combine_type"));
            dynamicTemplate.sortOrder = json.optInt("sort");
            // The default layout id is the template's own id, which is also given to the page
            // layout below, so the single page becomes the default.
            dynamicTemplate.setDefaultLayoutId(dynamicTemplate.id);

            // Clearing first means parsing the same template again replaces its page instead of
            // appending a second one.
            dynamicTemplate.getLayouts().clear();
            JSONArray mediaAreas = json.optJSONArray("media_areas");
            // Without media areas the template keeps no layouts and its width and height are not
            // set here.
            if (mediaAreas != null && mediaAreas.length() > 0) {
                JSONArray styles = json.optJSONArray("styles");
                JSONObject style = null;
                // Only the first style is used, for both the customize URL and the text color.
                if (styles != null && styles.length() > 0) {
                    style = styles.optJSONObject(0);
                }
                boolean isPortrait = JsonHelper.optBoolean(json, "portrait", false);

                // Orientation decides which side is the width, whatever order the variant reports
                // them in. For example, a 4000x3000 image gives a 3000-wide, 4000-high page when
                // portrait, and a 4000-wide, 3000-high page otherwise.
                int pageSizePixelW = isPortrait ? Math.min(variantInfo.imageHeight, variantInfo.imageWidth) : Math.max(variantInfo.imageHeight, variantInfo.imageWidth);
                int pageSizePixelH = isPortrait ? Math.max(variantInfo.imageHeight, variantInfo.imageWidth) : Math.min(variantInfo.imageHeight, variantInfo.imageWidth);
                // These must be set before parseMediaJson runs, because it reads
                // dynamicTemplate.width and height to normalize every coordinate.
                dynamicTemplate.setWidth(pageSizePixelW);
                dynamicTemplate.setHeight(pageSizePixelH);

                // Page
                TemplateLayout page = new TemplateLayout();
                page.id = dynamicTemplate.id;
                if (style != null) {
                    page.customizeUrl = style.optString("customize_url");
                }
                page.previewUrl = json.optString("preview_url");

                // overlay
                page.overlayName = isPortrait ? "overlay_30x40_portrait" : "overlay_30x40_landscape";
                dynamicTemplate.getLayouts().add(page);

                // Range
                List<String> slotIds = new ArrayList<>();
                // parseMediaJson adds image ids to the template itself, so the image ids come
                // first in getImageIds. Text slot ids are collected here and appended after the
                // optional customize slot.
                for (int i = 0; i < mediaAreas.length(); i++) {
                    // Media
                    JSONObject media = mediaAreas.optJSONObject(i);
                    String slotId = parseMediaJson(dynamicTemplate, page, media, style, isPortrait);
                    if (!TextUtils.isEmpty(slotId)) {
                        slotIds.add(slotId);
                    }
                }
                // A non-empty customize_url gives the page one png slot covering it entirely
                // (origin 0,0, size 1,1 in page fractions), with the template's id. This slot
                // replaces any png slots already on the page, and its id goes into the image ids
                // after the image slots.
                if (style != null) {
                    String customizeUrl = style.optString("customize_url");
                    if (!TextUtils.isEmpty(customizeUrl)) {
                        page.pngSlots.clear();
                        // Slot
                        PngSlot pageSlot = new PngSlot();
                        pageSlot.id = dynamicTemplate.id;
                        pageSlot.path = customizeUrl;
                        pageSlot.x = 0;
                        pageSlot.y = 0;
                        pageSlot.width = 1;
                        pageSlot.height = 1;
                        page.pngSlots.add(pageSlot);
                        dynamicTemplate.getImageIds().add(pageSlot.id);
                    }
                }
                // Text slot ids are appended last, so the order in getImageIds is: image slots,
                // then the customize slot, then text slots.
                if (slotIds.size() > 0) {
                    dynamicTemplate.getImageIds().addAll(slotIds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts one media area from pixels into fractions of the page size and adds it to the page.
     * It returns the text slot's id for a placed text area. It returns null for images, flex text,
     * other types, or after a caught exception. For example, position_x 300 on a 3000-pixel page
     * gives x 0.1. A zero page size gives infinite or NaN fractions, because the division is done
     * in float and does not throw.
     */
    protected static String parseMediaJson(DynamicTemplate dynamicTemplate, TemplateLayout page, JSONObject media, JSONObject style, boolean isPortrait) {
        String slotId = null;

        try {
            int pageW = dynamicTemplate.width;
            int pageH = dynamicTemplate.height;
            String type = media.optString("type");
            if ("image".equals(type)) {
                ImageSlot imageSlot = new ImageSlot();
                imageSlot.id = media.optString("id");
                imageSlot.x = (float) media.optDouble("position_x", 0) / pageW;
                imageSlot.y = (float) media.optDouble("position_y", 0) / pageH;
                imageSlot.width = (float) media.optDouble("width", 0) / pageW;
                imageSlot.height = (float) media.optDouble("height", 0) / pageH;
                // A missing scale defaults to 1.0, and it is copied as given rather than
                // normalized.
                imageSlot.scale = (float) media.optDouble(DynamicTemplate.KEY_SCALE, 1.0);
                imageSlot.mirrorName = media.optString("mirror_name");
                page.getPhotoSlots().add(imageSlot);
                dynamicTemplate.getImageIds().add(imageSlot.id);
            } else if ("text".equals(type)) {
                // Slot
                TextSlot textSlot = new TextSlot();
                textSlot.id = media.optString("id");
                textSlot.maxCharLength = media.optInt("max_char_length");
                // Unlike in UTD text slots, maxH is fixed at the full value and is not read from
                // the JSON.
                textSlot.maxH = 1.0f;
                // The single font field fills both the font name and the font URL.
                textSlot.font = media.optString("font");
                textSlot.fontUrl = media.optString("font");
                textSlot.replacementText = media.optString("replacement_text");
                // Letter spacing is given in pixels and is expressed as a fraction of the page
                // width.
                textSlot.letterSpacing = (float) media.optDouble("letter_spacing", 0.0) / pageW;
                // Text color is taken only from the first style; a malformed hex is printed and
                // skipped, which leaves the slot's default color.
                if (style != null) {
                    try {
                        textSlot.color = ColorUtils.colorWithHexString(style.optString("text_color"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                textSlot.wrap = true;
                // A missing alignment means center; values other than 0, 1 or 2 leave align at the
                // TextSlot default.
                int alignment = media.optInt("alignment", 1);
                switch (alignment) {
                    case 0:
                        textSlot.align = "left";
                        break;
                    case 1:
                        textSlot.align = "center";
                        break;
                    case 2:
                        textSlot.align = "right";
                        break;
                }

                // TextArea
                TextArea textArea = new TextArea();
                float textX = (float) media.optDouble("position_x", 0);
                float textY = (float) media.optDouble("position_y", 0);
                // A missing width or height defaults to the full page dimension, which becomes the
                // fraction 1 below.
                float textW = (float) media.optDouble("width", pageW);
                float textH = (float) media.optDouble("height", pageH);
                String special = media.optString("special");

                // Flexible text areas are not supported
                if ("flex".equals(special)) {
                    return slotId;
                }
                textSlot.maxLine = media.optInt("number_of_lines");
                textArea.x = textX / pageW;
                textArea.y = textY / pageH;
                textArea.width = textW / pageW;
                textArea.height = textH / pageH;
                textSlot.area = textArea;
                textSlot.x = textArea.x;
                textSlot.y = textArea.y;
                textSlot.width = textArea.width;
                textSlot.height = textArea.height;
                textSlot.flexible = false;
                // When size is missing, the font size equals the area height, so the one-line
                // check below fails and maxHeight stays 1.0.
                float font_size = (float) media.optDouble("size", textH);

                // If one line (1.204 times the font size) fits in the area, the slot shrinks to
                // that line height and is centered vertically, while the area keeps its full size.
                // Example: on a 4000-pixel-high page with textY 1000, textH 400 and size 200, the
                // line is 240.8 high, so height is 0.0602 and y is 0.25 + 79.6/4000 = 0.2699.
                if (font_size > 0 && font_size * 1.204f < textH) {
                    textSlot.height = 1.204f * font_size / pageH;
                    textSlot.y = textArea.y + (textH - 1.204f * font_size) / 2 / pageH;
                    textSlot.topSpacing = 0.01f;
                    textSlot.maxHeight = 0.98f;
                } else {
                    textSlot.maxHeight = 1.0f;
                }

                page.getTextSlots().add(textSlot);
                slotId = textSlot.id;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return slotId;
    }

    /**
     * Each top-level entry of templatesJson becomes a UTD DynamicTemplate keyed by that entry's
     * key. Slot coordinates are stored as given fractions: positions default to 0 and sizes to 1.
     * Two maps are stored for productType, replacing earlier ones: templates by entry key, and
     * templates by name and size. If no entries are visited, empty maps are stored.
     */
    public static void parseFromUTDTemplate(final JSONObject templatesJson, final String productType, final String baseUrl, final JSONObject utdJson) {

        // Templates keyed by "templateName--size", built from 'sizes'
        final HashMap<String, DynamicTemplate> sizeTemplates = new HashMap<>(); // <String(templateName--size), DynamicTemplate>
        final HashMap<String, DynamicTemplate> utdTemplates = new HashMap<>(); // <template key, DynamicTemplate>
        // The callback's key is used only as the map key; the id read from inside the item is what
        // feeds the index lookup and the png paths.
        JsonHelper.iteratorJSON(templatesJson, new JsonHelper.IterateItem() {
            @Override
            public void itemCallback(JSONObject item, String key) {
                if (item == null) {
                    return;
                }

                // DynamicTemplate
                DynamicTemplate dynamicTemplate = new DynamicTemplate(TemplateManager.TemplateType.UTDTemplate);
                dynamicTemplate.setId(item.optString("id"));
                dynamicTemplate.setVersion(item.optString("ver"));
                dynamicTemplate.setAutoRotateLayout(JsonHelper.optBoolean(item, "is_auto_rotate_layout", false));
                dynamicTemplate.setDefaultLayoutId(item.optString("default_layout_id"));
                if (utdJson != null) {
                    // The index is read from the UTD JSON under the template's own id, and only
                    // when a UTD JSON is given.
                    dynamicTemplate.setIndex(utdJson.optInt(dynamicTemplate.getId()));
                }
                dynamicTemplate.setTitle(item.optString(DynamicTemplate.KEY_TITLE));
                JSONObject jsonOverlays = item.optJSONObject("overlays");
                // Overlays are keyed by their JSON name, and each one is built by
                // Overlay.fromJson.
                if (jsonOverlays != null && jsonOverlays.length() > 0) {
                    HashMap<String, Overlay> overlays = new HashMap<>();
                    JSONArray names = jsonOverlays.names();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.optString(i);
                        overlays.put(name, Overlay.fromJson(jsonOverlays.optJSONObject(name)));
                    }
                    dynamicTemplate.setOverlays(overlays);
                }
                // Colors keep the array order, so the index in text_colors is the index in the
                // stored int array.
                JSONArray hexColors = item.optJSONArray("text_colors");
                if (hexColors != null) {
                    int[] textColors = new int[hexColors.length()];
                    for (int j = 0; j < hexColors.length(); j++) {
                        String hexRgbColor = hexColors.optString(j);
                        textColors[j] = ColorUtils.colorWithHexString(hexRgbColor);
                    }
                    dynamicTemplate.setTextColors(textColors);
                }
                JSONObject fontsJson = item.optJSONObject("fonts");
                if (fontsJson != null) {
                    JSONArray fontNames = fontsJson.names();
                    // Each font entry becomes a FontSpec whose display name copies its name. Fonts
                    // that report they are not loaded are queued with FontManager by URL. A
                    // failing entry is printed and skipped while the rest continue. Fonts are set
                    // only when at least one name exists.
                    if (fontNames != null && fontNames.length() > 0) {
                        ArrayList<FontSpec> fonts = new ArrayList<>();
                        for (int j = 0; j < fontNames.length(); j++) {
                            try {
                                JSONObject f = fontsJson.optJSONObject(fontNames.get(j).toString());
                                if (f != null) {
                                    FontSpec font = new FontSpec.Builder()
                                            .name(f.optString("name"))
                                            .displayName(f.optString("name"))
                                            .face(f.optString("face"))
                                            .faceUrlSmall(f.optString("face_url_s"))
                                            .textTracking(f.optInt("text_tracking", 0))
                                            .faceUrl(f.optString("face_url"))
                                            .sort(f.optInt("sort"))
                                            .textScale((float) f.optDouble("text_scale_android", 1.0))
                                            .textTopOffset((float) f.optDouble("text_top_offset_android", 0.0))
                                            .editFontSize(f.optInt("edit_font_size_android"))
                                            .textSpacing((float) f.optDouble("text_spacing_android", 0.0))
                                            .lineSpacing((float) f.optDouble("line_spacing_android", 0.0))
                                            .textPaddingScale((float) f.optDouble("text_padding_scale_android", 0.0))
                                            .charRanges(f.optString("char_ranges"))
                                            .build();
                                    fonts.add(font);

                                    if (!font.isLoaded()) {
                                        FontManager.getInstance().addFont(font.getFontUrl());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        dynamicTemplate.setFonts(fonts);
                    }

                }

                // Sizes
                JSONArray jsonSizes = item.optJSONArray("sizes");
                // Each size is deserialized with the shared Gson instance. The same template is
                // registered once per size under templateName--size, so a template with two sizes
                // appears twice in sizeTemplates. A key repeated across templates keeps the last
                // one.
                if (jsonSizes != null) {
                    List<DynamicTemplateSize> dynamicTemplateSizes = new ArrayList<>();
                    for (int i = 0; i < jsonSizes.length(); i++) {
                        JSONObject sizeJson = jsonSizes.optJSONObject(i);
                        Gson gson = GsonHolder.getGsonInstance();
                        DynamicTemplateSize templateSize = gson.fromJson(sizeJson.toString(), DynamicTemplateSize.class);
                        sizeTemplates.put(dynamicTemplate.getTemplateName() + "--" + templateSize.getSize(), dynamicTemplate);
                        dynamicTemplateSizes.add(templateSize);
                    }
                    dynamicTemplate.setSizes(dynamicTemplateSizes);
                }

                // The nested callbacks capture this reference to build png and candidate paths
                // from the template id.
                final DynamicTemplate finalDynamicTemplate = dynamicTemplate;
                JSONObject layoutsJson = item.optJSONObject("layouts");
                final ArrayList<TemplateLayout> layouts = new ArrayList<>();
                // Each layout's JSON key becomes its id, and layouts are listed in the order the
                // iterator visits them.
                JsonHelper.iteratorJSON(layoutsJson, new JsonHelper.IterateItem() {
                    @Override
                    public void itemCallback(JSONObject layoutJson, String key) {
                        if (layoutJson == null) {
                            return;
                        }

                        // TemplateLayout
                        TemplateLayout layout = new TemplateLayout();
                        layout.previewUrl = layoutJson.optString("thumbnail");
                        layout.overlayName = layoutJson.optString("overlay");;
                        layout.id = key;

                        // PhotoSlots
                        JSONObject photoslotsJson = layoutJson.optJSONObject("photoslots");
                        ArrayList<ImageSlot> photoSlots = new ArrayList<>();
                        // Photo slot coordinates are fractions as given. A slot without x, y, w or
                        // h covers the whole layout, and need_width and need_height default to 0.
                        JsonHelper.iteratorJSON(photoslotsJson, new JsonHelper.IterateItem() {
                            @Override
                            public void itemCallback(JSONObject photoSlotJson, String key) {
                                if (photoSlotJson == null) {
                                    return;
                                }

                                ImageSlot imageSlot = new ImageSlot();
                                imageSlot.id = key;
                                imageSlot.x = (float) photoSlotJson.optDouble("x", 0.0);
                                imageSlot.y = (float) photoSlotJson.optDouble("y", 0.0);
                                imageSlot.width = (float) photoSlotJson.optDouble("w", 1.0);
                                imageSlot.height = (float) photoSlotJson.optDouble("h", 1.0);
                                imageSlot.needWidth = photoSlotJson.optInt("need_width", 0);
                                imageSlot.needHeight = photoSlotJson.optInt("need_height", 0);
                                imageSlot.scale = (float) photoSlotJson.optDouble("add_image_scale", 1.0);
                                imageSlot.mirrorName = photoSlotJson.optString("mirror_name");
                                photoSlots.add(imageSlot);
                            }
                        });
                        layout.photoSlots = photoSlots;

                        // TextSlots
                        JSONObject textslotsJson = layoutJson.optJSONObject("textslots");
                        ArrayList<TextSlot> textSlots = new ArrayList<>();
                        JsonHelper.iteratorJSON(textslotsJson, new JsonHelper.IterateItem() {
                            @Override
                            public void itemCallback(JSONObject textSlotJson, String key) {
                                if (textSlotJson == null) {
                                    return;
                                }

                                TextSlot textSlot = new TextSlot();
                                textSlot.x = (float) textSlotJson.optDouble("x", 0.0);
                                textSlot.y = (float) textSlotJson.optDouble("y", 0.0);
                                textSlot.width = (float) textSlotJson.optDouble("w", 1.0);
                                textSlot.height = (float) textSlotJson.optDouble("h", 1.0);
                                textSlot.id = key;
                                textSlot.text = textSlotJson.optString("str");
                                textSlot.font = textSlotJson.optString("face");
                                textSlot.fontUrl = textSlotJson.optString("face_url");
                                textSlot.maxH = (float) textSlotJson.optDouble("max_h", 1.0);
                                textSlot.ref = textSlotJson.optString("ref");
                                textSlot.replacementText = textSlotJson.optString("place_holder");
                                // Align is assigned only when the key is present, so an absent key
                                // keeps TextSlot's own default.
                                if (textSlotJson.has("align")) {
                                    // only init align if present
                                    textSlot.align = textSlotJson.optString("align");
                                }
                                textSlot.color = ColorUtils.colorWithHexString(textSlotJson.optString("color"));
                                // A missing max_count gives -1 here, whereas FG text slots fall
                                // back to 0.
                                textSlot.maxCharLength = textSlotJson.optInt("max_count", -1);
                                textSlot.maxLine = textSlotJson.optInt("max_line");
                                // max_h fills both maxH and maxHeight, and both default to 1.0.
                                textSlot.maxHeight = (float) textSlotJson.optDouble("max_h", 1.0);
                                textSlot.lineSpacing = (float) textSlotJson.optDouble("line_spacing", 0.0);
                                textSlot.topSpacing = (float) textSlotJson.optDouble("top_spacing", 0.0);
                                // max_area is optional; without it the slot's area is left at the
                                // TextSlot default.
                                JSONObject maxAreaJson = textSlotJson.optJSONObject("max_area");
                                if (maxAreaJson != null) {
                                    TextArea textArea = new TextArea();
                                    textArea.x = (float) maxAreaJson.optDouble("x", 0.0);
                                    textArea.y = (float) maxAreaJson.optDouble("y", 0.0);
                                    textArea.width = (float) maxAreaJson.optDouble("w", 1.0);
                                    textArea.height = (float) maxAreaJson.optDouble("h", 1.0);
                                    textSlot.area = textArea;
                                }
                                textSlots.add(textSlot);
                            }
                        });
                        layout.textSlots = textSlots;

                        // PngSlots
                        JSONObject pngslotsJson = layoutJson.optJSONObject("pngslots");
                        ArrayList<PngSlot> pngSlots = new ArrayList<>();
                        JsonHelper.iteratorJSON(pngslotsJson, new JsonHelper.IterateItem() {
                            @Override
                            public void itemCallback(JSONObject pngJson, String key) {
                                if (pngJson == null) {
                                    return;
                                }
                                PngSlot pngSlot = new PngSlot();
                                pngSlot.x = (float) pngJson.optDouble("x", 0.0);
                                pngSlot.y = (float) pngJson.optDouble("y", 0.0);
                                pngSlot.width = (float) pngJson.optDouble("w", 1.0);
                                pngSlot.height = (float) pngJson.optDouble("h", 1.0);
                                pngSlot.id = key;
                                // The path is baseUrl/utd/templateId/version/thumb_png. For
                                // example, base B, id T, version 3 and png frame.png give
                                // B/utd/T/3/thumb_frame.png.
                                pngSlot.path = String.format("%s/utd/%s/%s/thumb_%s", baseUrl, finalDynamicTemplate.getId(), item.optString("ver"), pngJson.optString("png"));

                                // Candidate
                                JSONObject candidatesJson = pngJson.optJSONObject("candidates");
                                ArrayList<PngSlot.Candidate> candidates = new ArrayList<>();
                                JsonHelper.iteratorJSON(candidatesJson, new JsonHelper.IterateItem() {
                                    @Override
                                    public void itemCallback(JSONObject candidateJson, String key) {
                                        if (candidateJson == null) {
                                            return;
                                        }

                                        PngSlot.Candidate candidate = new PngSlot.Candidate();
                                        candidate.name = candidateJson.optString("name");
                                        // Candidates use the same path scheme as their slot; the
                                        // label copies the name, and is_default is false when
                                        // absent.
                                        candidate.path = String.format("%s/utd/%s/%s/thumb_%s", baseUrl, finalDynamicTemplate.getId(), item.optString("ver"), candidateJson.optString("png"));
                                        candidate.label = candidateJson.optString("name");
                                        candidate.isDefault = candidateJson.optBoolean("is_default");
                                        candidates.add(candidate);
                                    }
                                });
                                pngSlot.candidates = candidates;
                                pngSlots.add(pngSlot);
                            }
                        });
                        layout.pngSlots = pngSlots;


                        // ZOrder
                        JSONArray zOrderJsonArray = layoutJson.optJSONArray("z_order");
                        // When z_order is absent or empty, layout.zOrder keeps the TemplateLayout
                        // default.
                        if (zOrderJsonArray != null && zOrderJsonArray.length() > 0) {
                            ArrayList<String> zOrder = new ArrayList<>();
                            for (int i = 0; i < zOrderJsonArray.length(); i++) {
                                String name = zOrderJsonArray.optString(i);
                                zOrder.add(name);
                            }
                            layout.zOrder = zOrder;
                        }

                        // Add TemplateLayout to list
                        layouts.add(layout);
                    }
                });
                // The collected list replaces the template's layouts entirely, and the raw item is
                // kept as the template's json.
                dynamicTemplate.layouts = layouts;
                dynamicTemplate.json = item;
                utdTemplates.put(key, dynamicTemplate);
            }
        });
        // Both puts replace whatever was stored for productType, keeping the two maps in step.
        TemplateManager.getInstance().getTemplates().put(productType, utdTemplates);
        TemplateManager.getInstance().getUtdTemplates().put(productType, sizeTemplates);
    }

    /**
     * Holds one variant's identifiers, photo URL and pixel size. Strings default to empty and
     * sizes to zero. Only imageWidth and imageHeight are read when sizing pages.
     */
    public static class VariantInfo {
        public String photoUrl = "";

        public String id = "";
        public String sku = "";
        public String variantId = "";
        public String identifier = "";
        public int imageHeight;
        public int imageWidth;
    }
}
