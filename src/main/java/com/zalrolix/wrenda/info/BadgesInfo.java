/*
 * Finds a template's badge in two lookups: the template id in templates gives a badge type id and
 * a template type, and together those pick the picture URL in badge_urls.
 */
package com.zalrolix.wrenda.info;

import java.util.Map;

/**
 * The cover badges: which badge type each template has, and the picture of each badge type for
 * each kind of template.
 */
public class BadgesInfo {
    /** Template id to its badge. */
    public Map<String, BadgesType> templates;
    /** Badge type id to (template type to picture URL). */
    public Map<String, Map<String, String>> badge_urls;

    public static class BadgesType {
        public String badge_type_id;
        public String badge_template_type;
    }
}
