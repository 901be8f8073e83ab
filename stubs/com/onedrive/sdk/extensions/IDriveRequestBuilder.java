// Stand-in for the OneDrive SDK's IDriveRequestBuilder (a(id) is getItems(id) by the SDK's
// shipped short name). The id "root" is the albums folder itself.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.IClientConfig;

public class IDriveRequestBuilder {
    final IClientConfig config;

    IDriveRequestBuilder(IClientConfig config) {
        this.config = config;
    }

    public IItemRequestBuilder a(String itemId) {
        return new IItemRequestBuilder(config, itemId);
    }
}
