// Stand-in for the OneDrive SDK's IItemCollectionPage (by the SDK's shipped short names: a() is
// getNextPage(), null on the last page; b() is getCurrentPage()).
package com.onedrive.sdk.extensions;

import java.util.List;

public class IItemCollectionPage {
    private final List<Item> items;
    private final IItemCollectionRequestBuilder nextPage;

    IItemCollectionPage(List<Item> items, IItemCollectionRequestBuilder nextPage) {
        this.items = items;
        this.nextPage = nextPage;
    }

    public IItemCollectionRequestBuilder a() {
        return nextPage;
    }

    public List<Item> b() {
        return items;
    }
}
