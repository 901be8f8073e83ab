/*
 * Holds static constants and one mutable flag shared across the my-projects screens; nothing here
 * is ever instantiated.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

/**
 * Codes and the refresh flag shared by the my-projects screens for single-book actions. The
 * rename screen is started under {@link #REQUEST_CODE} and answers with {@link #renameRequestCode};
 * the projects activity forwards results with that request code to its book lists, so the two
 * codes are the same number.
 */
public final class WDMyProjectsSingleBookActivity {

    public static final int REQUEST_CODE = 1201;
    /**
     * Both names give 1201; changing REQUEST_CODE moves both.
     */
    public static final int renameRequestCode = REQUEST_CODE;

    /** Set when a single-book action changed the purchased books; the list reloads on resume. */
    public static boolean refreshNeeded = false;

    /**
     * The private constructor leaves the class as a holder of statics only.
     */
    private WDMyProjectsSingleBookActivity() {
    }
}
