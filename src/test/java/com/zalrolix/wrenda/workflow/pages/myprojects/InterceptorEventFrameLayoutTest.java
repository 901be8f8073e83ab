package com.zalrolix.wrenda.workflow.pages.myprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterceptorEventFrameLayoutTest {

    @Test
    public void tapOutsideThePageStillOpensThePage() {
        Context context = RuntimeEnvironment.getApplication();
        InterceptorEventFrameLayout cover = new InterceptorEventFrameLayout(context);
        final boolean[] backgroundTouched = {false};
        final int[] pageClicks = {0};
        ImageView background = new ImageView(context);
        background.setClickable(true);
        background.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                backgroundTouched[0] = true;
                return false;
            }
        });
        View page = new View(context);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageClicks[0]++;
            }
        });
        cover.addView(background);
        cover.addView(page);
        cover.layout(0, 0, 100, 100);
        background.layout(0, 0, 100, 100);
        page.layout(20, 20, 60, 60);

        long now = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 90, 90, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 90, 90, 0));

        assertEquals(1, pageClicks[0]);
        assertFalse(backgroundTouched[0]);
    }
}
