/*
 * Android input filters for the first-name and last-name fields. One strips characters from typed
 * or pasted text. The other caps the field's length and, when it cuts input, shows a message that
 * names the field.
 */
package com.zalrolix.wrenda;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrendafr.R;

/**
 * Input filters of the name fields.
 */
public final class FormInputFilters {
    private FormInputFilters() {
    }

    public enum FormFieldType {
        FIRST_NAME,
        LAST_NAME
    }

    /** Drops the characters the server does not take in a name (illegal characters, emoji). */
    public static class ForbiddenCharFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the inserted span is checked; text already in the field is left alone.
            String typed = source.subSequence(start, end).toString();
            String allowed = PageViewUtils.removeIllegalCharactor(PageViewUtils.removeEmoji(typed));
            // Returning null tells the framework to keep the input as given, so unchanged text
            // keeps its spans; a null from the cleaners is treated the same way.
            if (allowed == null || allowed.equals(typed)) {
                return null;
            }
            return allowed;
        }
    }

    /**
     * Keeps the field within maxLength characters; when input is cut, a message names the field.
     * The paired field is the form's other name field.
     */
    public static class MaxLengthFilter implements InputFilter {
        private final int maxLength;
        private final Context context;
        private final FormFieldType fieldType;
        private final EditText pairedField;

        public MaxLengthFilter(int maxLength, Context context, FormFieldType fieldType) {
            this(maxLength, context, fieldType, null);
        }

        public MaxLengthFilter(int maxLength, Context context, FormFieldType fieldType, EditText pairedField) {
            this.maxLength = maxLength;
            this.context = context;
            this.fieldType = fieldType;
            this.pairedField = pairedField;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // This is the room left once the replaced range is gone. With maxLength 10, 8
            // characters present and nothing selected, typing "abcd" gives keep 2, so "ab" is
            // inserted.
            int keep = maxLength - (dest.length() - (dend - dstart));
            if (keep >= end - start) {
                return null;
            }
            if (context != null) {
                int message = fieldType == FormFieldType.LAST_NAME
                        ? R.string.core_last_name_too_long : R.string.core_first_name_too_long;
                Toast.makeText(context, context.getString(message, maxLength), Toast.LENGTH_SHORT).show();
            }
            if (keep <= 0) {
                return "";
            }
            // keep becomes an end index in source. If the last kept char is a high surrogate it is
            // dropped, so a surrogate pair is never split, and nothing is inserted when that
            // empties the cut.
            keep += start;
            if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                keep--;
                if (keep == start) {
                    return "";
                }
            }
            return source.subSequence(start, keep);
        }
    }
}
