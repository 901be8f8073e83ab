package com.zalrolix.wrenda.mode;

import android.text.TextUtils;

public class TextSlot extends PhotoSlot {
    private static final long serialVersionUID = 1L;

    public String text;
    public String subText;
    public String dateText;
    public String locationText;
    public int likeCount;
    public String commentText;
    public String placeholder;
    public String query;
    public double latitude;
    public double longitude;

    public String colorName;

    public WDCaption.TextAlign align;
    public WDCaption.VerticalAlign verticalAlign;
    public float spacing;
    public boolean hidden=false;

    public float maxHeight;

    /**
     * False for null or empty query.
     */
    public boolean hasQuery() {
        return !TextUtils.isEmpty(query);
    }

    /**
     * The template gives this caption its own colour (kept in placeholder).
     */
    public boolean hasPlaceholder() {
        return !TextUtils.isEmpty(placeholder);
    }

    /**
     * A caption whose colour the template fixes is never recoloured from the page.
     */
    public boolean hasFixedColor() {
        return hasPlaceholder();
    }

    /**
     * A foil caption has a custom foil pattern (kept in commentText).
     */
    public boolean isFoil() {
        return !TextUtils.isEmpty(commentText);
    }

    /**
     * A caption over a photo slot takes its colour from that photo.
     */
    public boolean isPhotoLinked() {
        return !TextUtils.isEmpty(overlapSlotName);
    }

    /**
     * The gap the page puts between its default captions and their slots.
     */
    public float slotGap;


    public SocialKind socialKind;

    public enum SocialKind {
        Like("like"),
        Comments("comments"),
        Location("location"),
        Date("date"),
        Normal("normal");

        private String value;

        private SocialKind(String v) {
            this.value = v;
        }

        /**
         * Matching ignores case. Null or unknown text returns null, not Normal, so callers must
         * handle null.
         */
        public static SocialKind fromString(String text) {
            if (text != null) {
                for (SocialKind k : SocialKind.values()) {
                    if (text.equalsIgnoreCase(k.value)) {
                        return k;
                    }
                }
            }
            return null;
        }
    }

    public WDCaption.TextSize textFont;
}
