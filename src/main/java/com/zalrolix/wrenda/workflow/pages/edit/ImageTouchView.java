/*
 * Shows one slot's photo through a matrix built by a PageEditHelper (maskHelper) from its image
 * meta. Every edit follows the same path: a helper mutator changes the meta, updateFromHelper
 * rebuilds the matrix, and applyMatrix shows it and passes a copy to the photo edit listener.
 * One-shot edits (rotate, flip, grayscale, reset, clear) call the image change listener at once,
 * while drags and pinches call it when the touch ends. Animations interpolate the nine matrix
 * values and apply the exact target when they end. Touches are handled only after enableTouch.
 * Moving or zooming also needs setGestureEnabled(true) and a helper.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;

/**
 * The image of one photo slot. Its edit helper (the mask helper) keeps the crop of the photo as
 * image meta; the view shows the photo through the matrix the helper builds from it. While
 * gestures are on, dragging moves the photo in its slot and pinching zooms it; each change updates
 * the helper's meta and is reported to the photo edit listener, the end of a gesture to the image
 * change listener. A tap and a long press go to the tap listener.
 */
public class ImageTouchView extends ImageView {

    /** Told when an edit of the image is finished. */
    public interface ImageChangeListener {
        void onDone();
    }

    /** Told about taps on the image; both answer whether the touch was consumed. */
    public interface OnImageTappedListener {
        default boolean onPhotoTouched(android.view.View view, boolean onTextBox, boolean onImage) {
            return false;
        }

        default boolean onPhotoLongPress(android.view.View view) {
            return false;
        }
    }

    /** Told about every change of the image's crop, with the slot it belongs to. */
    public interface PhotoEditListener {
        /**
         * The matrix argument is a new copy made for each call, so the listener may keep it. The
         * meta passed is the helper's raw meta.
         */
        void onMatrixChanged(String slotTag, Matrix matrix, PhotoEditHelperBase.ImageMeta meta);

        /**
         * Fired once, before the first frame, with the target matrix, and only when animateMatrix
         * is called with notify true.
         */
        void onMatrixAnimationStart(String slotTag, Matrix matrix, PhotoEditHelperBase.ImageMeta meta);

        /**
         * rotateLeft passes -90 and rotateRight passes 90.
         */
        void onSlotRotated(String slotTag, float degree);
    }

    /** Told when the photo is switched between filling its slot and fitting in it (cover mode). */
    public interface ChangeCoverModeListener {
        void onCoverModeEntered();

        void onCoverModeExited();
    }

    /** Told when a touch gesture begins (true) and ends (false). */
    public interface TouchStateListener {
        void onTouchStateChanged(boolean beginOrEnd);
    }

    /**
     * In milliseconds. Used when animateMatrix gets a negative duration, and always by
     * createFitAnimator.
     */
    private static final long DEFAULT_ANIMATION_DURATION = 250;
    /**
     * These bounds clamp the scale factor of each pinch event, which is relative to the previous
     * event, not the total zoom. A single event reporting 10 is applied as 8, while successive
     * events still multiply in the helper.
     */
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 8f;

    private WDPhoto photo;
    private PhotoSlot photoSlot;
    private String slotName;
    private WDPage page;
    private PageEditHelper maskHelper;

    private ImageChangeListener imageChangeListener;
    private OnImageTappedListener onImageTappedListener;
    private PhotoEditListener photoEditListener;
    private ChangeCoverModeListener changeCoverModeListener;
    private TouchStateListener touchListener;

    /**
     * Gates dragging, pinching, double-tap zoom, the disallow-intercept request and the
     * end-of-touch done call. Taps and long presses reach the tap listener without it.
     */
    private boolean gestureEnabled = false;
    /**
     * Off until enableTouch: the page view hands a photo view its touches (and a screen that
     * shows one on its own enables it), so a tap or double tap on a book page reaches the page.
     */
    private boolean touchEnabled = false;
    private boolean parentForceInterceptTouchEvent = false;
    private boolean grayscale = false;
    private boolean coverMode = false;
    /**
     * Set on ACTION_DOWN and cleared at the first UP or CANCEL, so the end callbacks run once per
     * gesture.
     */
    private boolean touching = false;
    /**
     * Set when an animator built here starts and cleared on end or cancel. reset cancels it.
     */
    private ValueAnimator runningAnimator;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public ImageTouchView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event lets the detector track the rest of the
                // gesture and report scrolls, taps and long presses.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap waits out the double-tap window, so a double tap never
                // also counts as a tap. The flags report a touch on the image, not on a text box.
                if (onImageTappedListener != null) {
                    return onImageTappedListener.onPhotoTouched(ImageTouchView.this, false, true);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (onImageTappedListener != null) {
                    onImageTappedListener.onPhotoLongPress(ImageTouchView.this);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gestureEnabled) {
                    toggleZoom();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A scroll is ignored while a pinch is in progress, so two-finger movement only
                // scales. Distances are previous position minus current: a finger moving 10 px
                // right gives distanceX -10, and the negation turns that into translateMeta(10,
                // …).
                if (!gestureEnabled || maskHelper == null || scaleDetector.isInProgress()) {
                    return false;
                }
                maskHelper.translateMeta(-distanceX, -distanceY);
                updateFromHelper(true);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!gestureEnabled || maskHelper == null) {
                    return false;
                }
                // Example: a reported factor of 0.3 is applied as 0.5, and 1.2 passes unchanged.
                float factor = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, detector.getScaleFactor()));
                // The focus is in view coordinates, so zoom centres between the two fingers.
                maskHelper.scaleAround(new PointF(detector.getFocusX(), detector.getFocusY()), factor);
                updateFromHelper(true);
                return true;
            }
        });
    }

    // ---- the photo and its slot ------------------------------------------------------------

    public WDPhoto getPhoto() {
        return photo;
    }

    public void setPhoto(WDPhoto photo) {
        this.photo = photo;
    }

    public PhotoSlot getPhotoSlot() {
        return photoSlot;
    }

    public void setPhotoSlot(PhotoSlot photoSlot) {
        this.photoSlot = photoSlot;
    }

    public String getSlotName() {
        return slotName;
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
        // The slot name doubles as the view tag, which findViewWithTag can match.
        setTag(slotName);
    }

    public WDPage getWDPage() {
        return page;
    }

    public void setWDPage(WDPage page) {
        this.page = page;
    }

    // ---- the edit helper ---------------------------------------------------------------------

    public PageEditHelper getMaskHelper() {
        return maskHelper;
    }

    /** Takes the helper and shows the photo as its meta crops and filters it. */
    public void setInitialMaskHelper(PageEditHelper helper) {
        this.maskHelper = helper;
        // Without raw meta, the view keeps its current scale type, matrix and filter.
        if (helper != null && helper.getRawMeta() != null) {
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(helper.buildMatrix(helper.getMeta()));
            // The colour filter follows the meta's filter effect, so a photo saved as gray shows
            // gray.
            showGrayscale(helper.getRawMeta().filterEffect == PhotoEditHelperBase.ImageMeta.filterGray);
        }
    }

    public void clearMaskHelper() {
        this.maskHelper = null;
    }

    private void updateFromHelper(boolean notify) {
        if (maskHelper == null) {
            return;
        }
        Matrix matrix = maskHelper.buildMatrix(maskHelper.getMeta());
        applyMatrix(matrix, notify, true);
    }

    /** Shows the image through the matrix; notify tells the photo edit listener. */
    public void applyMatrix(Matrix matrix, boolean notify, boolean invalidateNow) {
        if (matrix == null) {
            return;
        }
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        if (notify && photoEditListener != null && maskHelper != null) {
            // A copy is passed, so a listener that keeps or changes it does not move the shown
            // image.
            photoEditListener.onMatrixChanged(slotName, new Matrix(matrix), maskHelper.getRawMeta());
        }
        if (invalidateNow) {
            invalidate();
        }
    }

    /** Moves the image to the target matrix over duration ms (-1: the default). */
    public void animateMatrix(Matrix target, boolean notify, Animator.AnimatorListener listener, long duration,
                              boolean invalidateEachFrame) {
        // The start values are the matrix shown now, so an animation begins where the image is.
        ValueAnimator animator = buildMatrixAnimator(new Matrix(getImageMatrix()), target, notify, invalidateEachFrame);
        animator.setDuration(duration < 0 ? DEFAULT_ANIMATION_DURATION : duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        // The target is announced first; onMatrixChanged follows at the end through applyMatrix.
        if (notify && photoEditListener != null && maskHelper != null) {
            photoEditListener.onMatrixAnimationStart(slotName, new Matrix(target), maskHelper.getRawMeta());
        }
        animator.start();
    }

    /** Takes the helper, shows its filter and moves the image to the crop its meta gives. */
    public void animateToHelper(PageEditHelper helper, Animator.AnimatorListener listener) {
        // The current matrix is taken before the scale type changes. setScaleType(MATRIX) followed
        // by setImageMatrix(from) keeps the image where it was drawn, so the animation starts from
        // what the user saw.
        Matrix from = new Matrix(getImageMatrix());
        this.maskHelper = helper;
        // The helper is replaced even when it or its meta is null; then nothing is shown or
        // animated.
        if (helper == null || helper.getRawMeta() == null) {
            return;
        }
        showGrayscale(helper.getRawMeta().filterEffect == PhotoEditHelperBase.ImageMeta.filterGray);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(from);
        // notify is false, so the photo edit listener hears nothing of this move.
        animateMatrix(helper.buildMatrix(helper.getMeta()), false, listener, -1, true);
    }

    /** An animator (not started) from the current crop to the helper's; null without a helper meta. */
    public Animator createFitAnimator(PageEditHelper helper, boolean adoptHelper) {
        if (helper == null || helper.getRawMeta() == null) {
            return null;
        }
        Matrix target = helper.buildMatrix(helper.getMeta());
        ValueAnimator animator = buildMatrixAnimator(new Matrix(getImageMatrix()), target, false, true);
        animator.setDuration(DEFAULT_ANIMATION_DURATION);
        // With adoptHelper, the view takes the helper at once, before the caller starts the
        // returned animator.
        if (adoptHelper) {
            maskHelper = helper;
        }
        return animator;
    }

    private ValueAnimator buildMatrixAnimator(final Matrix from, final Matrix to, final boolean notify,
                                              final boolean invalidateEachFrame) {
        // Each of the nine entries moves linearly with t. Example: a scale entry going from 1 to 2
        // is 1.5 at t = 0.5.
        final float[] start = new float[9];
        final float[] end = new float[9];
        from.getValues(start);
        to.getValues(end);
        final float[] current = new float[9];
        // The array and the Matrix are reused on every frame.
        final Matrix frame = new Matrix();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                for (int i = 0; i < 9; i++) {
                    current[i] = start[i] + (end[i] - start[i]) * t;
                }
                frame.setValues(current);
                setImageMatrix(frame);
                if (invalidateEachFrame) {
                    invalidate();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The animator is always the ValueAnimator built here, so the cast holds.
                runningAnimator = (ValueAnimator) animation;
                setScaleType(ScaleType.MATRIX);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An Android animator also calls onAnimationEnd after a cancel, so the target
                // matrix is applied in that case too.
                runningAnimator = null;
                // Ending on the exact target matrix removes interpolation error, and with notify
                // it reports onMatrixChanged.
                applyMatrix(to, notify, true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                runningAnimator = null;
            }
        });
        return animator;
    }

    public boolean isAnimating() {
        return runningAnimator != null && runningAnimator.isRunning();
    }

    // ---- edits -------------------------------------------------------------------------------

    public void rotateLeft() {
        // The order is: meta change, shown matrix and matrix listener, slot rotation, then done. A
        // listener that needs the new crop at rotation time gets it.
        if (maskHelper != null) {
            maskHelper.rotateLeft();
            updateFromHelper(true);
            notifySlotRotated(-90f);
            notifyDone();
        }
    }

    public void rotateRight() {
        if (maskHelper != null) {
            maskHelper.rotateRight();
            updateFromHelper(true);
            notifySlotRotated(90f);
            notifyDone();
        }
    }

    private void notifySlotRotated(float degree) {
        if (photoEditListener != null) {
            photoEditListener.onSlotRotated(slotName, degree);
        }
    }

    public void flipHorizontal() {
        if (maskHelper != null) {
            maskHelper.flipHorizontal();
            updateFromHelper(true);
            notifyDone();
        }
    }

    public void flipVertical() {
        if (maskHelper != null) {
            maskHelper.flipVertical();
            updateFromHelper(true);
            notifyDone();
        }
    }

    /** Flips the photo left to right. */
    public void flip() {
        flipHorizontal();
    }

    /** Shows the photo in black and white, or in colour again. */
    public void toggleGrayscale() {
        // showGrayscale flips the field first, so the meta is written from the new state: 1 for
        // gray, 0 for colour. Done is reported even without a helper.
        showGrayscale(!grayscale);
        if (maskHelper != null) {
            maskHelper.setFilterEffect(grayscale ? 1 : 0);
        }
        notifyDone();
    }

    private void showGrayscale(boolean gray) {
        grayscale = gray;
        if (grayscale) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0f);
            setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        } else {
            clearColorFilter();
        }
    }

    /** Switches between filling the slot and fitting the whole photo in it. */
    public void toggleZoom() {
        // Only the flag and the cover-mode listener change here. The animation target is the
        // matrix from the helper's current meta, which this method does not change.
        coverMode = !coverMode;
        if (changeCoverModeListener != null) {
            if (coverMode) {
                changeCoverModeListener.onCoverModeEntered();
            } else {
                changeCoverModeListener.onCoverModeExited();
            }
        }
        if (maskHelper != null) {
            // notify is true, so the target is announced at the start and reported again at the
            // end.
            animateMatrix(maskHelper.buildMatrix(maskHelper.getMeta()), true, null, -1, true);
        }
    }

    /** Back to the helper's default crop. */
    public void resetImage() {
        if (maskHelper != null) {
            maskHelper.onReset();
            updateFromHelper(true);
            notifyDone();
        }
    }

    /** Back to no crop edits and no filter. */
    public void reset() {
        // The animator is cancelled first. The end callback that follows applies its target, and
        // resetTransform below then overwrites it with identity. The helper and its meta are left
        // unchanged.
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        grayscale = false;
        coverMode = false;
        clearColorFilter();
        resetTransform();
    }

    public void resetTransform() {
        // The image matrix and the view-level rotation and scale return to identity; the scale
        // type is not changed.
        setImageMatrix(new Matrix());
        setRotation(0f);
        setScaleX(1f);
        setScaleY(1f);
    }

    public void clearImage() {
        setImageDrawable(null);
    }

    /** Takes the photo out of the slot. */
    public void clearPhoto() {
        // The slot, slot name and page stay; only the image, helper and photo are dropped.
        clearImage();
        clearMaskHelper();
        photo = null;
        notifyDone();
    }

    private void notifyDone() {
        if (imageChangeListener != null) {
            imageChangeListener.onDone();
        }
    }

    // ---- touch -------------------------------------------------------------------------------

    public void enableTouch() {
        touchEnabled = true;
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    public void setGestureEnabled(boolean enabled) {
        this.gestureEnabled = enabled;
    }

    /** While set, the parent may take the touches (no disallow-intercept request). */
    public void setParentForceInterceptTouchEvent(boolean force) {
        this.parentForceInterceptTouchEvent = force;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without enableTouch, the event goes to ImageView's own handling, with no detectors,
        // listeners or tap callbacks.
        if (!touchEnabled) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            if (touchListener != null) {
                touchListener.onTouchStateChanged(true);
            }
            ViewParent parent = getParent();
            // Asks the parent, such as a scrolling page, not to take the gesture, so a drag moves
            // the photo instead.
            if (gestureEnabled && !parentForceInterceptTouchEvent && parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // The scale detector runs first, so isInProgress is already current when onScroll checks
        // it. The gesture detector call comes before the OR, so both detectors always see every
        // event.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (touching) {
                touching = false;
                if (touchListener != null) {
                    touchListener.onTouchStateChanged(false);
                }
                // Any gesture-enabled touch that ends with a helper reports done, including a
                // plain tap.
                if (gestureEnabled && maskHelper != null) {
                    notifyDone();
                }
            }
        }
        // While gestures are on, the whole touch stream is consumed even when neither detector
        // used it.
        return handled || gestureEnabled;
    }

    // ---- listeners ---------------------------------------------------------------------------

    public void setImageChangeListener(ImageChangeListener listener) {
        this.imageChangeListener = listener;
    }

    public void setOnImageTappedListener(OnImageTappedListener listener) {
        this.onImageTappedListener = listener;
    }

    public OnImageTappedListener getOnImageTappedListener() {
        return onImageTappedListener;
    }

    public void setPhotoEditListener(PhotoEditListener listener) {
        this.photoEditListener = listener;
    }

    public void setChangeCoverModeListener(ChangeCoverModeListener listener) {
        this.changeCoverModeListener = listener;
    }

    public void setTouchListener(TouchStateListener listener) {
        this.touchListener = listener;
    }
}
