/*
 * Shows the confirmation page for a holiday-card order and lets the user step through several
 * orders from one checkout, one page per order. Each page gets its position from the
 * "INTENT_PAGE_INDEX" extra. initData uses that position to pick an entry from the shared
 * CartOrderManager order list, or parses the JSON passed in "orderInfo" when the list has one
 * order or none. createMenu and onMenuActionClicked compare the same index with the list size, so
 * the list must not change while the user moves between pages. The last page marks checkout done
 * and returns home.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import com.alnoro.freeprints.CartOrderManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.Navigation;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrendafr.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PBHolidayCardOrderConfirmActivity extends MDHolidayCardConfirmActivity {
    /**
     * Opens the first page, index 0.
     */
    public static void actionStart(Activity from, CartOrderManager.OrderEntry orderEntry) {
        actionStart(from, orderEntry, 0);
    }

    /**
     * Puts the entry's order reference in "orderInfo". initData parses it only when the shared
     * list holds at most one order.
     */
    public static void actionStart(Activity from, CartOrderManager.OrderEntry orderEntry, int pageIndex) {
        Intent intent = new Intent(from, PBHolidayCardOrderConfirmActivity.class);
        intent.putExtra("orderInfo", orderEntry.getOrderRef());
        intent.putExtra("INTENT_PAGE_INDEX", pageIndex);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    @Override
    protected void initData() {
        // A missing extra defaults to 0, the first page.
        pageIndex = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
        LinkedList<CartOrderManager.OrderEntry> orderEntryList = CartOrderManager.getInstance().getOrderList();
        // With two or more orders the title shows the position and the total; for example index 1
        // of 3 orders gives 2 and 3. The entry is read at pageIndex, so the index must be below
        // the list size.
        if (orderEntryList != null && orderEntryList.size() > 1) {
            setTitle(String.format(AppStrings.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, orderEntryList.size()));

            CartOrderManager.OrderEntry orderEntry = orderEntryList.get(pageIndex);
            orderEntry.getOrderInfo();
            orderSummary = orderEntry.getHolidayCardSummary();
            // The up arrow appears only from the second page on.
            if (pageIndex > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // With one order or none, the summary comes from the intent JSON. Empty text leaves
            // orderSummary unset here. Text that is not valid JSON throws before conversion, so
            // the exception is only printed and orderSummary stays an empty MDHolidayCardSummary.
            setTitle(AppStrings.getString(R.string.title_activity_orderconfirm));
            String orderJson = getIntent().getStringExtra("orderInfo");
            if (!TextUtils.isEmpty(orderJson)) {
                orderSummary = new MDHolidayCardSummary();
                try {
                    MDHolidayCardSummary.convertPayResponseToOrderInfo(new JSONObject(orderJson), orderSummary);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void createMenu(Menu menu) {
        // Shows Next while another order follows and Done on the last page; with 3 orders, indexes
        // 0 and 1 show Next and index 2 shows Done.
        if (pageIndex + 1 < CartOrderManager.getInstance().getOrderList().size()) {
            AppContext.CommonMenuCreation(menu, R.string.TXT_NEXT, -1);
        } else {
            AppContext.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
        }
    }

    @Override
    protected void onMenuActionClicked() {
        if (pageIndex + 1 < CartOrderManager.getInstance().getOrderList().size()) {
            CartOrderManager.OrderEntry orderEntry = CartOrderManager.getInstance().getOrderList().get(pageIndex + 1);
            // Holiday orders reopen this activity with the next index. Other orders go to the
            // generic confirmation page, which gets only the index and no order reference.
            if (orderEntry.isHolidayOrder()) {
                Intent intent = new Intent(this, PBHolidayCardOrderConfirmActivity.class);
                intent.putExtra("orderInfo", orderEntry.getOrderRef());
                intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                Intent intent = new Intent(this, OrderConfirmActivity.class);
                intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);

                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        } else {
            // On the last page the checkout state moves to OrderConfirm_Done before the app
            // returns home.
            PBCart.getInstance().handleCheckoutState(PBCart.CheckoutState.OrderConfirm_Done);
            Navigation.switchToHomeActivity(this);
        }
    }
}
