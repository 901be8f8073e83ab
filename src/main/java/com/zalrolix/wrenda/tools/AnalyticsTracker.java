/*
 * Reports user progress to the backend through WrendaApiClient and logs every response: forward
 * moves through the cart's collection screens, changes of cart code with a stored reason, and
 * live-chat screen visits. State is shared through AppPreferences keys and PBCart's saved screen
 * index, not through fields of the single instance. A cart change must be recorded with
 * saveCartChange, or its two halves, before trackCartIdChange runs with the new cart code; that
 * call sends the old and new pair and then clears it. Live-chat reporting pairs
 * getLiveChatScreenIndex, which maps a class name plus a stored hint to a screen, with
 * trackLiveChatScreen, which skips reports inside the session timeout.
 */
package com.zalrolix.wrenda.tools;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.workflow.pages.account.CreateAccountFragment;
import com.zalrolix.wrenda.workflow.pages.account.LoginFragment;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.WDArrangePageFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartFragment;

import org.json.JSONObject;

public class AnalyticsTracker {

    private static final String TAG = "g";

    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static AnalyticsTracker instance;

    private AnalyticsTracker() {}

    /**
     * The label, not the constant name, is what saveCartChangeReason stores under
     * "change_cart_reason", and fromString reads it back. Changing a label therefore stops earlier
     * stored values from matching.
     */
    public enum CartChangeReason {
        REASON_NEW_CART("New FPCart"),
        REASON_PURCHASED("Order Purchased"),
        REASON_SESSIONEXPIRED("Session Key expired"),
        REASON_DUPLICATED("Duplicated Order"),
        REASON_UPSELL_SPLITORDER("Upsell Split Order"),
        REASON_UPSELL_HOLIDAYGIFTING("Upsell Holiday Gifting"),
        REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY("Deeplink Jump From Order Summary"),
        REASON_REORDER("Reorder"),
        REASON_COPYORDER("Copyorder"),

        REASON_FP_STARTOVER("FP Start Over"),
        REASON_FP_LOGOUT("FP Logout"),
        REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER("FP Upsell Clear Unfinished Order"),
        REASON_FP_MUG_PURCHASED("FP Mug Purchased"),
        REASON_FP_MYDEAL_PURCHASED("FP My Deals Purchased"),
        REASON_FP_MYDEAL_NOTHANKS("FP My Deals NoThanks"),
        REASON_FP_ENABLE_FACEDETECTION("FP Enable Face Detection"),
        REASON_FP_SELFSERVICE_FORCE_TO_HOME("FP SelfService Force to Home"),
        REASON_FP_SELFSERVICE_DONE("FP SelfService Done"),
        REASON_FP_SELFSERVICE_REPRINT("FP SelfService Reprint"),
        REASON_FP_INVITEEARN_BACK_TO_HOME("FP InviteEarn Back to Home"),
        REASON_FP_LOGOUT_LOCALE("FP Logout by Locale Changed");

        private String label;

        CartChangeReason(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matches labels ignoring case, so "fp logout" gives REASON_FP_LOGOUT. A null text or an
         * unknown label returns null.
         */
        public static CartChangeReason fromString(String text) {
            if (text != null) {
                for (CartChangeReason reason : CartChangeReason.values()) {
                    if (text.equalsIgnoreCase(reason.label)) {
                        return reason;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Values come from getLiveChatScreenIndex and are passed to trackLiveChatScreen. Index_Invalid
     * is the result when no class name rule matches.
     */
    public enum LiveChatScreen {
        Index_Invalid("invalid"),
        Index_SignUp("SignUp"),
        Index_LogIn("LogIn"),
        Index_SelectPhoto("SelectPhoto"),
        Index_ReplacePhoto("ReplacePhoto"),
        Index_DesignBook("DesignBook"),
        Index_SelectCover("SelectCover"),
        Index_EditPage("EditPage"),
        Index_ChangeLayout("ChangeLayout"),
        Index_ChooseBook("ChooseBook"),
        Index_ShoppingBasket("ShoppingBasket"),
        Index_ShoppingCart("ShoppingCart"),
        Index_Payment("Payment");

        private String label;

        LiveChatScreen(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Declaration order carries meaning: trackMarketCollectScreen compares ordinals, so
     * SHOPPINGCART, CHECKOUT and PAYMENT must stay in the order a user reaches them.
     */
    public enum CollectScreen {
        INDEX_INVALID("invalid"),
        INDEX_SHOPPINGCART("shoppingcart"),
        INDEX_CHECKOUT("checkout"),
        INDEX_PAYMENT("payment");

        private String label;

        CollectScreen(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Case-insensitive label lookup. It returns null for null or unknown text.
         */
        public static CollectScreen fromString(String text) {
            if (text != null) {
                for (CollectScreen screen : CollectScreen.values()) {
                    if (text.equalsIgnoreCase(screen.label)) {
                        return screen;
                    }
                }
            }
            return null;
        }
    }

    public static AnalyticsTracker getInstance() {
        if (null == instance) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void trackMarketCollectScreen(CollectScreen index) {

        // Only forward progress is sent. With CHECKOUT saved (ordinal 2), a request for
        // SHOPPINGCART (1) or CHECKOUT again returns here, while PAYMENT (3) goes on.
        if (PBCart.getInstance().getScreenIndex().ordinal() >= index.ordinal()) {
            Logger.d("Market Collect Tracker", "trackScreen--->screen has already been recorded! savedIndex = " + PBCart.getInstance().getScreenIndex() + ", currentIndex = " + index);
            return;
        }

        Logger.d("Market Collect Tracker", "trackScreen--->Index = " + index);
        // The screen is saved as the latest one reported for this cart.
        PBCart.getInstance().setScreenIndex(index);
        // The index was saved before this request, so a failed request is not retried by a later
        // call for the same screen.
        WrendaApiClient.getsInstance().trackMarketScreen(PBCart.getInstance().getCartCode(), index, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.i("trackMarketCollectScreen-onSuccess", response == null ? "" : response.toString());
            }

            @Override
            public void onError(JSONObject response) {
                Logger.i("trackMarketCollectScreen-onFailed", response == null ? "" : response.toString());
            }
        });
    }

    /**
     * Sends the old and new cart codes with the stored reason, once the cart code is non-empty and
     * differs from the saved old code.
     */
    public void trackCartIdChange() {

        String cartID = PBCart.getInstance().getCartCode();

        if (!TextUtils.isEmpty(cartID)) {
            String cartID_old = AppPreferences.instance().getString("old_cartid", null);
            String reason = AppPreferences.instance().getString("change_cart_reason", null);

            // Both saved values are required. When either is missing nothing is sent, and any
            // value that is present stays stored.
            if (TextUtils.isEmpty(cartID_old) || TextUtils.isEmpty(reason)) {
                Logger.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID_old || reason is null!");
                return;
            }

            // Equal codes, ignoring case, mean the cart has not changed yet. The saved pair is
            // kept for a later call.
            if (cartID_old.equalsIgnoreCase(cartID)) {
                Logger.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID is same!");
                return;
            }

            // A stored literal "Null", in any case, is sent as an empty old code.
            if (cartID_old.equalsIgnoreCase("Null")) {
                cartID_old = "";
            }

            // An unmatched label gives a null reason, which is still passed to the request.
            CartChangeReason index = CartChangeReason.fromString(reason);

            Logger.d("Market Collect Tracker", "trackCartIDChangedReason--->Reason = " + index + ", cartID = (" + cartID_old + ", " + cartID + ")");

            WrendaApiClient.getsInstance().trackCartIdChange(cartID_old, cartID, index, new WrendaApiClient.JsonCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Logger.i("trackCartIDChangedReason-onSuccess", response == null ? "" : response.toString());
                }

                @Override
                public void onError(JSONObject response) {
                    Logger.i("trackCartIDChangedReason-onSuccess", response == null ? "" : response.toString());
                }
            });

            // The pair is cleared as soon as the request is issued rather than in the callbacks,
            // so each stored change is sent at most once whatever the outcome.
            clearCartChange();

        } else {
            Logger.e("Market Collect Tracker", "trackCartIDChangedReason--->cartID is null!");
        }
    }

    public void saveOldCartId(String cartID) {
        AppPreferences.instance().putString("old_cartid", cartID);
    }

    /**
     * The label is stored so that trackCartIdChange can turn it back into a constant with
     * fromString. index must be non-null.
     */
    public void saveCartChangeReason(CartChangeReason index) {
        AppPreferences.instance().putString("change_cart_reason", index.getLabel());
    }

    /**
     * Call before the cart code changes, passing the code being replaced.
     */
    public void saveCartChange(String cartIdOld, CartChangeReason index) {
        saveOldCartId(cartIdOld);
        saveCartChangeReason(index);
    }

    private void clearCartChange() {
        AppPreferences.instance().remove("old_cartid");
        AppPreferences.instance().remove("change_cart_reason");
    }

    /**
     * Compares simple class names ignoring case, except for the payment branch, and refines some
     * screens with the hint stored under "livechat_track_param". SigninActivity gives Index_LogIn
     * with the hint "LoginFragment", but Index_Invalid with no hint. className must be non-null.
     */
    public LiveChatScreen getLiveChatScreenIndex(String className) {

        LiveChatScreen index = LiveChatScreen.Index_Invalid;
        String incomePageParam = AppPreferences.instance().getString("livechat_track_param", null);

        Logger.d("trackLiveChatScreen", "getLiveChatScreenIndex--->in = " + className + ", " + incomePageParam);

        if (className.equalsIgnoreCase(SigninActivity.class.getSimpleName())) {

            if (!TextUtils.isEmpty(incomePageParam)) {
                if (incomePageParam.equalsIgnoreCase(CreateAccountFragment.class.getSimpleName())) {
                    index = LiveChatScreen.Index_SignUp;
                } else if (incomePageParam.equalsIgnoreCase(LoginFragment.class.getSimpleName())) {
                    index = LiveChatScreen.Index_LogIn;
                }
            }

        } else if (className.equalsIgnoreCase(SelectPhotoMainFragment.class.getSimpleName())) {

            // Defaults to SelectPhoto, and the hint switches it to ChangeLayout or ReplacePhoto
            // when the picker was opened from those pages.
            index = LiveChatScreen.Index_SelectPhoto;

            if (!TextUtils.isEmpty(incomePageParam)) {
                if (incomePageParam.equalsIgnoreCase(WDChangeLayoutActivity.class.getSimpleName())) {
                    index = LiveChatScreen.Index_ChangeLayout;
                } else if (incomePageParam.equalsIgnoreCase(WDReplacePhotoActivity.class.getSimpleName())) {
                    index = LiveChatScreen.Index_ReplacePhoto;
                }
            }

        } else if (className.equalsIgnoreCase(WDArrangePageFragment.class.getSimpleName())
                || className.equalsIgnoreCase(WDPhotoBookFragment.class.getSimpleName())) {

            // Both the arrange-page and photobook fragments count as DesignBook, unless the hint
            // names the edit-page fragment.
            index = LiveChatScreen.Index_DesignBook;

            if (!TextUtils.isEmpty(incomePageParam) && incomePageParam.equalsIgnoreCase(WDEditPageFragment.class.getSimpleName())) {
                index = LiveChatScreen.Index_EditPage;
            }

        } else if (className.equalsIgnoreCase(WDSelectCoverActivity.class.getSimpleName())) {

            index = LiveChatScreen.Index_SelectCover;

        } else if (className.equalsIgnoreCase(WDEditPageFragment.class.getSimpleName())) {

            index = LiveChatScreen.Index_EditPage;

        } else if (className.equalsIgnoreCase(WDChooseYourPhotoBookAcitivity.class.getSimpleName())) {

            index = LiveChatScreen.Index_ChooseBook;

        } else if (className.equalsIgnoreCase(WDShoppingBasketActivity.class.getSimpleName())) {

            index = LiveChatScreen.Index_ShoppingBasket;

        }else if (className.equalsIgnoreCase(ShoppingCartFragment.class.getSimpleName())) {

            index = LiveChatScreen.Index_ShoppingCart;

        }else if (className.contains(PaymentActivity.class.getSimpleName())) {

            // Uses a case-sensitive contains check, so any class name that includes
            // "PaymentActivity" maps to Payment.
            index = LiveChatScreen.Index_Payment;

        }

        Logger.d("trackLiveChatScreen", "getLiveChatScreenIndex--->name = " + index);

        return index;

    }

    /**
     * Skips the report while the last finish time lies within liveChatSessionTimeout seconds. With
     * a 300 s timeout and a finish 120 s ago, 120000 < 300000 ms, so the call returns. A stored
     * time of 0 means no finish has been recorded, so the report is sent.
     */
    public void trackLiveChatScreen(LiveChatScreen index) {

        long lastFinishTime = AppPreferences.instance().getLong("livechat_last_finish_time", 0L);

        if (lastFinishTime > 0 && ((System.currentTimeMillis() - lastFinishTime) < (DeveloperPreference.liveChatSessionTimeout * 1000))) {
            Logger.d("trackLiveChatScreen", "trackLiveChatScreen--->return, timediff = " + (System.currentTimeMillis() - lastFinishTime) / 1000);
            // Records false under the "canset" key when a report is suppressed. The success path
            // below sets it to true.
            AppPreferences.instance().putBoolean("livechat_last_finish_time_canset", false);
            return;
        }

        Logger.d("trackLiveChatScreen", "trackLiveChatScreen--->Index = " + index);
        WrendaApiClient.getsInstance().trackLivechatScreen(index, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.i("trackLiveChatScreen-onSuccess", response == null ? "" : response.toString());
            }

            @Override
            public void onError(JSONObject response) {
                Logger.i("trackLiveChatScreen-onFailed", response == null ? "" : response.toString());
            }
        });

        // The hint is consumed once the report is issued, so a later lookup without a fresh hint
        // falls back to the class name's default screen.
        AppPreferences.instance().remove("livechat_track_param");
        AppPreferences.instance().putBoolean("livechat_last_finish_time_canset", true);

    }

}
