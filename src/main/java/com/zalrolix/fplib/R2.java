/*
 * Resource-id holders for picker screens. The first six nested classes inherit their static ids
 * from the com.zalrolix.fplib.res classes, so R2.LayoutIds.x names the same id as the parent's x,
 * while the last two map role names onto R.string ids.
 */
package com.zalrolix.fplib;

/**
 * The picker's resource ids grouped by kind, as the picker activities and the Dropbox page read
 * them.
 */
public final class R2 {
    private R2() {
    }

    public static final class IdResource extends com.zalrolix.fplib.res.IdResource {
    }

    public static final class LayoutIds extends com.zalrolix.fplib.res.LayoutIds {
    }

    public static final class ColorIds extends com.zalrolix.fplib.res.ColorIds {
    }

    public static final class StringIds extends com.zalrolix.fplib.res.StringIds {
    }

    public static final class StyleIds extends com.zalrolix.fplib.res.StyleIds {
    }

    /**
     * Extends the same StyleIds as the class above, so both names give identical ids.
     */
    public static final class StyleRes extends com.zalrolix.fplib.res.StyleIds {
    }

    /** Texts of the Dropbox page's loading and error dialogs. */
    public static final class StringResource {
        public static final int loading_title = R.string.loading_title;
        public static final int loading_message = R.string.loading_message;
        public static final int load_error_title = R.string.picker_load_error_title;
        public static final int load_error_message = R.string.network_error;
        /**
         * Same id as StringRes.positiveButton below, and loading_title and loading_message match
         * CheckoutFactory.strings.
         */
        public static final int ok = R.string.dialog_ok;

        private StringResource() {
        }
    }

    /** Texts of the picker activity's dialogs. */
    public static final class StringRes {
        public static final int positiveButton = R.string.dialog_ok;
        public static final int negativeButton = R.string.dialog_cancel;
        public static final int networkUnavailable = R.string.network_unavailable;

        private StringRes() {
        }
    }
}
