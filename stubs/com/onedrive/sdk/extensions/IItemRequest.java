// Stand-in for the OneDrive SDK's IItemRequest (a() is get() by the SDK's shipped short name):
// the item of the albums folder with this id.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

public class IItemRequest {
    final IClientConfig config;
    final String itemId;

    IItemRequest(IClientConfig config, String itemId) {
        this.config = config;
        this.itemId = itemId;
    }

    public Item a() throws ClientException {
        if (config.getAuthenticator().getAccountInfo() == null) {
            throw new ClientException("Not signed in", null);
        }
        java.io.File file = Item.fileOf(itemId);
        if (file == null) {
            throw new ClientException("Item not found: " + itemId, null);
        }
        return Item.of(file);
    }
}
