/*
 * Stand-in for the shop's in-app web pages (part of the local backend stand-in): each page the app
 * opens under /services/inapp/ (privacy policy, terms, California privacy rights, FAQs, product
 * info, imprint, invite-and-earn info, order tracking, the promo overlay) as a plain HTML page
 * with its title and text, in the language the app asks for (_language) and naming the order or
 * the promo code it asks about; a page the shop has not is not found.
 */
package backend;

import java.util.HashMap;
import java.util.Map;

public class PageHandler {
    private static final String PREFIX = "/services/inapp/";
    private static final Map<String, String[]> PAGES = new HashMap<>();

    static {
        page("privacy_policy.php", "Privacy policy", "We keep your account, your photos and your orders only to make and deliver your products.");
        page("terms.php", "Terms of use", "By using the app you agree to these terms of use.");
        page("cpr.php", "California privacy rights", "Residents of California may ask which personal data we keep and have it deleted.");
        page("FAQs.php", "FAQs", "How long does delivery take? Most books arrive within a week.");
        page("preview.php", "Product info", "Hardcover photo books with 20 to 100 pages, printed on matte paper.");
        page("impressum.php", "Imprint", "Wrenda, responsible for the content of this app.");
        page("invite_earn_info.php", "Invite and earn", "Invite your friends and earn a free book for each friend who orders.");
        page("invite_earn_info_free_8_10.php", "Invite and earn", "Invite your friends and earn a free 8x10 book for each friend who orders.");
        page("tracking_order.php", "Order tracking", "Your order is on its way.");
        page("promo_overlay.php", "Special offer", "Enter your promo code at checkout.");
    }

    private static void page(String name, String title, String text) {
        PAGES.put(name, new String[] {title, text});
    }

    /** The HTML of the page the path names, or null when it names none. */
    public static String page(String path, Map<String, String> query) {
        String[] page = path.startsWith(PREFIX) ? PAGES.get(path.substring(PREFIX.length())) : null;
        if (page == null) {
            return null;
        }
        String language = query.containsKey("_language") ? query.get("_language") : "en_US";
        StringBuilder body = new StringBuilder("<p>").append(escape(page[1])).append("</p>");
        if (query.containsKey("orderID")) {
            body.append("<p>Order ").append(escape(query.get("orderID")))
                    .append(", delivery ").append(escape(String.valueOf(query.get("deliveryNo")))).append("</p>");
        }
        if (query.containsKey("promo")) {
            body.append("<p>Promo code ").append(escape(query.get("promo"))).append("</p>");
        }
        return "<!DOCTYPE html><html lang=\"" + escape(language.replace('_', '-')) + "\"><head><meta charset=\"utf-8\"><title>"
                + escape(page[0]) + "</title></head><body><h1>" + escape(page[0]) + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
