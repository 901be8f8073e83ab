package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderHistoryActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /** The signed-in account is kept for the whole process; later tests start signed out. */
    @After
    public void signOut() {
        AccountManager.logoutByUser();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSignedInUsersOrdersAreListed() throws Exception {
        StartLauncher.start();
        waitFor(() -> !CountryManager.sharedManager().getCurrentCountry().isEmpty());
        final JSONObject[] signedIn = {null};
        AccountManager.tryCreateAccount("orders@example.com", "secret12", "Ann", "Lee", "", "en", "",
                new AccountManager.AccountCallback() {
                    @Override public void onSuccess(JSONObject response) { signedIn[0] = response; }
                    @Override public void onFailure(JSONObject error) { signedIn[0] = error; }
                });
        waitFor(() -> signedIn[0] != null);
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderID", "FP-77");
        order.put("email", "orders@example.com");
        order.put("status", "placed");
        order.put("date_ordered", LocalDate.now().toString());
        StartLauncher.store().orders.put("FP-77", order);

        OrderHistoryActivity activity = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.account_order_history_ListView);
        waitFor(() -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("(#FP-77)", ((TextView) row.findViewById(R.id.order_history_orderid)).getText().toString());
    }
}
