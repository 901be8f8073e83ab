/*
 * Shows the confirmation page for a self-ink stamp order and uses the same multi-order paging as
 * the holiday-card page. When there are several orders, initData picks the order from the shared
 * CartOrderManager list by "INTENT_PAGE_INDEX". Otherwise it parses the JSON in "orderInfo". The
 * Next/Done menu and its click handler compare that index with the list size. They then open the
 * confirmation page that fits the next entry: holiday card, this page or the generic one. The last
 * page returns home.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;

import com.alnoro.freeprints.CartOrderManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkStampConfirmActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampSummary;
import com.zalrolix.wrenda.AppContext;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.tools.Navigation;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.holidaycard.PBHolidayCardOrderConfirmActivity;
import com.zalrolix.wrendafr.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PBSelfInkStampOrderConfirmActivity extends MDSelfInkStampConfirmActivity {
    /**
     * Opens the first page, index 0.
     */
    public static void actionStart(Activity from, String summary) {
        actionStart(from, summary, 0);
    }

    public static void actionStart(Activity from, String summary, int pageIndex) {
        // Any exception while starting is printed and swallowed, so the caller carries on without
        // the new page.
        try {
            Intent intent = new Intent(from, PBSelfInkStampOrderConfirmActivity.class);
            intent.putExtra("orderInfo", summary);
            intent.putExtra("INTENT_PAGE_INDEX", pageIndex);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            from.startActivity(intent);

            from.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData() {
        pageIndex = getIntent().getIntExtra("INTENT_PAGE_INDEX", 0);
        LinkedList<CartOrderManager.OrderEntry> orderEntryList = CartOrderManager.getInstance().getOrderList();
        // With 2 orders, index 0 gives the title numbers 1 and 2.
        if (orderEntryList != null && orderEntryList.size() > 1) {
            setTitle(String.format(AppStrings.getString(R.string.TXT_HC_CONFIRM_TITLE), pageIndex + 1, orderEntryList.size()));
            CartOrderManager.OrderEntry orderEntry = orderEntryList.get(pageIndex);
            orderEntry.getOrderInfo();
            // The summary comes from the entry's getOrderInfo, whereas the holiday page reads
            // getHolidayCardSummary.
            orderSummary = orderEntry.getOrderInfo();
            if (pageIndex > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // With one order or none, the summary comes from the intent JSON. Invalid JSON is only
            // printed and leaves an empty InkStampSummary.
            setTitle(AppStrings.getString(R.string.title_activity_orderconfirm));
            String summaryString = getIntent().getStringExtra("orderInfo");
            if (!TextUtils.isEmpty(summaryString)) {
                orderSummary = new InkStampSummary();
                try {
                    InkStampSummary.convertPayResponseToOrderInfo(new JSONObject(summaryString), orderSummary);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void createMenu(Menu menu) {
        // Next appears while pageIndex + 1 is below the list size; on the last page it is Done.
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
            if (orderEntry.isHolidayOrder()) {
                PBHolidayCardOrderConfirmActivity.actionStart(this, orderEntry, pageIndex + 1);
            } else if(orderEntry.isInfoOrder()){
                PBSelfInkStampOrderConfirmActivity.actionStart(this, orderEntry.getOrderRef(), pageIndex + 1);
            } else {
                // The generic page receives only the next index.
                Intent intent = new Intent(this, OrderConfirmActivity.class);
                intent.putExtra("INTENT_PAGE_INDEX", pageIndex + 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);

                overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            }
        } else {
            // The last page goes straight home and does not change the checkout state.
            Navigation.switchToHomeActivity(this);
        }
    }
}
