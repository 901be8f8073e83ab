/*
 * Measures the soft keyboard height with an invisible popup. The popup is zero width and full
 * height, shown over the activity's content view with ADJUST_RESIZE, so its window shrinks when
 * the keyboard opens. Every global layout pass compares the content height with the popup's height
 * and reports the difference to the listener. showPopup shows the popup at once if the anchor has
 * a window token, and otherwise leaves a pending flag for the attach listener. hidePopup clears
 * the flag and the listener, then dismisses.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.zalrolix.wrenda.tools.PageViewUtils;
import com.zalrolix.wrendafr.R;

public class SoftInputPopupWindow extends PopupWindow {

    /**
     * Records that a show was requested, so the attach listener can complete it once the anchor
     * gains a window.
     */
    private boolean pendingShow = false;
    private Activity activity;
    private View popupView;
    /**
     * Last nonzero keyboard height measured in each orientation, written by updateLayout.
     */
    private int portraitOffset;
    private int landscapeOffset;

    private KeyboardHeightListener listener;

    // 依附的控件
    private View anchorView;

    /**
     * Constructor
     */
    public SoftInputPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popupwindow, null, false);
        setContentView(popupView);

        // ADJUST_RESIZE makes the popup window resize around the keyboard, and that resized height
        // is what updateLayout measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Bind
        anchorView = activity.findViewById(android.R.id.content);

        // Zero width keeps the popup invisible, while MATCH_PARENT height makes its measured
        // height equal to the space left above the keyboard.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Global layout fires after each resize, so every keyboard open or close reaches
        // updateLayout.
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    updateLayout();
                }
            }
        });
        if (anchorView != null) {
            anchorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // 如果需要展示的情况存在，且当前未展示
                    if (pendingShow && !isShowing() && anchorView.getWindowToken() != null) {
                        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
                    }
                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }


    }

    /**
     * 显示popup
     */
    public void showPopup() {
        pendingShow = true;
        // 若未显示，则显示
        if (!isShowing() && anchorView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * 隐藏popup
     */
    public void hidePopup() {
        pendingShow = false;
        // The listener is dropped here, so it must be set again after the next showPopup.
        listener = null;
        dismiss();
    }

    /**
     * 设置监听
     */
    public void setOnKeyboardListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }


    private void updateLayout() {
        // Example: content height 2000 in portrait minus a status bar of 80 gives 1920, and a
        // popup height of 1200 then yields a keyboard height of 720.
        int windowHeight = activity.findViewById(android.R.id.content).getMeasuredHeight();
        if (!PageViewUtils.isScreenLandscape(activity)) {
            // Remove status height
            windowHeight -= DisplayUtils.getStatusHeight(activity);
        }

        // popup layout height
        int popupLayoutHeight = popupView.getMeasuredHeight();

        int keyboardHeight = windowHeight - popupLayoutHeight;

        // A popup as tall as the real screen means nothing was pushed up, so the height is treated
        // as zero.
        if (popupLayoutHeight == PageViewUtils.getRealScreenSize().height) keyboardHeight = 0;

        // check orientation
        int orientation = getOrientation();

        // Zero is reported without touching the stored per-orientation offsets.
        if (0 == keyboardHeight) {
            notifyListener(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.portraitOffset = keyboardHeight;
            notifyListener(keyboardHeight, orientation);

        } else {
            this.landscapeOffset = keyboardHeight;
            notifyListener(keyboardHeight, orientation);
        }
    }

    /**
     * 获取横竖屏
     */
    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * 通知监听
     *
     * @param height      键盘高度
     * @param orientation 横竖屏
     */
    private void notifyListener(int height, int orientation) {
        if (listener != null) {
            listener.onKeyboardHeightChanged(height, orientation);
        }
    }
}
