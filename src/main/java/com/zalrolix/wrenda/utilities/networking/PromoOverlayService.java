package com.zalrolix.wrenda.utilities.networking;

import org.json.JSONObject;

/**
 * What the cart sends about the promo overlays the user has seen: PromoOverlayLogger's log.
 */
public final class PromoOverlayService {
    private static final PromoOverlayService instance = new PromoOverlayService();

    private PromoOverlayService() {
    }

    public static PromoOverlayService getInstance() {
        return instance;
    }

    public JSONObject getOverlayLoggingInfo() {
        return PromoOverlayLogger.getInstance().getLog();
    }
}
