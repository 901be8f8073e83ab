/*
 * Keeps the text as it was given and shows a copy with the first letter of every word in upper
 * case; changing the flag later applies it again to the kept text.
 */
package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that shows its text with each word capitalised, unless switched off (some languages
 * keep the text as written).
 */
public class TextCapWordsButton extends Button {
    private boolean textCapWords = true;
    private CharSequence rawText;

    public TextCapWordsButton(Context context) {
        super(context);
    }

    public TextCapWordsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Button's constructor sets the XML text before this class's field initialisers run, while
        // the flag is still false; this call shows that text again, capitalised.
        setTextCapWords(textCapWords);
    }

    public TextCapWordsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextCapWords(textCapWords);
    }

    public void setTextCapWords(boolean textCapWords) {
        this.textCapWords = textCapWords;
        if (rawText != null) {
            setText(rawText, BufferType.NORMAL);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The raw text is kept so that switching the flag off can restore it unchanged.
        rawText = text;
        super.setText(textCapWords ? capWords(text) : text, type);
    }

    /**
     * A letter is raised when it comes first or follows whitespace, so "add to cart" becomes "Add
     * To Cart"; the result is a plain String.
     */
    static CharSequence capWords(CharSequence text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(startOfWord ? Character.toUpperCase(c) : c);
            startOfWord = Character.isWhitespace(c);
        }
        return out.toString();
    }
}
