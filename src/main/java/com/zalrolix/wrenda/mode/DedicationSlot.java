/*
 * Builds the text slot for the back cover's dedication from the back-cover configuration, copying
 * its area, maximum height, alignments, face, placeholder and a light and a dark colour, and
 * returns null when there is no configuration.
 */
package com.zalrolix.wrenda.mode;

import com.zalrolix.wrenda.info.BackCoverConfig;

public class DedicationSlot extends TextSlot  {
    private String lightColor;
    private String darkColor;

    public String getLightColor() {
        return lightColor;
    }

    public String getDarkColor() {
        return darkColor;
    }

    /**
     * The slot is always shown, unrotated and of the Normal social kind; the light and dark
     * colours are kept only on this subclass, beside the colour name held in colorName.
     */
    public static DedicationSlot getDedicationSlot(BackCoverConfig backConfig) {

        if (backConfig != null) {

            DedicationSlot slot;
            slot = new DedicationSlot();
            slot.title = "dedication";

            BackCoverConfig.DedicationBean dedication = backConfig.getDedication();
            slot.x = dedication.getArea().getX();
            slot.y = dedication.getArea().getY();
            slot.width = dedication.getArea().getW();
            slot.height = dedication.getArea().getH();
            slot.hidden = false;
            slot.maxHeight = dedication.getMax_h();
            slot.rotation = 0;
            slot.align = WDCaption.TextAlign.fromString(dedication.getAlign());
            slot.socialKind = SocialKind.Normal;
            slot.colorName = dedication.getFace();
            slot.verticalAlign = WDCaption.VerticalAlign.fromString(dedication.getVerticalAlignment());
            slot.subText = dedication.getPlace_holder();
            slot.lightColor = dedication.getColor().getLight();
            slot.darkColor = dedication.getColor().getDark();

            return slot;
        }

        return null;
    }
}
