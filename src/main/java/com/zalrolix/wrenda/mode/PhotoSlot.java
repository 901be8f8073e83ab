/*
 * Describes one rectangular photo slot of a page template, extending RasterArea with a title, four
 * state flags, a separate flagged marker and the name of a slot it overlaps. copyFrom and the copy
 * constructor duplicate position, size, rotation, layer and all of these fields; distanceTo
 * measures the distance between two slots' centers.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

public class PhotoSlot extends RasterArea {

    private static final long serialVersionUID = -6409076386544838687L;
    public String title = "";
    public boolean modified = false;
    public boolean locked = false;
    public boolean selected = false;
    public boolean visible = false;
    /**
     * The slot this one overlaps in the template, or null.
     */
    public String overlapSlotName = null;

    private boolean flagged = false;

    public PhotoSlot() {
        super();
    }

    /**
     * With a null source, copyFrom only logs, and the new slot keeps its field defaults.
     */
    public PhotoSlot(PhotoSlot ps) {
        copyFrom(ps);
    }

    /**
     * Resets only the four state flags; flagged and overlapSlotName keep their values.
     */
    public void clearFlags() {
        modified = false;
        locked = false;
        selected = false;
        visible = false;
    }

    /**
     * A null slot is logged and leaves this slot unchanged.
     */
    public void copyFrom(PhotoSlot slot) {
        if (slot == null) {
            Logger.e("WDPhotoSlot", "copy--->slot==null!");
            return;
        }
        this.title = slot.title;
        this.x = slot.x;
        this.y = slot.y;
        this.width = slot.width;
        this.height = slot.height;

        this.modified = slot.modified;
        this.locked = slot.locked;
        this.selected = slot.selected;
        this.visible = slot.visible;
        this.flagged = slot.flagged;
        this.rotation = slot.rotation;
        this.layer = slot.layer;
        this.overlapSlotName = slot.overlapSlotName;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Example: a 100x100 slot at (0,0) has center (50,50) and one at (30,40) has center (80,90),
     * so the result is sqrt(30²+40²) = 50. Dividing by 2F keeps half units for odd sizes.
     */
    public float distanceTo(PhotoSlot other) {
        // Distance between the centers of the two slots
        PointF c1 = new PointF(this.x + this.width / 2F, this.y + this.height / 2F);
        PointF c2 = new PointF(other.x + other.width / 2F, other.y + other.height / 2F);

        float xDis = c2.x - c1.x;
        float yDis = c2.y - c1.y;

        return (float) Math.sqrt(xDis * xDis + yDis * yDis);
    }
}
