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

    public static final class StyleRes extends com.zalrolix.fplib.res.StyleIds {
    }
}
