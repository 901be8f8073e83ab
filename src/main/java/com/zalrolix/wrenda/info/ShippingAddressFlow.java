/*
 * Drives shipping-address screens and what happens after them. It wraps ShippingAddressManager for
 * lookup, delete and entry screens, and sets the chosen address on the cart order. The callbacks
 * built for the entry screens navigate onward once an address is saved or cancelled. My Deals mode
 * and the US country check decide which listener is supplied and which cart screen opens.
 */
package com.zalrolix.wrenda.info;

import android.app.Activity;
import android.content.Intent;

import com.freeprints.shippingaddress.ShippingAddressCallback;
import com.freeprints.shippingaddress.ShippingAddressListener;
import com.freeprints.shippingaddress.ShippingAddressManager;
import com.freeprints.shippingaddress.data.repository.SaveAddressCallback;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.alnoro.freeprints.CartOrderManager;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.zalrolix.MyDealsManager;
import com.zalrolix.screens.mydeals.upsell.DealsUtil;
import com.zalrolix.screens.mydeals.upsell.MDUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellType;
import com.zalrolix.wrenda.tools.SelfServiceDialogs;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.flow.UpsellFlowManager;
import com.zalrolix.wrenda.workflow.pages.upsell.stamp.finalize.PBSelfInkStampShoppingCartActivity;
import com.zalrolix.wrendafr.R;

public class ShippingAddressFlow {

    public void deleteAddress(String id){
        ShippingAddressManager.getInstance().deleteAddress(id);
    }
    
    public ShippingAddress getSavedAddress(){
        // Looks up the address by the account email. It may be null, which editSavedAddress
        // handles by starting a new entry.
        return ShippingAddressManager.getInstance().getAddressByEmail(AccountManager.getEmail());
    }
    
    public ShippingAddress getAddressById(String id){
        return ShippingAddressManager.getInstance().getAddressById(id);
    }
    
    /** Makes the address with this id the shipping address of the current order. */
    public void selectAddress(String id) {
        ShippingAddress address = getAddressById(id);
        // An unknown id leaves the order's current shipping address unchanged.
        if (address != null) {
            CartOrderManager.getInstance().setShippingAddress(address);
        }
    }

    public void saveAddressAndContinue(final Activity activity, ShippingAddress address) {
        // Outside the US the address is not saved here at all and the flow goes straight to the
        // cart. In the US a save error also continues to the cart, and a successful save over an
        // existing address reopens the address list.
        if (CountryUtils.isUS()) {
            ShippingAddressManager.getInstance().saveAddress(address, new SaveAddressCallback() {

                @Override
                public void onSaveSuccess(ShippingAddress currentAddress, boolean hasOldAddress, boolean isCartChanged, boolean freePromoIsRemoved, boolean alternateCartIsRemoved) {
                    if (hasOldAddress) {
                        startAddressEntry(activity);
                    } else {
                        goToShoppingCart(activity);
                    }
                }
                                
                @Override
                public void onSaveError(String errorMessage) {
                    goToShoppingCart(activity);
                }
            });
        } else {
            goToShoppingCart(activity);
        }
    }
    
    public void startAddressEntry(Activity activity) {
        ShippingAddressManager.getInstance().openAddressList(activity, buildAddressCallbacks(activity));
    }

    public void startNewAddressEntry(Activity activity) {
        ShippingAddressManager.getInstance().startEntry(activity, true, buildAddressCallbacks(activity));
    }

    public void editSavedAddress(Activity activity) {
        ShippingAddress savedAddress = getSavedAddress();
        if (savedAddress != null) {
            ShippingAddressManager.getInstance().editEntry(activity, savedAddress.id, false, buildAddressCallbacks(activity));
        } else {
            startNewAddressEntry(activity);
        }
    }
    
    private ShippingAddressCallback buildAddressCallbacks(final Activity activity) {
        // Runs each time callbacks are built, so it happens before the manager opens any entry
        // screen.
        AccountManager.setAddressUserInfo();
        return new ShippingAddressCallback() {
            
            @Override
            public ShippingAddressListener getListener() {
                ShippingAddressListener listener = null;
                // Edit and continue handlers exist only in My Deals mode in the US; in every other
                // case the manager gets null.
                if (MyDealsManager.getInstance().isMyDealsMode() && CountryUtils.isUS()) {
                    listener = new ShippingAddressListener() {
                        
                        @Override
                        public void onEdit() {
                            editSavedAddress(activity);
                        }
                        
                        @Override
                        public void onContinue() {
                            // Continuing either resumes the current My Deals upsell flow or
                            // returns to the start screen.
                            if (DealsUtil.isDeals(MDUpsellManager.getInstance().getCurrentDeal())){
                                UpsellFlowManager.getInstance().continueMyDeals(activity);
                            } else {
                                SelfServiceDialogs.getInstance().returnToStartScreen(activity);
                            }
                        }                      
                    };
                }
                return listener;
            }
            
            @Override
            public void onAddressSaved(final ShippingAddress address) {
                // The saved address stays in the address book and is set on the cart order.
                CartOrderManager.getInstance().setShippingAddress(address);
                boolean showPaymentPage = false;
                // My Deals mode or a complete cart skips the upload progress screen.
                if (MyDealsManager.getInstance().isMyDealsMode() || CartOrderManager.getInstance().isCartComplete()) {
                    showPaymentPage = true;
                }
                if (showPaymentPage) {
                    goToShoppingCart(activity);
                } else {
                    Intent i = new Intent(activity, FBYUploadingProgressActivity.class);
                    // This branch is reached only outside My Deals mode, so the extra is always
                    // true here. The key is spelled exactly as the receiving activity must read
                    // it.
                    i.putExtra("jumpTpShoppingBasket", !MyDealsManager.getInstance().isMyDealsMode());
                    activity.startActivity(i);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);                                                          
                }
            }
            
            @Override
            public void onAddressCancelled(ShippingAddress savedAddress) {
                // The deals cart is refreshed first. Then any address saved during this entry is
                // deleted, so a cancelled entry leaves no new address behind.
                if (MyDealsManager.getInstance().isMyDealsMode()) {
                    UpsellFlowManager.getInstance().refreshCart();
                }
                if (savedAddress != null){
                    ShippingAddressManager.getInstance().deleteAddress(savedAddress.id);
                } 
            }
        };
    }
    
    /**
     * Picks one of three screens. Outside My Deals the shopping basket opens; in My Deals it is
     * the stamp cart for stamp upsells and the general cart otherwise.
     */
    private void goToShoppingCart(Activity activity) {
        if (!MyDealsManager.getInstance().isMyDealsMode()) {
            Intent i = new Intent();
            i.setClass(activity, WDShoppingBasketActivity.class);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            if (MyDealsManager.getInstance().getUpsellType() == UpsellType.STAMP) {
                Intent i = new Intent();
                i.setClass(activity, PBSelfInkStampShoppingCartActivity.class);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
            } else {
                Intent i = new Intent(activity, ShoppingCartActivity.class);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }
    }
}
