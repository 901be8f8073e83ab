/*
 * Turns the touch stream of one view into taps, double taps, long presses, swipes and forwarded
 * raw events for an EasyTouchCallback. Each event first goes through handleTouchEvent, which keeps
 * copies of the last down and up, defers single taps on the handler, detects double taps and
 * decides which raw events are forwarded. onTouch then schedules or cancels the long-press and
 * drag messages and detects horizontal swipes on release. Both paths and the handler share the
 * stored down event, so handleTouchEvent must run before the switch in onTouch. The handlers bind
 * to the looper of the creating thread.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;

import java.util.Calendar;

public class EasyTouchListener implements View.OnTouchListener {
    private static final String TAG = "a";
    /**
     * Read once per process from ViewConfiguration; it is both the delay before a deferred single
     * tap is reported and the longest gap a double tap may have between first up and second down.
     */
    private static final int doubleTapTimeout;

    static {
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }
    private View view;
    private int clickCount = 0;
    private long downTime;
    private Handler handler = new Handler();
    private boolean released = false;
    private boolean moved = false;
    private int downX, downY;
    private boolean singleClickAllowed = true;
    private int downRawX, downRawY;
    private int currentRawX, currentRawY;
    private boolean longPressEnabled = false;
    private EasyTouchCallback callback;
    // delivers the delayed single-tap and long-press events
    private Handler gestureHandler = new Handler() {
        @Override public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Message 0 is the deferred single tap posted by handleTouchEvent; messages 1 and 2
            // are the long press and drag that onTouch posts 600 ms and 1000 ms after a
            // single-finger down.
            switch (msg.what) {
                case 0:
                {
                    if (lastDownEvent == null) {
                        break;
                    }
                    long currentTimeStamp = System.currentTimeMillis();
                    // A tap arriving within 600 ms of the last delivered one is dropped without
                    // updating lastSingleClickTime, so the window always counts from the last tap
                    // that was actually delivered.
                    if (currentTimeStamp - lastSingleClickTime < 600) {
                        return;
                    }
                    System.out.println("SingleClicked--->>>");
                    if (callback != null) {
                        // The position comes from the stored down copy, so the tap is reported
                        // where the finger went down, not where it lifted.
                        callback.onSingleTap((int) lastDownEvent.getX(), (int) lastDownEvent.getY());
                    }
                    lastSingleClickTime = currentTimeStamp;
                    break;
                }
                case 1:
                {
                    if (callback != null) {
                        // The stored down is forwarded first so the callback sees the touch that
                        // began the press; it is set because handleTouchEvent runs before onTouch
                        // posts this message.
                        callback.onRawTouch(view, lastDownEvent);
                        callback.onLongPress((int) lastDownEvent.getX(), (int) lastDownEvent.getY());
                        // Removing the pending drag message means a held press with a callback
                        // reports the long press and no drag at the 1000 ms mark.
                        if (hasMessages(2)) {
                            removeMessages(2);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (callback != null) {
                        callback.onRawTouch(view, lastDownEvent);
                        callback.onDrag((int) lastDownEvent.getX(), (int) lastDownEvent.getY());
                    }
                    break;
                }
            }
        }
    };
    /**
     * Private copy obtained with MotionEvent.obtain, so it stays valid after the system reuses the
     * original event; the previous copy is recycled before each replacement.
     */
    private MotionEvent lastDownEvent;

    /**
     * Wall-clock time of the latest down; zeroing it makes the next up fall outside the 250 ms
     * quick-tap window.
     */
    private long lastTapTime = 0;
    /**
     * Position of the latest down in view coordinates, the origin for the 10 dp tap and move
     * tests.
     */
    private float pressX = 0.0F;
    private float pressY = 0.0F;
    private boolean downPressed = false;
    private MotionEvent lastUpEvent;
    /**
     * Set by a down that completes a double tap, read by the following up, and cleared after that
     * up.
     */
    private boolean doubleTapPending = false;
    // compared against the squared tap distance in pixels
    private int doubleTapSlop = 10000;
    private long lastSingleClickTime = 0;
    /**
     * True while the latest down has not yet been passed to onRawTouch; it is held back until the
     * finger moves more than 10 dp or a second finger lands.
     */
    private boolean pendingDownDispatch = false;

    public EasyTouchListener(View view, boolean longPressEnabled, EasyTouchCallback callback) {
        this.view = view;
        this.longPressEnabled = longPressEnabled;
        this.callback = callback;
    }

    /**
     * Always returns true, so the view consumes every event it gets, and asks the parent not to
     * intercept on down, up and move, including their pointer variants.
     */
    public boolean onTouch(View v, MotionEvent event) {
        currentRawX = (int) event.getRawX();
        currentRawY = (int) event.getRawY();
        System.out.println("EasyTouchListener - onTouch--->>> count = " + event.getPointerCount());
        handleTouchEvent(v, event);
        // Action codes are compared as raw numbers after masking off the pointer index with 255: 0
        // down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up.
        switch (event.getAction() & 255) {
            case 0:
            case 5:
            {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                released = false;
                moved = false;
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                downX = (int) event.getX();
                downY = (int) event.getY();
                // Wall-clock time, matched by the same clock on release to get the press duration
                // used for the long-press and swipe checks.
                downTime = Calendar.getInstance().getTimeInMillis();
                clickCount++;
                //long click handler
                if (gestureHandler.hasMessages(1)) {
                    gestureHandler.removeMessages(1);
                }
                if (gestureHandler.hasMessages(2)) {
                    gestureHandler.removeMessages(2);
                }
                // Long press and drag are scheduled only for the first finger; a second finger
                // cancels them through the removals above without posting new ones.
                if ((event.getAction() & 255) == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                    gestureHandler.sendEmptyMessageDelayed(1, 600);
                    gestureHandler.sendEmptyMessageDelayed(2, 1000);
                }
                break;
            }
            case 1:
            case 6:
            {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                released = true;
                //long click handler
                long clickDuration = Calendar.getInstance().getTimeInMillis() - downTime;
                // A release after moving more than 30 px, or within 600 ms of the down, cancels
                // the pending long press and drag; a still finger held longer has already had
                // message 1 delivered.
                if (isMoveBeyondSlop()) {
                    if (gestureHandler.hasMessages(1)) {
                        gestureHandler.removeMessages(1);
                    }
                    if (gestureHandler.hasMessages(2)) {
                        gestureHandler.removeMessages(2);
                    }
                } else if (clickDuration <= 600) {
                    if (gestureHandler.hasMessages(1)) {
                        gestureHandler.removeMessages(1);
                    }
                    if (gestureHandler.hasMessages(2)) {
                        gestureHandler.removeMessages(2);
                    }
                }
                //slide
                float newx = event.getX();
                float distance = downX - newx;
                int allowedSpan = 100;
                int SLIDE_VELOCITY = 800;
                long time = clickDuration;
                // Velocity in pixels per second from horizontal travel and press duration: a down
                // at x 400 lifted at x 250 after 150 ms gives 150 / 150 * 1000 = 1000, above 800,
                // and 150 exceeds the 100 px span, so onSwipeLeft fires.
                float velocity = Math.abs(distance / (float) time) * 1000;
                if (velocity > SLIDE_VELOCITY) {
                    //slide to left
                    if (distance > allowedSpan && callback != null) {
                        callback.onSwipeLeft();
                        return true;
                    }
                    //slide to right
                    distance = newx - downX;
                    if (distance > allowedSpan && callback != null) {
                        callback.onSwipeRight();
                        return true;
                    }
                }
                break;
            }
            case 2:
            {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Moving more than 30 raw pixels on either axis marks the touch as moved and
                // cancels the long press and drag for the rest of the gesture.
                if (isMoveBeyondSlop()) {
                    moved = true;
                    //long click handler
                    if (gestureHandler.hasMessages(1)) {
                        gestureHandler.removeMessages(1);
                    }
                    if (gestureHandler.hasMessages(2)) {
                        gestureHandler.removeMessages(2);
                    }
                    clickCount = 0;
                }
                break;
            }
            case 3:
            {
                if (event != null)
                    System.out.println("EasyTouchListener - onTouch--->>>ACTION_CANCEL count = " + event.getPointerCount());
                // Cancel hands interception back to the parent, so a containing view can take
                // later gestures.
                if (view.getParent() != null)
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }
        return true;
    }

    /**
     * Uses screen coordinates, so the result does not depend on where the view sits; for example
     * 31 px across and 0 px down already counts as beyond.
     */
    private boolean isMoveBeyondSlop() {
        long moveDistanceX = Math.abs(downRawX - currentRawX);
        long moveDistanceY = Math.abs(downRawY - currentRawY);
        if (moveDistanceX > 30 || moveDistanceY > 30) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a fresh two-pointer event from pointers 0 and 1, stamped with the current uptime.
     * Returns null for any action other than pointer down, pointer up or move, or when the event
     * does not hold two pointers.
     */
    public static MotionEvent generateMutliTouchEvent(MotionEvent event) {
        // Only the masked action is carried into the new event, so the pointer index bits of a
        // pointer down or up are lost.
        int action = event.getAction() & 255;
        if (action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP ||
                action == MotionEvent.ACTION_MOVE
                ) {
            MotionEvent.PointerProperties[] pps = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
            try {
                pps[0] = new MotionEvent.PointerProperties();
                pps[1] = new MotionEvent.PointerProperties();
                event.getPointerProperties(0, pps[0]);
                event.getPointerProperties(1, pps[1]);

                pc[0] = new MotionEvent.PointerCoords();
                pc[1] = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, pc[0]);
                event.getPointerCoords(1, pc[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Both times are the current uptime, meta and button state 0, precision 1 on both
            // axes, and device, edge flags, source and flags 0; the event comes from the
            // MotionEvent pool, so the caller should recycle it.
            MotionEvent newEvent =
                    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 2, pps, pc, 0, 0, 1, 1, 0,
                            0, 0, 0);
            return newEvent;
        }
        return null;
    }

    /**
     * The second down must follow the first up by 40 ms to doubleTapTimeout and land near the
     * first down: downs at (50,50) and (110,120) give 60 * 60 + 70 * 70 = 8500, under 10000, so
     * they pair.
     */
    private boolean isDoubleTapGesture(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {
        final long deltaTime = secondDown.getEventTime() - firstUp.getEventTime();
        if (deltaTime > doubleTapTimeout || deltaTime < 40) {
            return false;
        }
        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
        return (deltaX * deltaX + deltaY * deltaY < doubleTapSlop);
    }

    /**
     * Returns true in every case. m_view is the view handed to onRawTouch, while the field view is
     * the one whose parent is told about interception.
     */
    public boolean handleTouchEvent(View m_view, MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (view != null && view.getParent() != null) {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
            action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_POINTER_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            {
                boolean hasDoubleTapCallback = false;
                // A pending message 0 means the previous tap still waits to be reported as a
                // single tap; it is removed whether or not the new down pairs with it, so that
                // earlier tap is never reported as single.
                hasDoubleTapCallback = gestureHandler.hasMessages(0);

                if (hasDoubleTapCallback) {
                    gestureHandler.removeMessages(0);
                }
                boolean hadRecognizedDT = lastDownEvent != null &&
                        lastUpEvent != null &&
                        hasDoubleTapCallback &&
                        isDoubleTapGesture(lastDownEvent, lastUpEvent, ev);
                doubleTapPending = hadRecognizedDT;

                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }
                lastDownEvent = MotionEvent.obtain(ev);
                pendingDownDispatch = true;

                lastTapTime = System.currentTimeMillis();
                pressX = ev.getX();
                pressY = ev.getY();
                downPressed = true;
                Logger.d(TAG, String.format("Action:%s, downPressed:%s","down",downPressed));
                break;
            }

            case MotionEvent.ACTION_UP:
            {
                // An up farther than 10 dp from the down is not treated as a tap and is only
                // forwarded to onRawTouch.
                MotionEvent currentUpEvent =
                        distanceBetween(pressX,
                                pressY,
                                ev.getX(),
                                ev.getY()) < DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10) ? MotionEvent.obtain(ev) : null;
                if (currentUpEvent != null) {
                    // The double tap is reported at the second down's position, and then the up is
                    // forwarded.
                    if (doubleTapPending) {
                        //double tap
                        System.out.println("DoubleClicked--->>>");
                        if(callback != null) {
                            callback.onDoubleTap((int)pressX, (int)pressY);
                            callback.onRawTouch(m_view, ev);
                        }
                        Logger.d(TAG, String.format("Action1:%s, downPressed:%s, ", "up", downPressed));
                    } else if (System.currentTimeMillis() - lastTapTime <= 250) {
                        //tap
                        Message.obtain().what = 0;
                        currentUpEvent = MotionEvent.obtain(ev);

                        // A release within 250 ms of the down is a tap: no raw event is forwarded,
                        // and message 0 is posted after doubleTapTimeout so that a following down
                        // can still turn it into a double tap.
                        gestureHandler.removeMessages(0);
                        gestureHandler.sendEmptyMessageDelayed(0, doubleTapTimeout);

                        lastTapTime = 0;
                        downPressed = false;
                        Logger.d(TAG, String.format("Action2:%s, downPressed:%s", "up", downPressed));
                    } else {
                        //trigger callback
                        Logger.d(TAG, String.format("Action4:%s, downPressed:%s", "up", downPressed));
                        // A slower release near the down is forwarded as a raw up; its down may
                        // not have been forwarded.
                        if(callback != null) {
                            callback.onRawTouch(m_view, ev);
                        }
                    }

                    // The kept up is what the next down is measured against; only ups within 10 dp
                    // replace it, so a far release leaves the older copy in place.
                    if (lastUpEvent != null) {
                        lastUpEvent.recycle();
                    }
                    lastUpEvent = currentUpEvent;
                    doubleTapPending = false;
                    lastTapTime = 0;
                    downPressed = false;
                } else if (callback != null) {
                    callback.onRawTouch(m_view, ev);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                float distance = distanceBetween(pressX, pressY, ev.getX(), ev.getY());

                // Past 10 dp the held-back down is forwarded once ahead of the move, so the
                // callback gets a full sequence from then on; smaller moves are forwarded alone.
                if (distance > DisplayUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10)) {
                    if (callback != null) {
                        if (pendingDownDispatch) {
                            callback.onRawTouch(m_view, lastDownEvent);
                            pendingDownDispatch = false;
                        }
                        callback.onRawTouch(m_view, ev);
                    }
                } else if (callback != null) {
                    callback.onRawTouch(m_view, ev);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // A second finger ends any tap: the quick-tap window is cleared and the stored
                // down is forwarded right before the pointer down, even if it was forwarded
                // earlier.
                lastTapTime = 0;
                downPressed = false;
                pendingDownDispatch = false;
                if (callback != null) {
                    callback.onRawTouch(m_view, lastDownEvent);
                    callback.onRawTouch(m_view, ev);
                }
                break;
            }


            // Pointer up, cancel and any other action are forwarded unchanged.
            default:
            {
                if (callback != null) {
                    callback.onRawTouch(m_view, ev);
                }
                break;
            }
        }

        return true;
    }
    /**
     * Straight-line distance in pixels; (0,0) to (3,4) gives 5.
     */
    private float distanceBetween(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    /**
     * onRawTouch receives the forwarded motion events, and its boolean result is not read by this
     * listener; the gesture methods get view coordinates truncated to int.
     */
    public interface EasyTouchCallback {
        void onSwipeLeft();

        void onSwipeRight();

        boolean onRawTouch(View v, MotionEvent event);

        void onSingleTap(int x, int y);

        void onDoubleTap(int x, int y);

        void onLongPress(int x, int y);

        void onDrag(int x, int y);
    }

}
