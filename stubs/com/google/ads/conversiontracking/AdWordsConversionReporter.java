// Stand-in for Google's AdWordsConversionReporter: keeps the reported conversions in memory.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
    private static final List<String> reports = new ArrayList<>();

    public static synchronized void reportWithConversionId(Context context, String conversionId, String label,
                                                           String value, boolean isRepeatable) {
        // The conversion is only recorded in memory; Google's reporter sends it to Google's
        // servers.
        reports.add(conversionId + "/" + label + "=" + value + (isRepeatable ? " repeatable" : ""));
    }

    public static synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }
}
