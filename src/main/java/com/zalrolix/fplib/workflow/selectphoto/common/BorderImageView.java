/*
 * Image view that marks selection in one of two modes, chosen by AppContext.useBorderSelection. In
 * border mode, onDraw paints a translucent fill and a stroke over the image. In the other mode,
 * the view shrinks itself inside 10 dp margins, optionally animated over 300 ms. setStatus drives
 * both modes: it does nothing until setCanSelected(true), ends any running animation, updates
 * strokeColor, strokeWidth, currentMargin and the layout params, then records the status and
 * redraws. The view must sit in a RelativeLayout because its layout params are cast to that type,
 * and the size given to setStatus is the full unshrunk side in pixels.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.res.ColorIds;
import com.zalrolix.fplib.tools.ColorUtils;

/**
 * Control view's is selected status including border width, border color and View zoom
 */
public class BorderImageView extends AppCompatImageView {

    /**
     * Border color used by onDraw; 0 after deselection or resetState.
     */
    private int strokeColor = 0;
    /**
     * Border stroke width in pixels, set to borderWidth on selection and 0 on deselection.
     */
    private int strokeWidth = 0;
    /**
     * Gate for setStatus: while false, every status change is ignored.
     */
    private boolean canSelected = false;
    /**
     * Filled once by the static block below: density 2.0 gives (int)(6.0 + 0.5) = 6 px, density
     * 2.625 gives (int)(7.875 + 0.5) = 8 px.
     */
    private static int borderWidth = -1;
    /**
     * Margin in dp: 10 while shrunk for selection, 0 at rest; the deselect path reads it to work
     * out the shrunk size before growing back.
     */
    private int currentMargin = 0;
    private SelectionStatus selectedStatus;
    /**
     * Reused on every draw to receive the canvas clip bounds, so onDraw does not allocate one per
     * frame.
     */
    private Rect clipBounds;
    private Paint paint;
    private static final String TAG = BorderImageView.class.getSimpleName();

    // Selection states of the view
    public enum SelectionStatus {
        NONE_SELECTED,
        OTHER_PAGE_SELECTED,
        PAGE_SELECTED,
        /**
         * setStatus has no branch for this value, so it only records it and redraws.
         */
        NO_CHANGES
    }

    /**
     * Resolved once when the class loads and shared by all instances.
     */
    private static final int selectedBorderColor = ColorUtils.getColor(ColorIds.selected_border);

    /**
     * Most recently started animator; setStatus ends it before applying a new status, so two
     * transitions never run at once.
     */
    ValueAnimator animator;

    static {
        // 3dp border in pixels
        borderWidth = (int) (AppContext.getInstance()
                .getContext()
                .getResources()
                .getDisplayMetrics().density * 3.0f + 0.5);
    }

    /**
     * Both constructors start unselected with their own reusable Rect and Paint.
     */
    public BorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedStatus = SelectionStatus.NONE_SELECTED;
        clipBounds = new Rect();
        paint = new Paint();
    }

    public BorderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectedStatus = SelectionStatus.NONE_SELECTED;
        clipBounds = new Rect();
        paint = new Paint();
    }

    public void setCanSelected(boolean canSelected) {
        this.canSelected = canSelected;
    }

    /**
     * Only returns the flag; selection state itself comes from getSelectedStatus.
     */
    public boolean isCanSelected() {
        return this.canSelected;
    }

    /**
     * Only fields change here: layout params, currentMargin and the animator are left as they are,
     * and no redraw is requested.
     */
    public void resetState() {
        this.strokeColor = 0;
        this.strokeWidth = 0;
        this.canSelected = false;
        this.selectedStatus = SelectionStatus.NONE_SELECTED;
    }

    /**
     * Runs under the instance lock; size is the cell side in pixels that the shrunk and restored
     * width and height are computed from.
     */
    public void setStatus(SelectionStatus status, boolean isAnimation, int size) {

        synchronized (this) {
            Logger.d(TAG, "initStatus:" + status + " is animation:" + isAnimation);
            // Returning here leaves selectedStatus unchanged.
            if (canSelected == false) return;
            // end() jumps the running animation to its final value and calls onAnimationEnd at
            // once, so the previous transition's final layout is in place before this one starts;
            // the loop repeats while the animator still reports running.
            while (animator != null && animator.isRunning()) {
                animator.end();
                Logger.d(TAG, "animator not finished");
            }

            // Both selected states change the view the same way; only onDraw tells PAGE_SELECTED
            // apart.
            if (status == SelectionStatus.PAGE_SELECTED
                    || status == SelectionStatus.OTHER_PAGE_SELECTED) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                // A zero size only records the status: no stroke, layout change or redraw follows.
                if (size == 0 || size == 0) {
                    this.selectedStatus = status;
                    return;
                }
                // Border mode changes no layout; setting the stroke and invalidating is enough for
                // onDraw to paint the border.
                if (AppContext.getInstance().useBorderSelection()) {
                    this.strokeColor = selectedBorderColor;
                    this.strokeWidth = borderWidth;
                    this.selectedStatus = status;
                    invalidate();
                    return;
                } else {
                    // Set before animating so the end and cancel listeners settle on the final 10
                    // dp, not on an intermediate frame.
                    currentMargin = 10;
                    if (isAnimation) {
                        // The stroke values are set here too, but onDraw paints only in border
                        // mode, so in this mode they are not drawn.
                        this.strokeColor = selectedBorderColor;
                        this.strokeWidth = borderWidth;
                        // Counts 0 to 10 dp over 300 ms; each frame sets equal margins and reduces
                        // width and height by twice the margin.
                        animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (int) animation.getAnimatedValue();
                                RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                                temlayoutParams.setMargins(DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value));
                                // With size 300 and 2 px per dp, value 4 gives margins of 8 px and
                                // a width of 300 - 16 = 284.
                                temlayoutParams.width = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value) * 2;
                                temlayoutParams.height = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value) * 2;
                                BorderImageView.this.setLayoutParams(temlayoutParams);
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            // Snaps to the exact currentMargin layout, so the last frame's
                            // rounding does not remain.
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                                temlayoutParams.setMargins(DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin));
                                temlayoutParams.width = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                temlayoutParams.height = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                BorderImageView.this.setLayoutParams(temlayoutParams);
                            }

                            // A canceled animation leaves the same final layout as a finished one.
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                                temlayoutParams.setMargins(DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin));
                                temlayoutParams.width = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                temlayoutParams.height = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                BorderImageView.this.setLayoutParams(temlayoutParams);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator.start();
                    } else {
                        // Without animation the final shrunk layout is applied at once: size 300
                        // with 10 dp at 20 px gives margins of 20 and width and height of 260.
                        RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                        temlayoutParams.setMargins(DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin)
                                , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin));
                        temlayoutParams.width = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                        temlayoutParams.height = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                        BorderImageView.this.setLayoutParams(temlayoutParams);
                    }
                }
            } else if (status == SelectionStatus.NONE_SELECTED) {
                final int baseWidth;
                final int baseHeight;
                // Stroke is cleared in both modes, so a later redraw shows no border.
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
                this.strokeColor = 0;
                this.strokeWidth = 0;
                // Border mode only needs the cleared stroke and a redraw.
                if (AppContext.getInstance().useBorderSelection()) {
                    this.selectedStatus = status;
                    invalidate();
                    return;
                } else {
                    // The shrunk size left by the last selection: size 300 with currentMargin 10
                    // dp at 20 px gives 260, which the steps below grow back to 300 while the
                    // margins fall to 0.
                    baseWidth = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                    baseHeight = size - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                    if (isAnimation) {
                        // Counts 0 to 10 dp over 300 ms; as value rises, the margins shrink from
                        // 10 dp and the width grows by twice value.
                        animator = ValueAnimator.ofInt(0, 10).setDuration(300);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (int) animation.getAnimatedValue();
                                RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                                temlayoutParams.width = baseWidth + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value) * 2;
                                temlayoutParams.height = baseHeight + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value) * 2;
                                // At value 4 with 2 px per dp, the margins are 20 - 8 = 12 px and
                                // the width is 260 + 16 = 276, so margins plus width still add up
                                // to 300.
                                temlayoutParams.setMargins(DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 10) - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value)
                                        , DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 10) - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value),
                                        DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 10) - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value),
                                        DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), 10) - DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), value));
                                BorderImageView.this.setLayoutParams(temlayoutParams);
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                                // Width is rebuilt from currentMargin before it is reset below;
                                // moving the reset earlier would leave the view at baseWidth.
                                temlayoutParams.width = baseWidth + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                temlayoutParams.height = baseHeight + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                temlayoutParams.setMargins(0, 0, 0, 0);
                                BorderImageView.this.setLayoutParams(temlayoutParams);
                                // Back at rest, so a later deselect computes baseWidth as the full
                                // size.
                                currentMargin = 0;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Cancel restores the same full-size, zero-margin layout as a
                                // normal end.
                                RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                                temlayoutParams.width = baseWidth + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                temlayoutParams.height = baseHeight + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                                temlayoutParams.setMargins(0, 0, 0, 0);
                                BorderImageView.this.setLayoutParams(temlayoutParams);
                                currentMargin = 0;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator.start();
                    } else {
                        // Without animation the view returns at once to size plus zero margins,
                        // and currentMargin is reset after the sizes are computed from it.
                        RelativeLayout.LayoutParams temlayoutParams = (RelativeLayout.LayoutParams) BorderImageView.this.getLayoutParams();
                        temlayoutParams.width = baseWidth + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                        temlayoutParams.height = baseHeight + DisplayUtils.dipToPixels(AppContext.getInstance().getContext(), currentMargin) * 2;
                        temlayoutParams.setMargins(0, 0, 0, 0);
                        BorderImageView.this.setLayoutParams(temlayoutParams);
                        currentMargin = 0;
                    }
                }
            }
            // Every path that reaches here records the new status and redraws, including
            // NO_CHANGES, which skips both branches.
            this.selectedStatus = status;
            invalidate();
        }
    }

    public SelectionStatus getSelectedStatus() {
        return this.selectedStatus;
    }

    /**
     * Adds an overlay only in border mode and only for PAGE_SELECTED; OTHER_PAGE_SELECTED draws
     * just the image.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (AppContext.getInstance().useBorderSelection()) {
            if (this.selectedStatus == SelectionStatus.PAGE_SELECTED) {
                // Reuses clipBounds to get the area the canvas currently draws into.
                canvas.getClipBounds(clipBounds);
                RectF rect = new RectF();
                // Insets the rect by half the stroke, because a stroke is centered on the edge: a
                // 6 px stroke on bounds 0 to 200 gives a rect from 3 to 197 whose stroke covers 0
                // to 200.
                rect.bottom = clipBounds.bottom - this.strokeWidth / 2.0f;
                rect.right = clipBounds.right - this.strokeWidth / 2.0f;
                rect.top = clipBounds.top + this.strokeWidth / 2.0f;
                rect.left = clipBounds.left + this.strokeWidth / 2.0f;
                paint.setColor(this.strokeColor);
                // setColor also sets alpha from the color, so the faint fill alpha of 30 out of
                // 255 has to come after it.
                paint.setAlpha(30);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
                // Full alpha and the color again for the solid border over the fill.
                paint.setAlpha(255);
                paint.setColor(this.strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(this.strokeWidth);
                canvas.drawRect(rect, paint);
                // Resets the shared paint so the next draw starts from defaults, with antialiasing
                // turned back on.
                paint.reset();
                paint.setAntiAlias(true);
            }
        }
    }


}
