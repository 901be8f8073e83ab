/*
 * Holds a picture placed over a layout plus the alternatives the user can choose from, as plain
 * fields; isDefault marks the preselected candidate.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import java.util.ArrayList;

/** A picture laid over a template page, with the pictures the user may swap it for. */
public class PngSlot {
    public String id;
    public String path;
    public float x;
    public float y;
    public float width;
    public float height;
    /**
     * Starts empty, so a slot without alternatives still gives a usable list.
     */
    public ArrayList<Candidate> candidates = new ArrayList<>();

    public static class Candidate {
        public String name;
        public String label;
        public String path;
        public boolean isDefault;
    }
}
