/*
 * Wraps a template's configuration JSON without parsing it; DynamicFragment reads "components"
 * from it and passes it on to each ViewFactory.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import org.json.JSONObject;

/** The page configuration of a dynamic product, as the server sends it. */
public class TemplateConfig {

    /** One template's configuration: its sizes ("list") with their layouts. */
    public static class TemplateData {
        public JSONObject json;

        public TemplateData(JSONObject json) {
            this.json = json;
        }
    }
}
