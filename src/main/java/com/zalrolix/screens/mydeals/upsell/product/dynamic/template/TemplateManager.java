/*
 * Keeps parsed templates per product type in two maps: one by template key and one by
 * "name--size". DynamicPCUManager.getAllTemplates merges both for the current type. buildFromPcu
 * hands a product page to DynamicTemplateParser, which fills the maps; the getters return the live
 * maps.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import com.zalrolix.screens.mydeals.upsell.UpsellCatalog;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPCUManager;

import java.util.HashMap;

/**
 * The product templates parsed so far, by product type: the templates by key, and for UTD
 * templates a second index by "templateName--size".
 */
public class TemplateManager {
    private static TemplateManager instance;

    public enum TemplateType {
        FGTemplate,
        UTDTemplate
    }

    private final HashMap<String, HashMap<String, DynamicTemplate>> templates = new HashMap<>();
    private final HashMap<String, HashMap<String, DynamicTemplate>> utdTemplates = new HashMap<>();
    /**
     * Empty until DynamicPCULoader stores the response's base URL.
     */
    private String baseUrl = "";

    public static synchronized TemplateManager getInstance() {
        if (instance == null) {
            instance = new TemplateManager();
        }
        return instance;
    }

    public HashMap<String, HashMap<String, DynamicTemplate>> getTemplates() {
        return templates;
    }

    public HashMap<String, HashMap<String, DynamicTemplate>> getUtdTemplates() {
        return utdTemplates;
    }

    /** Where the templates' pictures are served from. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        // A null URL is stored as an empty string, so getBaseUrl never returns null.
        this.baseUrl = baseUrl == null ? "" : baseUrl;
    }

    /**
     * Builds a product's templates from its stored PCU: its UTD templates when it has them, else
     * its FG template.
     */
    public void buildFromPcu(String baseUrl, String productType, UpsellCatalog.SkuInfo sku, DynamicPCUManager.DynamicPCU pcu) {
        // UTD templates win when both are present; with neither, nothing is built and the type's
        // template lookups come back empty.
        if (pcu.utdTemplates != null) {
            DynamicTemplateParser.parseFromUTDTemplate(pcu.utdTemplates, productType, baseUrl, pcu.utdJson);
        } else if (pcu.fgTemplate != null) {
            DynamicTemplateParser.parseFromFGTemplate(pcu.fgTemplate, productType, sku);
        }
    }
}
