/*
 * An EditText that remembers the last SpineTextWatcher added to it, while still registering every
 * watcher as usual.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The spine's edit text. It remembers the spine watcher added to it, so the editor can take it off
 * while it sets the text itself and put it back afterwards.
 */
public class SpineEditText extends EditText {

    private TextWatcher textWatcher;

    public SpineEditText(Context context) {
        super(context);
    }

    public SpineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        // Other watchers are not remembered, and a later spine watcher replaces the earlier one.
        // Removing a watcher does not clear the field.
        if (watcher instanceof EditCaptionHelper.SpineTextWatcher) {
            textWatcher = watcher;
        }
    }

    /** The spine watcher, null before one is added. */
    public TextWatcher getTextWatcher() {
        return textWatcher;
    }
}
