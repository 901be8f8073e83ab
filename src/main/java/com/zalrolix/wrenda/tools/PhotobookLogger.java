/*
 * Static logging helpers: the one-argument log writes through Logger.e under the "photobooks" tag,
 * error and the two-argument log do nothing, and sendExceptionToGA only prints the stack trace.
 */
package com.zalrolix.wrenda.tools;

import com.alnoro.wrenda.commonlibrary.tools.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PhotobookLogger {

    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    protected static String logTag = "photobooks";
    protected static String logDirectory = "/photobooks";
    protected static String logFileName = "/photobookslog.txt";

    public static void log(String message) {
        Logger.e(logTag, message);
    }

    public static void error(String message) {
        // Intentionally does nothing.
    }

    public static void log(String message, String functionName) {
        // Intentionally does nothing.
    }

    /**
     * A null exception is ignored.
     */
    public static void sendExceptionToGA(Exception exc, String prefixMsg) {
        if (null != exc) {
            exc.printStackTrace();
        }
    }

    public static void sendExceptionToGA(Exception exc) {
        sendExceptionToGA(exc, null);
    }
}
