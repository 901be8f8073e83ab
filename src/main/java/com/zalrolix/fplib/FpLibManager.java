/*
 * Lazy singleton that keeps one AlbumLoader: a loader registers itself with setAlbumLoader, and a
 * page later calls getAlbumLoader().load() to reload the album list.
 */
package com.zalrolix.fplib;

/**
 * Holds the loader of the phone's album list, so a page can reload it (e.g. once the storage
 * permission is granted).
 */
public class FpLibManager {
    private static FpLibManager instance;

    private AlbumLoader albumLoader;

    /** Loads the album list of a photo source. */
    public interface AlbumLoader {
        void load();
    }

    public static synchronized FpLibManager getInstance() {
        if (instance == null) {
            instance = new FpLibManager();
        }
        return instance;
    }

    /**
     * Null until setAlbumLoader is called; each later call replaces the previous loader.
     */
    public AlbumLoader getAlbumLoader() {
        return albumLoader;
    }

    public void setAlbumLoader(AlbumLoader albumLoader) {
        this.albumLoader = albumLoader;
    }
}
