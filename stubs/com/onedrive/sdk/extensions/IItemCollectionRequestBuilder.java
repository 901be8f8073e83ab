// Stand-in for the OneDrive SDK's IItemCollectionRequestBuilder (a() is buildRequest() by the
// SDK's shipped short name): the children of a folder, from a position on.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.IClientConfig;

public class IItemCollectionRequestBuilder {
    final IClientConfig config;
    final String itemId;
    final int start;

    IItemCollectionRequestBuilder(IClientConfig config, String itemId, int start) {
        this.config = config;
        this.itemId = itemId;
        this.start = start;
    }

    public IItemCollectionRequest a() {
        return new IItemCollectionRequest(this);
    }
}
