package com.zalrolix.wrenda.utilities.networking;

import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.zalrolix.wrenda.tools.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * The app's client of the shop's API: NetworkManager's requests under the names the screens call
 * them by, plus FreePrintsApi's market collect calls. Answers arrive through the callbacks on the
 * main thread (Retrofit's enqueue delivers there).
 */
public class WrendaApiClient extends NetworkManager {

    private static WrendaApiClient instance;

    public synchronized static WrendaApiClient getsInstance() {
        if (null == instance) instance = new WrendaApiClient();
        return instance;
    }

    /**
     * The callback the screens pass. A failure comes in as onError (a request's answer) or as
     * onFailure (the merged launch request's last attempt); screens name their handler onError,
     * onFailure or onFailed, and the one they override hears it, once.
     */
    public abstract static class JsonCallback extends NetworkManager.NetworkCallback {
        private boolean forwarding;

        @Override
        public void onError(JSONObject error) {
            forward(error);
        }

        @Override
        public void onFailure(JSONObject error) {
            forward(error);
        }

        public void onFailed(JSONObject error) {
        }

        /** Calls each name in turn; the ones left as they are here come back and stop at once. */
        private void forward(JSONObject error) {
            if (forwarding) {
                return;
            }
            forwarding = true;
            try {
                onError(error);
                onFailure(error);
                onFailed(error);
            } finally {
                forwarding = false;
            }
        }
    }

    /**
     * Where a price request comes from; the screens name it here. getPrice sends it as
     * NetworkManager's PriceSource of the same name.
     */
    public enum PriceSource {
        SHOPPING_CART,
        CHECKOUT,
        UPSELL,
        OTHERS
    }

    public void getPrice(String email, boolean isMyDeal, PriceSource priceSource, String cartDataPath, JsonCallback callback) {
        getPrice(email, isMyDeal, priceSource == null ? null : NetworkManager.PriceSource.valueOf(priceSource.name()), cartDataPath, callback);
    }

    /** Same callback, under the name the rename screen uses. */
    public abstract static class Callback extends JsonCallback {
    }

    // Accounts

    public void login(String email, String password, JsonCallback callback) {
        verifyAccount(email, password, callback);
    }

    /** Resumes a session: the kept client id and session key get a fresh account record. */
    public void autoLogin(String clientID, String sessionKey, JsonCallback callback) {
        generateSessionKey(clientID, sessionKey, callback);
    }

    public void loginWithFacebook(String email, String name, String facebookId, String facebookToken, String language, String phone, String invite, JsonCallback callback) {
        createFacebookAccount(name, "", email, facebookId, invite, null, phone, callback);
    }

    public void loginWithGoogle(String email, String name, String googleToken, String language, String phone, String invite, String ref, JsonCallback callback) {
        createGoogleAccount(name, "", email, googleToken, invite, ref, phone, callback);
    }

    public void resetPassword(String email, JsonCallback callback) {
        forgetPassword(email, callback);
    }

    // Books and orders

    public void fetchTemplate(String templateId, JsonCallback callback) {
        fetchBookTemplate(templateId, callback);
    }

    public void orderHistory(String email, String bottomLastId, ArrayList<String> orderStates, JsonCallback callback) {
        getOrderHistory(email, bottomLastId, orderStates, callback);
    }

    public void orderPreview(String orderId, String bookId, JsonCallback callback) {
        getOrderPreview(orderId, bookId, callback);
    }

    public void preMadeBooks(String email, JsonCallback callback) {
        getPreMadeBooks(email, callback);
    }

    public void preMadeBook(String bookId, JsonCallback callback) {
        getPreMadeBook(bookId, callback);
    }

    public void sendBookAction(String cartId, String bookId, String action, JsonCallback callback) {
        trackStatus(cartId, bookId, action, callback);
    }

    public void heartBeat(String bookId, JsonCallback callback) {
        sendHeartBeat(bookId, callback);
    }

    public void selectBookGetPrice(String source, String cartDataPath, JsonCallback callback) {
        getSelectBookPrice(source, cartDataPath, callback);
    }

    /** Declines the upsell of an order; the answer carries the refreshed customerInfo. */
    public void resetPay(String orderId, JsonCallback callback) {
        noUpsell(orderId, callback);
    }

    // Payment

    public void getBraintreeToken(JsonCallback callback) {
        getBtToken(callback);
    }

    public void fetch3DSNonce(String agreementId, JsonCallback callback) {
        getThreeDNonce(agreementId, callback);
    }

    public void reportError(String message) {
        track3dsError(message);
    }

    // Downloads

    public ResponseBody downloadFile2(String url) {
        return downloadFile(url);
    }

    // Tracking

    public void payloadProtectionFeedback(String responseType, String taskId, JsonCallback callback) {
        sendPayloadProtectionFeedback(responseType, taskId, callback);
    }

    public void promoOverlayDisplayed(String promo, String url, JsonCallback callback) {
        trackPromoOverlayDisplayed(promo, url, callback);
    }

    public void trackPoBlockedByDeeplink(String deeplinkUrl, String poUrl, JsonCallback callback) {
        trackPromoBlockedByDeeplink(deeplinkUrl, poUrl, callback);
    }

    public void trackPoStatus(String event, String screenId, JsonCallback callback) {
        trackEventWithPromoState(event, screenId, callback);
    }

    public void trackCartIdChange(String oldCartId, String newCartId, AnalyticsTracker.CartChangeReason reason, JsonCallback callback) {
        trackChangeCartId(oldCartId, newCartId, reason, callback);
    }

    public void trackLivechatScreen(AnalyticsTracker.LiveChatScreen screen, JsonCallback callback) {
        trackLivechat(screen, callback);
    }

    public void trackEvent(String event, HashMap<String, Object> params, FreePrintsApi.JsonCallback callback) {
        trackMarketEvent(event, params, callback);
    }

    /** Sends a client-side record (such as a price log) to the server under the given event. */
    public void postSyncToPath(String path, JSONObject data, FreePrintsApi.JsonCallback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("data", data == null ? "{}" : data.toString());
        trackMarketEvent(path, params, callback);
    }

    public void updateCustomType(String pcuType, String action, JsonCallback callback) {
        trackPCUChoice(pcuType, action, callback);
    }

    public void updateCustomType(String action, JsonCallback callback) {
        updatePBPCUChoice(action, callback);
    }
}
