// Stand-in for the OneDrive SDK's IItemRequestBuilder (by the SDK's shipped short names: a() is
// buildRequest(), b() is getChildren()).
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.IClientConfig;

public class IItemRequestBuilder {
    final IClientConfig config;
    final String itemId;

    IItemRequestBuilder(IClientConfig config, String itemId) {
        this.config = config;
        this.itemId = itemId;
    }

    public IItemRequest a() {
        return new IItemRequest(config, itemId);
    }

    public IItemCollectionRequestBuilder b() {
        return new IItemCollectionRequestBuilder(config, itemId, 0);
    }
}
