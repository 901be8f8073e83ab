/*
 * NumberPicker restyled for the add-pages sheet. Both constructors take an AttributeSet, so it is
 * built from layout XML. Each constructor recolors the selection divider, sets a white background,
 * blocks focus to children and turns off wrap-around, so values stop at the ends of the range.
 * Each addView overload styles the inner EditText as it is added, so the value cannot be typed.
 */
package com.zalrolix.wrenda.workflow.pages.bottomsheet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class QuantityPicker extends NumberPicker {

    public QuantityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPicker();
    }

    public QuantityPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPicker();
    }

    private void setupPicker() {
        applyDividerColor();
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

    /**
     * Other child types pass through unstyled. setTextSize takes scaled pixels, so 18 follows the
     * user's font scale.
     */
    private void styleEditText(View child) {
        if (child instanceof EditText) {
            ((EditText) child).setTextSize(18f);
            ((EditText) child).setTextColor(Color.parseColor("#aaaaaa"));
            child.setFocusable(false);
        }
    }

    // Recolors NumberPicker's private selection divider through reflection.
    public void applyDividerColor() {
        // Looks among NumberPicker's own declared fields for mSelectionDivider and replaces it
        // with a flat color drawable. If the field is absent nothing changes, and failures are
        // only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#67c9ca"));
                    pf.set(this, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops at the first match, since a class has only one field of a given name.
                break;
            }
        }
    }
}
