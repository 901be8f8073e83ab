package com.zalrolix.wrenda.workflow.pages.MenuBar;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;

import org.json.JSONObject;

/**
 * A plain background colour, named by its hex string ("#ffffff").
 */
public class ColorBackgroundOption extends MenuItem2 {

    public ColorBackgroundOption(String hexColor) {
        super(hexColor);
    }

    /** A server entry: "color" (hex) is the colour; the name defaults to it. */
    public ColorBackgroundOption(JSONObject json) {
        super(json, json != null ? json.optString("color", "#ffffff") : "#ffffff");
    }

    @Override
    public BackgroundType getType() {
        return BackgroundType.COLOR;
    }

    public int getColor() {
        return DisplayUtils.colorWithHexString(colorName);
    }
}
