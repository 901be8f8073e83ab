/*
 * Runs a ViewPager that turns its own pages on a timer and lets touches pause that timer. Once
 * resumeAutoScroll posts the first message, a Handler calls advancePage and then reposts itself
 * after interval plus the length of the scroll it just started, until pauseAutoScroll clears the
 * queue. At construction, reflection swaps the pager's scroller for a DurationScroller. The
 * handler sets that scroller's factor to autoScrollDurationFactor for each timed move and then
 * back to swipeScrollDurationFactor, so user swipes use the swipe factor. dispatchTouchEvent
 * pauses on touch down, may resume on release, and applies slideBorderMode at the first and last
 * pages.
 */
package com.zalrolix.wrenda.workflow.pages.welcome

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.core.view.MotionEventCompat
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

class ScrollViewPager @JvmOverloads constructor(paramContext: Context, paramAttributeSet: AttributeSet?) : ViewPager(paramContext, paramAttributeSet) {
    private lateinit var myHandler: AutoScrollHandler
    private var pausedByTouch: Boolean = false
    private var lastTouchX: Float = 0.toFloat()
    private var downX: Float = 0.toFloat()
    private lateinit var scroller: DurationScroller
    var consumeTouch: Boolean = false
    var interval: Long = 7000
    /**
     * The getter maps 0 to 0 and any other stored value to 1; advancePage moves backwards for 0
     * and forwards for 1.
     */
    var direction = 1
        get() = if (field == 0) 0 else 1
    var cycle: Boolean = true
    var stopScrollWhenTouch: Boolean = true
    var stopScrollAfterTouch: Boolean = true
    /**
     * Only dispatchTouchEvent reads this: 2 lets the parent take drags past an end page, 1 jumps
     * to the opposite end, and any other value skips border handling.
     */
    var slideBorderMode: Int = 2

    var borderAnimation: Boolean = true
    var autoScrollDurationFactor: Double = 2.5          //scroller factor for autoScroll
    var swipeScrollDurationFactor: Double = 2.5         //scroller factor for swipe scroll

    private var autoScrollEnabled: Boolean = true

    /**
     * Removing message 0 before posting keeps at most one tick queued, however often this is
     * called.
     */
    private fun scheduleNextScroll(delayNextTime: Long) {
        myHandler.removeMessages(0)
        myHandler.sendEmptyMessageDelayed(0, delayNextTime)
    }

    fun resumeAutoScroll() {
        autoScrollEnabled = true

        // scroller.duration is the scaled length of the last scroll, rescaled here by the ratio of
        // the two factors. With the defaults (interval 7000, both factors 2.5) and a 1500 ms last
        // scroll: 7000 + (1500 / 2.5) * 2.5 = 8500 ms.
        var currentDuration: Long = (interval + (scroller.duration / this.autoScrollDurationFactor) * this.swipeScrollDurationFactor).toLong()
        scheduleNextScroll(currentDuration)
    }

    fun pauseAutoScroll() {
        autoScrollEnabled = false
        // Clearing the queue is enough to stop the loop, because only handleMessage posts the next
        // tick.
        myHandler.removeMessages(0)
    }

    private fun initHandler() {
        // The no-argument Handler binds to the Looper of the thread that builds the view, so ticks
        // run on that thread.
        myHandler = AutoScrollHandler(this)
        initScroller()
    }

    // replaces ViewPager's private scroller with one whose duration can be scaled
    private fun initScroller() {
        try {
            // Any lookup or access failure in this block lands in the catch, which only prints the
            // stack trace and leaves ViewPager's own scroller in place.
            val mScroller = ViewPager::class.java.getDeclaredField("m")
            mScroller.isAccessible = true
            // This field is read with get(null), so it is static; its value becomes the new
            // scroller's interpolator, which keeps ViewPager's motion curve.
            val sInterpolator = ViewPager::class.java
                    .getDeclaredField("f")
            sInterpolator.isAccessible = true

            scroller = DurationScroller(
                    context,
                    sInterpolator.get(null) as Interpolator)
            // From here on, every startScroll the pager makes goes through DurationScroller's
            // factor.
            mScroller.set(this, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    init {
        initHandler()

    }

    companion object

    private class AutoScrollHandler(autoScrollViewPager: ScrollViewPager) : Handler() {

        /**
         * The weak reference keeps queued messages from holding a pager alive; once it is cleared,
         * the tick is dropped and nothing reposts.
         */
        private val pagerRef = WeakReference(autoScrollViewPager)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
               var pager =  pagerRef.get()

                if (pager != null) {
                    // The auto factor is set only around advancePage and swapped back straight
                    // after, so swipes made between ticks scroll with swipeScrollDurationFactor.
                    pager.scroller.setScrollFactor(pager.autoScrollDurationFactor)
                    pager.advancePage()
                    pager.scroller.setScrollFactor(pager.swipeScrollDurationFactor)
                    // For example, a 1500 ms scroll with interval 7000 schedules the next tick
                    // 8500 ms later.
                    pager.scheduleNextScroll(pager.interval + pager.scroller.duration)
                }

            }
        }
    }


    /**
     * Steps currentItem by one in direction; with no adapter or fewer than two pages, nothing
     * happens. Past either end it wraps only when cycle is true, animating the jump only if
     * borderAnimation is set. For example, count 3 at index 2 going forward gives 3 == count, so
     * it shows item 0; without cycle it stays on 2.
     */
    fun advancePage() {
        val adapter = adapter
        var curIndex = getCurrentItem()
        if (adapter != null) {
            val count = adapter!!.count
            if (count > 1) {

                if (direction == 0) {
                    curIndex --;
                } else {
                    curIndex ++
                }

                if (curIndex < 0) {
                    if (cycle) {
                        setCurrentItem(count-1,this.borderAnimation)
                    }
                } else if (curIndex == count) {
                    if (cycle) {
                        setCurrentItem(0,this.borderAnimation)
                    }
                } else {
                    setCurrentItem(curIndex, true)
                }
            }
        }
    }



    override fun dispatchTouchEvent (ev: MotionEvent) :Boolean {

        val action = MotionEventCompat.getActionMasked(ev)
        if (this.stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && autoScrollEnabled) {
                // pausedByTouch marks that a touch, not a caller, stopped the timer; the release
                // branch resumes only in that case.
                pausedByTouch = true
                pauseAutoScroll()
            } else if (ev.action == MotionEvent.ACTION_UP && pausedByTouch) {
                // With stopScrollAfterTouch set, the pager stays paused after release until
                // resumeAutoScroll is called.
                if (!this.stopScrollAfterTouch) {
                    resumeAutoScroll()
                }
            }


        }

        if (this.slideBorderMode == 2 || this.slideBorderMode == 1) {


            // downX is fixed on DOWN and lastTouchX follows each event, so the test below sees a
            // drag outward from the first page (finger moving right) or from the last page (finger
            // moving left).
            this.lastTouchX = ev.x
            if (ev.action == MotionEvent.ACTION_DOWN) {
                this.downX = this.lastTouchX
            }

            var curIndex = getCurrentItem()
            val adapter = this.adapter
            val count = adapter?.count ?: 0

            if (curIndex == 0 && downX <= lastTouchX || curIndex == count - 1 && downX >= lastTouchX) {
                if (this.slideBorderMode == 2) {
                    // Mode 2 lets the parent intercept, so an enclosing scroller can take over the
                    // edge drag.
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    if (count > 1) {
                        // Mode 1 jumps to the mirror index: with count 4, index 0 goes to 3 and
                        // index 3 goes to 0.
                        setCurrentItem(count - curIndex - 1, this.borderAnimation)

                    }
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                var result = false
                try {
                    // ViewPager's IllegalArgumentException is caught and printed, and the event is
                    // then reported as not handled.
                    result = super.dispatchTouchEvent(ev)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }

                return result
            }

        }


        // consumeTouch stops the parent from intercepting. Otherwise the parent may intercept, and
        // when touch pausing is on but not sticky, resumeAutoScroll runs for each event that
        // reaches this branch.
        if (consumeTouch) {
            this.parent.requestDisallowInterceptTouchEvent(true)
        } else {
            this.parent.requestDisallowInterceptTouchEvent(false)
            if (this.stopScrollWhenTouch && !stopScrollAfterTouch) {
                this.resumeAutoScroll()
            }

        }

        var result: Boolean = false
        try {
            result = super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return result

    }



    /**
     * Scales the duration of every five-argument startScroll by scrollFactor, which starts at 1.0;
     * for example, 600 ms with factor 2.5 becomes 1500 ms, truncated to Int.
     */
    class DurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        private var scrollFactor = 1.0

        fun setScrollFactor(scrollFactor: Double) {
            this.scrollFactor = scrollFactor
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
        }

    }
}
