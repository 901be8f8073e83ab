// Stand-in for the OneDrive SDK's ThumbnailSetCollectionPage (b() is getCurrentPage(), by the
// shipped short name).
package com.onedrive.sdk.extensions;

import java.util.List;

public class ThumbnailSetCollectionPage {
    private final List<ThumbnailSet> thumbnailSets;

    public ThumbnailSetCollectionPage(List<ThumbnailSet> thumbnailSets) {
        this.thumbnailSets = thumbnailSets;
    }

    public List<ThumbnailSet> b() {
        return thumbnailSets;
    }
}
