/*
 * Keeps badge data parsed from JSON in a static field and resolves the badge URL for a template
 * from it. updateBadgesInfo must be called before lookups return anything other than null.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout.themefilter;

import com.alnoro.wrenda.commonlibrary.tools.GsonHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.info.BadgesInfo;

import java.util.Map;

import org.json.JSONObject;

public class BadgesHelper {

    private static BadgesInfo badgesInfo;

    /**
     * Parses the JSON into BadgesInfo with Gson and replaces the cached value. Null input keeps
     * the previous data.
     */
    public static void updateBadgesInfo(JSONObject jObject) {

        if (jObject == null) {
            return;
        }
        badgesInfo = GsonHelper.getGsonInstance().fromJson(jObject.toString(), BadgesInfo.class);

    }

    /**
     * Performs a two-step lookup: the template id gives a badge type, and that type's id selects a
     * URL map keyed by badge_template_type. Any missing step returns null.
     */
    public static String getTemplateBadgesUrl(String templateId) {
        if (badgesInfo != null && badgesInfo.templates != null && badgesInfo.badge_urls != null && badgesInfo.templates.containsKey(templateId)) {
            BadgesInfo.BadgesType bType = badgesInfo.templates.get(templateId);
            if (bType != null && badgesInfo.badge_urls.containsKey(bType.badge_type_id)) {
                Map<String, String> typeMap = badgesInfo.badge_urls.get(bType.badge_type_id);
                if (typeMap != null) {
                    Logger.i("CoverBadgesHelper", "templateId " + templateId);
                    String url = typeMap.get(bType.badge_template_type);
                    return url;
                }
            }

        }
        return null;
    }


}
