package com.alnoro.wrenda.commonlibrary.tools;

/** The app's logger under the name some callers use; see {@link Logger}. */
public class LogUtil extends Logger {
}
