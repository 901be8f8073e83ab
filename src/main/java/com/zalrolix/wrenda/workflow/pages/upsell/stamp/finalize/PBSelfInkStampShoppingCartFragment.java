/*
 * Stamp cart fragment that reads the shipping address from the shared MDSelfInkStampCart and
 * starts checkout. When the user is logged in it goes to payment with the cart total, and
 * otherwise to sign-in. No address list is opened here.
 */
package com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize;

import android.content.Intent;
import android.os.Bundle;

import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.wrenda.commonlibrary.base.AddressModel;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.wrendafr.R;

public class PBSelfInkStampShoppingCartFragment extends MDSelfInkShoppingCartFragment {

    @Override
    protected AddressModel getAddressModel() {
        // Reads the cart's address as a ShippingAddress model.
        return MDSelfInkStampCart.getInstance().getAddressObj(ShippingAddress.class);
    }

    /**
     * Continue button: opens the payment page, or the sign-in page first.
     */
    @Override
    protected void onCheckoutClicked() {
        if (AccountManager.hasLogin()) {
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            // The product, checkout-type and price extras mark this as a stamp order for the
            // payment page. The price is the cart's current total.
            intent.putExtra("INTENT_PARAM_PRODUCT", CheckoutFactory.UpsellType.UPSELL_STAMP);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY",
                    CheckoutFactory.CheckoutType.SELF_INK_STAMP);
            intent.putExtra("INTENT_PARAM_SELF_INK_STAMP_PRICE",
                    cartInfo.getPrices().getTotal());
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);

            Intent intent = new Intent(getActivity(), SigninActivity.class);
            // The sign-in page receives, under "ForwardPage", the payment class name with the
            // given prefix text removed.
            intent.putExtra("ForwardPage",
                    PaymentActivity.class.getName().replace("com.alnoro.freeprints.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);

            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    @Override
    protected void selectShippingAddress() {
        // Users who are not returning leave through the back press; for returning users this
        // method does nothing.
        if (!AccountManager.isReturningUser()) {
            getActivity().onBackPressed();
        }
    }

    /**
     * An empty override, so the base class update does not run.
     */
    @Override
    protected void updateShippingAddress() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
