// Stand-in for the OneDrive SDK's IItemCollectionRequest (by the SDK's shipped short names:
// a(expand) is expand(), a(callback) is get(callback)). Lists the subfolders and image files of a
// folder of the albums folder, 200 to a page, and answers on the main looper.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.util.ArrayList;
import java.util.List;

import sdkstubs.AlbumsFolder;

public class IItemCollectionRequest {
    static final int PAGE_SIZE = 200;

    private final IItemCollectionRequestBuilder builder;
    private String expand;

    IItemCollectionRequest(IItemCollectionRequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * Only stores the value; get never reads it, so thumbnails come back regardless.
     */
    public IItemCollectionRequest a(String expand) {
        this.expand = expand;
        return this;
    }

    public String getExpand() {
        return expand;
    }

    public void a(final ICallback<IItemCollectionPage> callback) {
        builder.config.d().performOnForeground(new Runnable() {
            @Override
            public void run() {
                IItemCollectionPage page;
                try {
                    page = get();
                } catch (ClientException e) {
                    callback.a(e);
                    return;
                }
                callback.a(page);
            }
        });
    }

    public IItemCollectionPage get() throws ClientException {
        if (builder.config.getAuthenticator().getAccountInfo() == null) {
            throw new ClientException("Not signed in", null);
        }
        java.io.File folder = Item.fileOf(builder.itemId);
        if (folder == null || !folder.isDirectory()) {
            throw new ClientException("Folder not found: " + builder.itemId, null);
        }
        // Subfolders come before images and no other file type is listed, unlike a real drive
        // listing, which returns every child.
        List<java.io.File> children = new ArrayList<>(AlbumsFolder.albums(folder));
        children.addAll(AlbumsFolder.photos(folder));
        int end = Math.min(children.size(), builder.start + PAGE_SIZE);
        List<Item> items = new ArrayList<>();
        for (int i = builder.start; i < end; i++) {
            items.add(Item.of(children.get(i)));
        }
        IItemCollectionRequestBuilder next = end < children.size()
                ? new IItemCollectionRequestBuilder(builder.config, builder.itemId, end) : null;
        return new IItemCollectionPage(items, next);
    }
}
