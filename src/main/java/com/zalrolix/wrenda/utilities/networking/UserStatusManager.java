package com.zalrolix.wrenda.utilities.networking;

import org.json.JSONObject;

/**
 * The user's standing as the server's launch answer (the "register" part that PromoOverlayManager
 * keeps) tells it: new user, orders placed, and whether deep link navigation is restricted and
 * waived for this device, account or session.
 */
public final class UserStatusManager {
    private static final UserStatusManager instance = new UserStatusManager();

    private UserStatusManager() {
    }

    public static UserStatusManager getInstance() {
        return instance;
    }

    private JSONObject status() {
        JSONObject info = PromoOverlayManager.getInstance().getPromoInfo();
        return info == null ? new JSONObject() : info;
    }

    public boolean isNewUser() {
        return PromoOverlayManager.getInstance().isFirstLaunch() || status().optBoolean("new_user", false);
    }

    public boolean hasNoOrders() {
        return status().optInt("order_count", 0) == 0;
    }

    public boolean isNavigationRestricted() {
        return status().optBoolean("restrict_navigation", false);
    }

    public boolean isRestrictionWaivedForDevice() {
        return status().optBoolean("waive_device", false);
    }

    public boolean isRestrictionWaivedForAccount() {
        return status().optBoolean("waive_account", false);
    }

    public boolean isRestrictionWaivedForSession() {
        return status().optBoolean("waive_session", false);
    }
}
