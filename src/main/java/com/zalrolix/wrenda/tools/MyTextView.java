package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.widget.TextView;

/**
 * The text view of a page's normal captions: its letters are spaced by the caption's tracking, and
 * its text sits the caption offset in from the view's left and right edges.
 */
public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }

    /** The tracking in ems, e.g. 0.05 for a tracking of 50. */
    public void setTracking(float tracking) {
        setLetterSpacing(tracking);
    }

    /** The caption's inner offset in pixels, kept on the left and right. */
    public void setCaptionOffset(float offset) {
        setPadding((int) offset, getPaddingTop(), (int) offset, getPaddingBottom());
    }
}
