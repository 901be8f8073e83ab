package com.alnoro.wrenda.commonlibrary.tools;

/** Deep link helpers. */
public class DeepLinkHelper {

    /** See {@link com.alnoro.wrenda.commonlibrary.tools.deeplink.DeepLinkParser}. */
    public static class DeepLinkParser extends com.alnoro.wrenda.commonlibrary.tools.deeplink.DeepLinkParser {
    }
}
