/*
 * Models one address-book entry and its conversions. obtain reads it from JSON and jsonExport
 * writes it back under the same keys, so an address survives a round trip except for the e-mail,
 * which the JSON never carries. isValid and isUS decide whether it can be shipped to. The string
 * helpers build display text from trimmed, non-empty fields only. As a Serializable it can also
 * travel in Android intents and bundles.
 */
package com.freeprints.shippingaddress.entity;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.base.AddressModel;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shipping address of the address book: the recipient, the street lines, city, state, postcode
 * and country, and the account (e-mail) it belongs to. It travels as JSON in the order and the
 * saved cart (jsonExport / obtain).
 */
public class ShippingAddress implements AddressModel, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Used with matches(), so the whole postcode must fit: "62701" and "62701-1234" pass, while
     * "6270" and "62701-12" fail.
     */
    private static final Pattern US_ZIP = Pattern.compile("\\d{5}(-\\d{4})?");

    public String id;
    /** The account the address belongs to. */
    public String email;
    public String firstName;
    public String lastName;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String phone;

    /** Reads an address from its JSON form; the account e-mail is the one given. */
    public static ShippingAddress obtain(String email, JSONObject json) {
        ShippingAddress address = new ShippingAddress();
        if (json != null) {
            // A missing key gives null rather than an empty string.
            address.id = json.optString("id", null);
            address.firstName = json.optString("firstName", null);
            address.lastName = json.optString("lastName", null);
            address.address1 = json.optString("address1", null);
            address.address2 = json.optString("address2", null);
            address.city = json.optString("city", null);
            address.state = json.optString("state", null);
            // The JSON key is "zipCode" for the field zip, matching what jsonExport writes.
            address.zip = json.optString("zipCode", null);
            address.country = json.optString("country", null);
            address.phone = json.optString("phone", null);
        }
        // Set in every case, so a null json gives an address with only this e-mail.
        address.email = email;
        return address;
    }

    public JSONObject jsonExport() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so null fields are left out and obtain
            // reads them back as null.
            json.put("id", id);
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("address1", address1);
            json.put("address2", address2);
            json.put("city", city);
            json.put("state", state);
            json.put("zipCode", zip);
            json.put("country", country);
            json.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * An address can be shipped to when the name, street, city and postcode are filled in; a US
     * address also needs its state and a five-digit (or ZIP+4) postcode.
     */
    public boolean isValid() {
        // Blank fields count as empty because each is trimmed first. address2, phone, country and,
        // outside the US, state are optional.
        if (TextUtils.isEmpty(trim(firstName)) || TextUtils.isEmpty(trim(lastName))
                || TextUtils.isEmpty(trim(address1)) || TextUtils.isEmpty(trim(city))
                || TextUtils.isEmpty(trim(zip))) {
            return false;
        }
        if (isUS()) {
            // zip is known to be non-empty here, and "62701 " passes after trimming.
            return !TextUtils.isEmpty(trim(state)) && US_ZIP.matcher(zip.trim()).matches();
        }
        return true;
    }

    /** An address without a country is in the app's country. */
    public boolean isUS() {
        // Otherwise only "US" or "USA", in any letter case, count; "United States" does not.
        if (TextUtils.isEmpty(country)) {
            return CountryUtils.isUS();
        }
        return "US".equalsIgnoreCase(country) || "USA".equalsIgnoreCase(country);
    }

    /** The street, city, state and postcode on one line, e.g. "1 Main St, Apt 2, Springfield, IL 62701". */
    public String toOneLineAddressString() {
        // Parts that are empty after trimming are dropped along with their commas, and state and
        // zip share one part. With no address2 and state "IL" the result is "1 Main St,
        // Springfield, IL 62701". The country is left out.
        List<String> parts = new ArrayList<>();
        add(parts, address1);
        add(parts, address2);
        add(parts, city);
        String region = join(" ", trim(state), trim(zip));
        add(parts, region);
        return join(", ", parts.toArray(new String[0]));
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public List<String> getAddressLines() {
        List<String> lines = new ArrayList<>();
        add(lines, address1);
        add(lines, address2);
        add(lines, join(" ", trim(city), trim(state), trim(zip)));
        add(lines, country);
        return lines;
    }

    @Override
    public String toString() {
        // With both names empty, the text starts with ", ".
        return join(" ", trim(firstName), trim(lastName)) + ", " + toOneLineAddressString();
    }

    private static void add(List<String> list, String value) {
        if (!TextUtils.isEmpty(trim(value))) {
            list.add(value.trim());
        }
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Separators go only between kept parts: join(", ", "a", null, "b") gives "a, b".
     */
    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
