/*
 * Builds the logo's rectangle for a rear cover, either from a back cover config or from the fixed
 * layout used by older covers. The inherited x, y, width and height are page fractions, and
 * isFixed tells the layout whether the logo may move.
 */
package com.zalrolix.wrenda.mode;

import com.zalrolix.wrenda.info.BackCoverConfig;

/**
 * The logo's place on the rear cover, in page fractions. A fixed logo keeps its place; one that is
 * not fixed moves toward the dedication when the dedication is hidden.
 */
public class AnchorElement extends RasterArea {
    private static final long serialVersionUID = 1L;

    /**
     * Every slot starts with this name; neither factory changes it.
     */
    public String name = "fp_photobook_logo";
    public boolean isFixed = false;

    /**
     * The logo slot of a configured rear cover. Returns null for a null config or a config
     * without a logo area.
     */
    public static AnchorElement getLogoSlot(BackCoverConfig backConfig) {
        // A missing config, logo or logo area gives null, so callers need a fallback such as
        // getOldLogoSlot.
        if (backConfig == null || backConfig.getLogo() == null || backConfig.getLogo().getArea() == null) {
            return null;
        }
        BackCoverConfig.LogoBean logo = backConfig.getLogo();
        AnchorElement slot = new AnchorElement();
        // Only the area and the fixed flag are copied; rotation and layer keep the default 0.
        slot.x = logo.getArea().getX();
        slot.y = logo.getArea().getY();
        slot.width = logo.getArea().getW();
        slot.height = logo.getArea().getH();
        slot.isFixed = logo.isFixed();
        return slot;
    }

    /**
     * The logo slot of rear covers made before the configured back covers: centered near the
     * bottom of the page and free to move.
     */
    public static AnchorElement getOldLogoSlot() {
        AnchorElement slot = new AnchorElement();
        // With x 0.4 and width 0.2, the slot spans 0.4 to 0.6 of the width, centred at 0.5; with y
        // 0.8 and height 0.08, it spans 0.8 to 0.88 of the height.
        slot.x = 0.4f;
        slot.y = 0.8f;
        slot.width = 0.2f;
        slot.height = 0.08f;
        slot.isFixed = false;
        return slot;
    }
}
