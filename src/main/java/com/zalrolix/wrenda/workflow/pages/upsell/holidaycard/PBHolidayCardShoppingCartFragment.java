/*
 * Cart fragment for holiday cards that handles choosing a shipping address and starting checkout.
 * The chosen address is written into the shared MDHolidayCardCart singleton, and getAddressModel
 * reads it back from there. Checkout opens the payment page with the cart total when the user is
 * logged in, and the sign-in page otherwise.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.holidaycard;

import android.content.Intent;
import android.os.Bundle;

import com.freeprints.shippingaddress.ShippingAddressCallback;
import com.freeprints.shippingaddress.ShippingAddressListener;
import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.alnoro.wrenda.commonlibrary.base.AddressModel;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrendafr.R;

public class PBHolidayCardShoppingCartFragment extends MDHolidayCardShoppingCartFragment {
    @Override
    protected void selectShippingAddress() {
        // Users who are not returning get no address list; the back press leaves this screen
        // instead.
        if (!AccountManager.isReturningUser()) {
            getActivity().onBackPressed();
        } else {
            ShippingAddressManager.getInstance().showAddressList(getActivity(), new ShippingAddressCallback() {
                @Override
                public void onAddressSelected(ShippingAddress shippingAddress) {
                    // The address is stored before the list closes, so the cart already holds it
                    // when the list is dismissed.
                    MDHolidayCardCart.getInstance().putShippingAddress(shippingAddress);
                    ShippingAddressManager.getInstance().closeAddressList(getActivity());
                }

                @Override
                public ShippingAddressListener getListener() {
                    // No listener is supplied, and onAddressUpdated does nothing, so edits made in
                    // the list do not reach this fragment.
                    return null;
                }

                @Override
                public void onAddressUpdated(ShippingAddress shippingAddress) {
                }
            });
        }
    }

    @Override
    protected AddressModel getAddressModel() {
        // Reads the cart's address back as a ShippingAddress model.
        return MDHolidayCardCart.getInstance().getAddressObj(ShippingAddress.class);
    }

    @Override
    protected void onCheckoutClicked() {
        if (AccountManager.hasLogin()) {
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            // The product and checkout-type extras tell the payment page which flow to run. The
            // price is the cart's current total.
            intent.putExtra("INTENT_PARAM_PRODUCT", CheckoutFactory.UpsellType.UPSELL_HOLIDAY_CARD);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", CheckoutFactory.CheckoutType.HOLIDAY_CARD);
            intent.putExtra("INTENT_PARAM_HOLIDAY_CARD_PRICE", cartInfo.getPrices().getTotal());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);

            Intent intent = new Intent(getActivity(), SigninActivity.class);
            // Removes the package prefix from the payment class name and passes the rest as
            // "ForwardPage", which leaves "PaymentActivity".
            intent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.zalrolix.wrenda.workflow.pages.payment.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * An empty override, so the base class update does not run.
     */
    @Override
    public void updateShippingAddress() {

    }
}
