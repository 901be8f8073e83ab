package com.alnoro.wrenda.commonlibrary.tools;

/** The display helpers under the name some callers use; see {@link DisplayUtils}. */
public class DisplayUtil extends DisplayUtils {
}
