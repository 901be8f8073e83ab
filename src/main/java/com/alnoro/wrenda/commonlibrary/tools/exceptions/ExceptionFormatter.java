/*
 * Renders a throwable as text, either as the whole printed trace or as one line naming the frame
 * where it was thrown.
 */
package com.alnoro.wrenda.commonlibrary.tools.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Exceptions as text for logs and error reports. */
public class ExceptionFormatter {

    /** The full stack trace, causes included; "" for null. */
    public static String getStacktraceStr(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace writes the "Caused by" chain as well, into the in-memory writer.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Where it was thrown and what it says: "Class/method:line  exception". */
    public static String getExceptionLocationInfo(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String location = "";
        StackTraceElement[] trace = throwable.getStackTrace();
        if (trace != null && trace.length > 0) {
            // Only the top frame is used, e.g. "com.x.Foo/load:42  java.io.IOException: closed";
            // the line number is negative when unknown.
            location = trace[0].getClassName() + "/" + trace[0].getMethodName() + ":" + trace[0].getLineNumber();
        }
        return location + "  " + throwable;
    }
}
