package com.zalrolix.wrenda.workflow.pages.MenuBar;

import com.zalrolix.wrenda.info.DeveloperPreference;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A theme: a named set of colours and patterns handed out to the pages in turn, with one of them
 * (the "theme" entry, else the first) as the cover's own option.
 */
public class MenuBackground extends MenuItem2 {

    private final String imageUrl;
    private final List<MenuItem2> options = new ArrayList<>();
    private MenuItem2 theme;

    /** "options" lists colour ("#...") and pattern names; "theme" names the cover's option. */
    public MenuBackground(JSONObject json) {
        super(json, "");
        this.imageUrl = json != null ? json.optString("image_url", "") : "";
        JSONArray names = json != null ? json.optJSONArray("options") : null;
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                MenuItem2 option = optionByName(names.optString(i));
                if (option != null) {
                    options.add(option);
                }
            }
        }
        String themeName = json != null ? json.optString("theme", "") : "";
        theme = themeName.isEmpty() ? null : optionByName(themeName);
        if (theme == null && !options.isEmpty()) {
            theme = options.get(0);
        }
    }

    private static MenuItem2 optionByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (name.startsWith("#")) {
            MenuItem2 color = DeveloperPreference.getColorByName(name);
            return color != null ? color : new ColorBackgroundOption(name);
        }
        return DeveloperPreference.getPatternByName(name);
    }

    @Override
    public BackgroundType getType() {
        return BackgroundType.THEME;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<MenuItem2> getItems() {
        return options;
    }

    public List<MenuItem2> getOptions() {
        return options;
    }

    public List<MenuItem2> getColorOptions() {
        return options;
    }

    /** The theme's cover option. */
    public MenuItem2 getTheme() {
        return theme;
    }

    public MenuItem2 getSelectedOption() {
        return theme;
    }
}
