/*
 * Keeps each account's address list in shared preferences as a JSON array under the account
 * e-mail. An in-memory cache holds only the account read last, and every list access first goes
 * through ensureLoaded, which rereads when another e-mail is asked for. Saving or choosing an
 * address also stores its id and a JSON copy as the account's default. Every screen method goes
 * through open, which keeps the caller's callback and starts the address activity, while
 * onScreenOpened and onScreenClosed track that screen so dismiss can finish it.
 */
package com.freeprints.shippingaddress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.freeprints.shippingaddress.data.repository.SaveAddressCallback;
import com.freeprints.shippingaddress.entity.ShippingAddress;
import com.freeprints.shippingaddress.entity.ShippingEntity;
import com.freeprints.shippingaddress.view.ShippingAddressActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address book: each account's shipping addresses, kept on the device by e-mail, with the
 * default (last saved or chosen) one; the address screens it opens and the callback they answer
 * to; and the server's settings for the address form.
 */
public class ShippingAddressManager {

    private static final String PREFS_NAME = "shipping_address_book";
    /**
     * Each key is its prefix followed by the e-mail: KEY_ADDRESSES holds the list, KEY_DEFAULT the
     * default id, and KEY_DEFAULT_ADDRESS a JSON copy of the default address.
     */
    private static final String KEY_ADDRESSES = "addresses_";
    private static final String KEY_DEFAULT = "default_";
    private static final String KEY_DEFAULT_ADDRESS = "default_address_";

    private static ShippingAddressManager instance;

    private ShippingAddressUtils.UserInfo userInfo;
    private String email;
    private String referenceId;
    private String referral;
    /**
     * Holds the book of loadedEmail only; it is cleared and refilled whenever another account is
     * asked for, and every method that touches it holds the instance lock.
     */
    private final List<ShippingAddress> addresses = new ArrayList<>();
    private String loadedEmail;

    private ShippingAddress selectedAddress;
    private ShippingAddressCallback callback;
    /**
     * Weak, so the manager does not keep a closed activity from being collected.
     */
    private WeakReference<Activity> openScreen;

    private JSONObject addressValidationAction;
    private JSONObject addressValidationDpv;
    private JSONObject correctionalFacilityPage;
    private JSONObject states;
    private JSONObject countryList;
    private boolean businessAddressAvailable;
    /**
     * Autocomplete stays on unless the server settings turn it off.
     */
    private boolean usAutocompleteEnabled = true;
    /**
     * Never null, since the setter turns null into an empty list.
     */
    private List<ShippingEntity> knownFromList = new ArrayList<>();

    public static synchronized ShippingAddressManager getInstance() {
        if (instance == null) {
            instance = new ShippingAddressManager();
        }
        return instance;
    }

    /** Keeps the account reference and the referral the app was opened with, for this account. */
    public ShippingAddressManager init(String referenceId, String referral) {
        this.referenceId = referenceId;
        this.referral = referral;
        // Returns the same instance so the call can be chained after getInstance.
        return this;
    }

    /** Makes this account the current one and reads its address book from the device. */
    public synchronized void loadAddresses(String email) {
        this.email = email;
        // Rereads even when this account is already cached, dropping any unsaved state in the
        // cache.
        read(email);
    }

    public ShippingAddressUtils.UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(ShippingAddressUtils.UserInfo userInfo) {
        this.userInfo = userInfo;
        // Only a non-empty e-mail replaces the current account; a null user info, or one without
        // an e-mail, keeps the current e-mail.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.email)) {
            setEmail(userInfo.email);
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public synchronized List<ShippingAddress> getAddresses(String email) {
        ensureLoaded(email);
        // A copy wrapped read-only, so the caller cannot change the cache and later saves do not
        // show in the returned list.
        return Collections.unmodifiableList(new ArrayList<>(addresses));
    }

    public synchronized boolean hasAddress(String email) {
        ensureLoaded(email);
        return !addresses.isEmpty();
    }

    /**
     * The account's default address: the last one saved or chosen (found again when it was since
     * taken off the list, as an order's address is), else the newest.
     */
    public synchronized ShippingAddress getAddressByEmail(String email) {
        // Switches the cache to this e-mail's book, so a later call for the current account, such
        // as getAddressById, rereads when the two differ.
        ensureLoaded(email);
        String defaultId = prefs().getString(KEY_DEFAULT + email, null);
        ShippingAddress address = find(defaultId);
        String kept = prefs().getString(KEY_DEFAULT_ADDRESS + email, null);
        // The stored copy is used only when the default id is not in the list; bad JSON is logged
        // and the lookup falls through to the newest address.
        if (address == null && kept != null) {
            try {
                address = ShippingAddress.obtain(email, new JSONObject(kept));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (address == null && !addresses.isEmpty()) {
            // saveAddress always appends, so the last entry is the one saved most recently.
            address = addresses.get(addresses.size() - 1);
        }
        return address;
    }

    public synchronized ShippingAddress getAddressById(String id) {
        // Searches the book of the current email field, rereading it if another account's book is
        // cached.
        ensureLoaded(email);
        return find(id);
    }

    public synchronized void deleteAddress(String id) {
        ensureLoaded(email);
        ShippingAddress address = find(id);
        if (address != null) {
            // Only the list changes; a default id or copy that points at this address stays, so
            // getAddressByEmail can still return the kept copy.
            addresses.remove(address);
            persist();
        }
    }

    /**
     * Keeps the address in the account's book (replacing the one with its id) and makes it the
     * default. An address that is not complete is refused.
     */
    public void saveAddress(ShippingAddress address, SaveAddressCallback saveCallback) {
        if (address == null || !address.isValid()) {
            if (saveCallback != null) {
                saveCallback.onSaveError("The address is not complete.");
            }
            return;
        }
        boolean hasOldAddress;
        synchronized (this) {
            // The address's own e-mail wins over the current account; an address without one is
            // tagged with the current e-mail, and the cache switches to that owner's book.
            String owner = !TextUtils.isEmpty(address.email) ? address.email : email;
            ensureLoaded(owner);
            address.email = owner;
            if (TextUtils.isEmpty(address.id)) {
                // A new address gets a random UUID; an address that already has an id replaces the
                // entry holding that id.
                address.id = UUID.randomUUID().toString();
            }
            ShippingAddress old = find(address.id);
            if (old != null) {
                addresses.remove(old);
            }
            // Taken after the old copy is removed, so it tells whether the book holds any other
            // address; editing the only address gives false.
            hasOldAddress = !addresses.isEmpty();
            addresses.add(address);
            persist();
            // Without an owner, nothing becomes the default, and persist has already written
            // nothing, since loadedEmail is then empty.
            if (!TextUtils.isEmpty(owner)) {
                prefs().edit().putString(KEY_DEFAULT + owner, address.id)
                        .putString(KEY_DEFAULT_ADDRESS + owner, address.jsonExport().toString()).apply();
            }
        }
        // Called after the lock is released, so the callback can call back into the manager
        // without holding it.
        if (saveCallback != null) {
            saveCallback.onSaveSuccess(address, hasOldAddress, false, false, false);
        }
    }

    /** The address a picker shows as chosen when it opens. */
    public void setSelectedAddress(ShippingAddress address) {
        selectedAddress = address;
    }

    /**
     * The address of the order in progress, which the picker shows as chosen; null once a
     * guest's order is placed, so the next guest starts without it.
     */
    public void setShippingAddress(ShippingAddress address) {
        selectedAddress = address;
    }

    /** Marks the address as the account's default, as a choice from the list does. */
    public synchronized void chooseAddress(ShippingAddress address) {
        selectedAddress = address;
        // Unlike saveAddress, the default goes to the current email field even when the address
        // carries another e-mail, and the list itself is left unchanged; an address without an id
        // only becomes the selection.
        if (address != null && !TextUtils.isEmpty(address.id) && !TextUtils.isEmpty(email)) {
            prefs().edit().putString(KEY_DEFAULT + email, address.id)
                    .putString(KEY_DEFAULT_ADDRESS + email, address.jsonExport().toString()).apply();
        }
    }

    // ---- screens ----

    public void openAddressList(Activity activity, ShippingAddressCallback cb) {
        open(activity, ShippingAddressActivity.MODE_LIST, null, true, cb);
    }

    public void showAddressList(Activity activity, ShippingAddressCallback cb) {
        open(activity, ShippingAddressActivity.MODE_LIST, null, true, cb);
    }

    public void selectAddress(Activity activity, boolean isCheckout, ShippingAddressCallback cb) {
        open(activity, ShippingAddressActivity.MODE_LIST, null, isCheckout, cb);
    }

    public void openAddressPicker(Activity activity, boolean isCheckout, ShippingAddressCallback cb) {
        // Preselects the address last passed to setSelectedAddress, setShippingAddress or
        // chooseAddress, if there is one.
        String id = selectedAddress != null ? selectedAddress.id : null;
        open(activity, ShippingAddressActivity.MODE_LIST, id, isCheckout, cb);
    }

    public void openAddressPicker(Activity activity, String addressId, boolean isCheckout, ShippingAddressCallback cb) {
        open(activity, ShippingAddressActivity.MODE_LIST, addressId, isCheckout, cb);
    }

    public void startEntry(Activity activity, boolean isCheckout, ShippingAddressCallback cb) {
        open(activity, ShippingAddressActivity.MODE_ENTRY, null, isCheckout, cb);
    }

    public void editEntry(Activity activity, String addressId, boolean isCheckout, ShippingAddressCallback cb) {
        open(activity, ShippingAddressActivity.MODE_ENTRY, addressId, isCheckout, cb);
    }

    /** Closes the address screen if one is open. */
    public void closeAddressList(Activity activity) {
        dismiss(activity);
    }

    public void dismiss(Activity activity) {
        // Finishes the tracked screen unless it is already finishing or has been collected, and
        // forgets it either way.
        Activity screen = openScreen == null ? null : openScreen.get();
        if (screen != null && !screen.isFinishing()) {
            screen.finish();
        }
        openScreen = null;
    }

    /** Stops answering to the flow that opened the screen. */
    public void clearCallback(Activity activity) {
        callback = null;
    }

    public ShippingAddressCallback getCallback() {
        return callback;
    }

    public void onScreenOpened(Activity screen) {
        // Replaces any screen tracked before, so dismiss only finishes the newest one.
        openScreen = new WeakReference<>(screen);
    }

    public void onScreenClosed(Activity screen) {
        // Forgets the reference only when it is this same activity, so an older screen closing
        // late does not drop a newer one.
        if (openScreen != null && openScreen.get() == screen) {
            openScreen = null;
        }
    }

    private void open(Activity activity, int mode, String addressId, boolean isCheckout, ShippingAddressCallback cb) {
        // The callback is replaced on every open, so only the latest flow hears events; the
        // address id in the intent may be null.
        callback = cb;
        Intent intent = new Intent(activity, ShippingAddressActivity.class);
        intent.putExtra(ShippingAddressActivity.EXTRA_MODE, mode);
        intent.putExtra(ShippingAddressActivity.EXTRA_ADDRESS_ID, addressId);
        intent.putExtra(ShippingAddressActivity.EXTRA_IS_CHECKOUT, isCheckout);
        activity.startActivity(intent);
    }

    // ---- settings from the server ----

    public void setAddressValidationAction(JSONObject action) {
        addressValidationAction = action;
    }

    public void setAddressValidationDpv(JSONObject dpv) {
        addressValidationDpv = dpv;
    }

    public void setBusinessAddressAvailable(boolean available) {
        businessAddressAvailable = available;
    }

    public void setCorrectionalFacilityPage(JSONObject page) {
        correctionalFacilityPage = page;
    }

    public void setCountryList(JSONObject countries) {
        countryList = countries;
    }

    public void setKnownFromList(List<ShippingEntity> entities) {
        knownFromList = entities != null ? entities : new ArrayList<>();
    }

    /** The states the form accepts, code to name (e.g. "IL": "Illinois"). */
    public void setStates(JSONObject states) {
        this.states = states;
    }

    public void setUsAutocompleteEnabled(boolean enabled) {
        usAutocompleteEnabled = enabled;
    }

    /** A state is accepted when no list is known or the list holds its code. */
    public boolean isKnownState(String state) {
        // The code is trimmed and upper-cased before the lookup, so " il" matches "IL"; a null
        // state is refused only when a non-empty list is known.
        return states == null || states.length() == 0 || (state != null && states.has(state.trim().toUpperCase()));
    }

    // ---- storage ----

    /** Makes the cache hold this account's book, reading it when another account's is held. */
    private void ensureLoaded(String forEmail) {
        // TextUtils.equals treats two nulls as equal, so repeated calls with a null e-mail do not
        // reread.
        if (!TextUtils.equals(forEmail, loadedEmail)) {
            read(forEmail);
        }
    }

    private void read(String forEmail) {
        // The cache is cleared and loadedEmail set before any early return, so an empty e-mail
        // leaves an empty book, which persist will not write.
        addresses.clear();
        loadedEmail = forEmail;
        if (TextUtils.isEmpty(forEmail)) {
            return;
        }
        String saved = prefs().getString(KEY_ADDRESSES + forEmail, null);
        if (saved == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(saved);
            // A malformed entry ends the loop through the catch below: entries read before it stay
            // and the rest are dropped.
            for (int i = 0; i < array.length(); i++) {
                addresses.add(ShippingAddress.obtain(forEmail, array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ShippingAddress find(String id) {
        // A null or empty id never matches, even an address stored without an id.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (ShippingAddress address : addresses) {
            if (id.equals(address.id)) {
                return address;
            }
        }
        return null;
    }

    private void persist() {
        // Writes the whole cached list, replacing the stored array; apply saves it in the
        // background.
        if (TextUtils.isEmpty(loadedEmail)) {
            return;
        }
        JSONArray array = new JSONArray();
        for (ShippingAddress address : addresses) {
            array.put(address.jsonExport());
        }
        prefs().edit().putString(KEY_ADDRESSES + loadedEmail, array.toString()).apply();
    }

    private static SharedPreferences prefs() {
        // Looked up from the application context on every call, so it works without any activity.
        return AppContext.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
