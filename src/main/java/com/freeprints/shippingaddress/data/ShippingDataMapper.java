/*
 * Builds the referral entries from a JSON array and accepts two element shapes: objects, read by
 * key, and plain strings, used as both id and name.
 */
package com.freeprints.shippingaddress.data;

import com.freeprints.shippingaddress.entity.ShippingEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns the server's setting lists into the address library's entities. */
public class ShippingDataMapper {

    /**
     * The referral list: each element is either an object with "id" and "name" or a plain name
     * (which then is its own id).
     */
    public static List<ShippingEntity> getKnownFromListByJson(JSONArray array) {
        List<ShippingEntity> entities = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (array == null) {
            return entities;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                String name = item.optString("name", item.optString("title", ""));
                // The id falls back to the name, so {"title":"Radio"} gives name and id "Radio".
                // An object with none of the keys is still added, with an empty id and name.
                entities.add(new ShippingEntity(item.optString("id", name), name));
            } else {
                String name = array.optString(i, "");
                // Blank plain entries are skipped, unlike objects.
                if (!name.isEmpty()) {
                    entities.add(new ShippingEntity(name, name));
                }
            }
        }
        return entities;
    }
}
