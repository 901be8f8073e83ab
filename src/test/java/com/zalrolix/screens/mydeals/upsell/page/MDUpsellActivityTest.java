package com.zalrolix.screens.mydeals.upsell.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolix.MyDeals;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardShoppingCartActivity;
import com.zalrolix.wrendafr.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MDUpsellActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** The home screen starts the deals as its drawer does; the deals page lists the backend's offers. */
    @Test
    public void dealsPageShowsTheBackendOffersWithTheirPrices() throws Exception {
        Activity home = StartLauncher.start();
        UpsellFlowManager.getInstance().startUpsell(home, new MyDeals.MyDealsStatusListener() {
            @Override
            public void onStatusChanged(MyDeals.StatusType type, MyDeals.StatusName name) {
                MyDealsManager.getInstance().refreshStatus();
            }
        });
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MDUpsellActivity.class.getName(), next.getComponent().getClassName());

        Activity deals = Robolectric.buildActivity(MDUpsellActivity.class, next).setup().get();
        List<String> texts = new ArrayList<>();
        for (int wait = 0; wait < 100 && texts.size() < 2; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            texts.clear();
            collectTexts(deals.findViewById(android.R.id.content), texts);
        }
        assertEquals("[Holiday cards  2.49, Self-ink stamp  19.99, Photo blanket  39.99, No thanks]",
                texts.toString());
    }

    /** A holiday card picked on its page is in the cart at the table's price times the quantity, never below one. */
    @Test
    public void holidayCardCartTotalFollowsQuantity() throws Exception {
        Activity page = Robolectric.buildActivity(MDHolidayCardActivity.class).setup().get();
        ArrayList<View> star = new ArrayList<>();
        for (int wait = 0; wait < 100 && star.isEmpty(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            page.getWindow().getDecorView().findViewsWithText(star, "Star of the season  2.99", View.FIND_VIEWS_WITH_TEXT);
        }
        star.get(0).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        Activity cart = Robolectric.buildActivity(PBHolidayCardShoppingCartActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView total = cart.findViewById(R.id.md_cart_total);
        assertEquals("2.99", total.getText().toString());
        cart.findViewById(R.id.md_cart_plus).performClick();
        cart.findViewById(R.id.md_cart_plus).performClick();
        assertEquals("8.97", total.getText().toString());
        for (int i = 0; i < 3; i++) {
            cart.findViewById(R.id.md_cart_minus).performClick();
        }
        assertEquals("1", ((TextView) cart.findViewById(R.id.md_cart_quantity)).getText().toString());
        assertEquals("2.99", total.getText().toString());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
