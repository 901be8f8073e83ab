/*
 * Presents the photos of the app-wide photo list provider as one virtual album. The constructor
 * keeps weak references to the selection listener and to the provider it takes from AppContext.
 * canSelect reads the provider's current list, marks the album as having photos or not, hands each
 * photo to the listener as a copy and then asks the listener to open the album. The other
 * overrides return fixed values: always logged in, no source name, search supported and a new root
 * album on each call.
 */
package com.zalrolix.fplib.workflow.selectphoto.recentvirtual;

import com.zalrolix.fplib.AppContext;
import com.zalrolix.fplib.PhotoPickerContract;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseAlbumSelector;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoSelectionListener;

import java.lang.ref.WeakReference;
import java.util.List;

public class RecentPhotoSource extends BaseAlbumSelector {
    private WeakReference<PhotoPickerContract.PhotoListProvider> providerRef = null;

    public RecentPhotoSource(PhotoSelectionListener selectionListener) {
        this.listener = new WeakReference<PhotoSelectionListener>(selectionListener);
        // The provider is read from AppContext only here. If it is later garbage collected,
        // canSelect sends nothing and still returns true.
        providerRef = new WeakReference<PhotoPickerContract.PhotoListProvider>(AppContext.getInstance().getPhotoListProvider());
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public void onSourceChanged(String url) {
        return;
    }

    @Override
    public boolean canSelect(Album album, boolean forceReload) {
         // A missing provider skips all listener calls and falls through to return true.
         PhotoPickerContract.PhotoListProvider provider = providerRef != null ? providerRef.get() : null;
         if (provider != null) {
            List<Photo> photos = provider.getEnumPhotos();
             // A null or empty list still opens the album, but canSelect returns false.
             if (photos == null || photos.size() <= 0) {
                 album._hasPhotos = false;
                 if (hasListener()) {
                     this.listener.get().shouldOpenAlbum(album);
                 }
                 return false;
             } else {
                 // This check always passes here, because the empty case was handled above.
                 if (photos.size() > 0) {
                     album._hasPhotos = true;
                 }
                 // Hand the listener copies, not the provider's own photo objects
                 for (Photo loadPhoto : photos) {
                     Photo copyPhoto = new Photo();
                     copyPhoto.id = loadPhoto.id;
                     copyPhoto.from = loadPhoto.from;
                     copyPhoto.path = loadPhoto.path;
                     copyPhoto.thumbPath = loadPhoto.thumbPath;
                     copyPhoto.lowResPath = loadPhoto.lowResPath;
                     copyPhoto.width = loadPhoto.width;
                     copyPhoto.height = loadPhoto.height;
                     copyPhoto.latestmodifieditemstamp = loadPhoto.latestmodifieditemstamp;
                     if (hasListener()) {
                         this.listener.get().onPhotoSelected(album, copyPhoto);

                     }
                 }
                 if (hasListener())
                     this.listener.get().shouldOpenAlbum(album);

             }
        }

        // True covers both a delivered list and a missing provider.
        return true;
    }

    @Override
    public Album getCurrentAlbum() {
        // A new Album is built on each call, so a caller that changes it does not affect later
        // callers.
        Album r = new Album();
        r.name = "root";
        r.id = "recent_root";
        return r;
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }
}
