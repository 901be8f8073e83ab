/*
 * Stand-in for the shop's server (part of the local backend stand-in): accounts, sign-up, log-in
 * (with password or a social token), sessions, password reset and account changes.
 */
package backend;

import java.util.Map;
import java.util.UUID;

public class AccountHandler {
    private final Store store;

    public AccountHandler(Store store) {
        this.store = store;
    }

    /** Answers the account methods; null for a method it does not own. */
    public Map<String, Object> handle(BackendServer.ApiRequest request) {
        synchronized (store) {
            switch (request.method) {
                case "account.create": return create(request);
                case "account.login": return login(request);
                case "site.generate_session_key": return resumeSession(request);
                case "customer.logout": return logout(request);
                case "account.forgot_password": return forgotPassword(request);
                case "customer.change_info": return changeInfo(request);
                case "customer.earn_history": return earnHistory(request);
                case "customer.resend_email_verification": return resendVerification(request);
                case "customer.shared": return invite(request);
                case "site.upload_facebook_email":
                case "site.upload_google_email": return socialEmail(request);
                default: return null;
            }
        }
    }

    private Map<String, Object> create(BackendServer.ApiRequest request) {
        String email = request.get("email").trim().toLowerCase();
        String social = !request.get("facebook_id").isEmpty() ? "fb:" + request.get("facebook_id")
                : !request.get("google_token").isEmpty() ? "google:" + email : "";
        if (email.isEmpty() || !email.contains("@")) return Store.error(1, "Please enter a valid e-mail address.");
        Store.Account account = store.accounts.get(email);
        if (account != null) {
            // A social sign-up of a known address logs in; a password sign-up is refused.
            if (!social.isEmpty() && (account.socialId.isEmpty() || account.socialId.equals(social))) {
                account.socialId = social;
                return info(account, store.newSession(account));
            }
            return Store.error(2, "An account with this e-mail address already exists.");
        }
        if (social.isEmpty() && request.get("password").length() < 6) {
            return Store.error(1, "The password must have at least 6 characters.");
        }
        account = new Store.Account();
        account.email = email;
        account.passwordHash = social.isEmpty() ? Store.hash(request.get("password")) : null;
        account.socialId = social;
        account.firstName = request.get("first_name");
        account.lastName = request.get("last_name");
        account.phone = request.get("phone");
        account.clientId = store.nextId("C");
        account.inviteCode = "INV" + account.clientId;
        String invitedBy = request.get("invite_code");
        for (Store.Account other : store.accounts.values()) {
            if (other.inviteCode.equalsIgnoreCase(invitedBy)) {
                other.credits += 5;
                other.earnHistory.add(Json.obj("type", "invite", "email", email, "amount", 5));
            }
        }
        store.accounts.put(email, account);
        return info(account, store.newSession(account));
    }

    private Map<String, Object> login(BackendServer.ApiRequest request) {
        Store.Account account = store.accounts.get(request.get("email").trim().toLowerCase());
        if (account == null || account.passwordHash == null
                || !account.passwordHash.equals(Store.hash(request.get("password")))) {
            return Store.error(1, "The e-mail address or password is not correct.");
        }
        return info(account, store.newSession(account));
    }

    /**
     * Auto log-in: "key" is a session key the app (or a sister app, named by "from") kept; a
     * live one gives a new session of the same account.
     */
    private Map<String, Object> resumeSession(BackendServer.ApiRequest request) {
        String email = store.sessions.get(request.get("key"));
        Store.Account account = email == null ? null : store.accounts.get(email);
        if (account == null) {
            return Store.error(3, "The session has expired, please log in again.");
        }
        return info(account, store.newSession(account));
    }

    private Map<String, Object> logout(BackendServer.ApiRequest request) {
        if (store.sessions.remove(request.session()) == null) return Store.error(3, "Not logged in.");
        return Store.ok();
    }

    private Map<String, Object> forgotPassword(BackendServer.ApiRequest request) {
        Store.Account account = store.accounts.get(request.get("email").trim().toLowerCase());
        if (account == null) return Store.error(1, "No account uses this e-mail address.");
        account.resetToken = UUID.randomUUID().toString();
        return Store.ok("message", "We have sent you an e-mail to reset your password.");
    }

    private Map<String, Object> changeInfo(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        if (account == null) return Store.error(3, "The session has expired, please log in again.");
        String newPassword = request.get("newPassword");
        if (!newPassword.isEmpty()) {
            if (account.passwordHash != null && !account.passwordHash.equals(Store.hash(request.get("oldPassword")))) {
                return Store.error(1, "The current password is not correct.");
            }
            account.passwordHash = Store.hash(newPassword);
        }
        String email = request.get("email").trim().toLowerCase();
        if (!email.isEmpty() && !email.equals(account.email)) {
            if (store.accounts.containsKey(email)) return Store.error(2, "This e-mail address is taken.");
            String oldEmail = account.email;
            store.accounts.remove(oldEmail);
            account.email = email;
            store.accounts.put(email, account);
            store.sessions.replaceAll((key, value) -> value.equals(oldEmail) ? email : value);
        }
        if (request.fields.containsKey("first_name")) account.firstName = request.get("first_name");
        if (request.fields.containsKey("last_name")) account.lastName = request.get("last_name");
        // The password form sends an empty phone for an account with no saved address: the saved phone stays.
        if (!request.get("phone").isEmpty()) account.phone = request.get("phone");
        return info(account, request.session());
    }

    private Map<String, Object> earnHistory(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        if (account == null) return Store.error(3, "The session has expired, please log in again.");
        return Store.ok("history", account.earnHistory, "credits", account.credits);
    }

    private Map<String, Object> resendVerification(BackendServer.ApiRequest request) {
        if (!store.accounts.containsKey(request.get("email").trim().toLowerCase())) {
            return Store.error(1, "No account uses this e-mail address.");
        }
        return Store.ok("message", "The verification e-mail was sent again.");
    }

    private Map<String, Object> invite(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        if (account == null) return Store.error(3, "The session has expired, please log in again.");
        account.earnHistory.add(Json.obj("type", "shared", "email", request.get("email"), "target", request.get("target")));
        return info(account, request.session());
    }

    private Map<String, Object> socialEmail(BackendServer.ApiRequest request) {
        Store.Account account = store.accountOf(request);
        store.events.add(Json.obj("method", request.method, "email", request.get("email"),
                "account", account == null ? "" : account.email));
        return Store.ok();
    }

    /** The customer record the app keeps after a log-in; a free book (freeNum) until the first order, as at checkout. */
    static Map<String, Object> info(Store.Account account, String sessionKey) {
        return Store.ok("sessionKey", sessionKey, "email", account.email, "first_name", account.firstName,
                "last_name", account.lastName, "phone", account.phone, "client_id", account.clientId,
                "customer_base_id", account.clientId, "country", account.country, "launguage", "en",
                "invite_code", account.inviteCode, "credits", account.credits,
                "email_verify_status", "verified", "json", "{}", "last_order_no", account.lastOrderNo,
                "mydeals_drawer_enable", account.myDealsInDrawer, "holiday_card_enable", account.holidayCards ? 1 : 0,
                "share_earn_num", account.earnHistory.stream().filter(earned -> "invite".equals(earned.get("type"))).count(),
                "cc_num", account.ccNum, "recharge_agreement_id", account.rechargeAgreementId,
                "freeNum", account.lastOrderNo.isEmpty() ? 1 : 0);
    }
}
