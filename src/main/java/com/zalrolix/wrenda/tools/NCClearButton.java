package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zalrolix.wrendafr.R;

/**
 * A two-step remove button: the first tap opens it (it then reads "Remove"), the second removes;
 * close() folds it back.
 */
public class NCClearButton extends Button {
    public static final int MODE_CLOSED = 0;
    public static final int MODE_OPEN = 1;

    private int mode = MODE_CLOSED;

    public NCClearButton(Context context) {
        super(context);
        applyMode();
    }

    public NCClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyMode();
    }

    public NCClearButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyMode();
    }

    public int getMode() {
        return mode;
    }

    public boolean isOpen() {
        return mode == MODE_OPEN;
    }

    public void open() {
        mode = MODE_OPEN;
        applyMode();
    }

    public void close() {
        mode = MODE_CLOSED;
        applyMode();
    }

    private void applyMode() {
        setText(mode == MODE_OPEN ? R.string.core_remove : R.string.core_remove_closed);
    }
}
