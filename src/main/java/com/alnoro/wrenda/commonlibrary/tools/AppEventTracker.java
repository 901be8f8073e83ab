package com.alnoro.wrenda.commonlibrary.tools;

/** The product analytics under the name some callers use; see {@link AnalyticsTracker}. */
public class AppEventTracker extends AnalyticsTracker {
}
