/*
 * Remembers, for each photo source, which albums the user opened and the last thumbnail position
 * clicked in each, so the picker can scroll back to it. The albums live in static lists shared by
 * every selector: rememberPosition writes into them through upsertAlbum, and getLatestPosition
 * reads them back. getAlbums reloads the lists from PreferenceStore whenever they are empty.
 * saveAllSelectedAlbumsToPersitData deletes the old keys, writes each album as Base64 of a
 * Java-serialized object, and then empties the lists in memory, so the next getAlbums reads the
 * preferences again. Subclasses inherit per-instance flags and default hooks that do nothing.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.text.TextUtils;
import android.util.Base64;

import com.zalrolix.fplib.tools.PreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for Photo Album selector implementations.
 */

public abstract class BaseAlbumSelector implements AlbumProvider {

    protected boolean selectable = true;
    /**
     * Held weakly so the selector does not keep the listener reachable; hasListener checks both
     * the reference and its referent.
     */
    protected WeakReference<PhotoSelectionListener> listener;
    protected boolean enabled = false;

    /**
     * Return TRUE when album provider is turned on.
     */
    public boolean getEnabled() {
        return enabled;
    }


    /**
     * Turn provider On or Off.
     */
    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    /**
     * Used as the fallback album by rememberPosition, getLatestPosition, resolveAlbum and
     * isSameAlbum.
     */
    protected Album currentAlbum;

    @Override
    public Album getCurrentAlbum() {
        return currentAlbum;
    }

    /**
     * Remember thumbnail and click position for smooth scroll back.
     */
    public void rememberPosition(final Album reqAlbum, final PhotoSource from, final int thumbnailPositionSelected) {
        // A null reqAlbum falls back to the current album; a non-null one also becomes the static
        // latestAlbum.
        Album target = reqAlbum;
        if (target == null) {
            target = getCurrentAlbum();
        }
        else {
            latestAlbum = reqAlbum;
        }


        // No album at all: remember the position on the source's root album.
        if (target == null) {
            Album root = new Album();
            root.from = from;
            root.latestPosition = thumbnailPositionSelected;
            root.id = from.getLabel();
            upsertAlbum(rootAlbums, root);
            latestAlbum = null;
        }
        // We've found current album, let's save its click position.
        if (target != null) {
            // The position is written on the album object itself, so the current album changes
            // too, before it is merged into selectedAlbums.
            target.latestPosition = thumbnailPositionSelected;
            upsertAlbum(selectedAlbums, target);
        }
    }

    /**
     * Matches on id ignoring case and the same source by reference; a match only copies
     * latestPosition, otherwise the object itself is appended, and a null id never matches.
     * Example: list holds ("Camera", Local, 5), target ("camera", Local, 12) gives the entry 12
     * and nothing is added.
     */
    private static void upsertAlbum(List<Album> albums, Album target) {
        boolean exists = false;
        for (int i = 0; i < albums.size(); i++) {
            if (target.id != null && target.id.equalsIgnoreCase(albums.get(i).id) && target.from == albums.get(i).from) {
                // Update position.
                albums.get(i).latestPosition = target.latestPosition;
                exists = true;
                break;
            }
        }

        if (exists == false) {
            // Nothing cached, save new selected album.
            albums.add(target);
        }
    }

    // remember all albums of every sources.
    public static ArrayList<Album>selectedAlbums = new ArrayList<>();

    // an album stands for source. (Dropbox, local ...)
    private static List<Album>rootAlbums = new ArrayList<>();

    /**
     * In-memory copy of the "LatestAlbum" preference; null means it is not loaded.
     */
    private static Album latestAlbum = null;
    /**
     * Retrieve selected albums.
     * If nothing is cached in memory, load them from preferences.
     */
    @Override
    public ArrayList<Album>getAlbums() {
        // Loads only when empty, which is the state saveAllSelectedAlbumsToPersitData leaves; the
        // returned list is the static field itself.
        if (selectedAlbums == null || selectedAlbums.size() == 0) {
            loadSelectedAlbums();
        }

        if (rootAlbums == null || rootAlbums.isEmpty()) {
            loadRootAlbums();
        }

        return selectedAlbums;
    }

    /**
     * Retrieve thumbnail and click position for album.
     */
    public int getLatestPosition(Album someAlbum, final PhotoSource targetSource) {
        // A null album first looks for the root album of targetSource; if none is found, control
        // falls to the current-album branch below.
        if (someAlbum == null) {
            // Use default root album of targetSource.
            if (rootAlbums != null) {
                for (Album rootAlbum : rootAlbums) {
                    if (rootAlbum != null && rootAlbum.from.equals(targetSource)) {
                        return rootAlbum.latestPosition;
                    }
                }
            }

        }

        // Map some album to saved selected one.
        if (someAlbum != null && selectedAlbums != null) {
            for (Album selectedAlbum : selectedAlbums) {
                if (selectedAlbum != null && selectedAlbum.id != null &&
                        selectedAlbum.id.equalsIgnoreCase(someAlbum.id) &&
                        selectedAlbum.from != null &&
                        someAlbum.from != null &&
                        selectedAlbum.from.equals(someAlbum.from)) {


                    return selectedAlbum.latestPosition;
                }
            }
        }
        else if (getCurrentAlbum() != null && selectedAlbums != null) {
            for (Album selectedAlbum : selectedAlbums) {
                if (selectedAlbum != null && selectedAlbum.id != null &&
                        selectedAlbum.id.equalsIgnoreCase(getCurrentAlbum().id) &&
                        selectedAlbum.from.equals(getCurrentAlbum().from) ) {

                    return selectedAlbum.latestPosition;
                }
            }
        }

        // -1 means no position is saved for that album or source.
        return -1;
    }

    /**
     * Drops the listener.
     */
    @Override
    public void reload() {
        listener = null;
    }

    /**
     * Fixed order of the sources that are persisted: albums from a source not listed are neither
     * saved nor loaded, and this order sets the order of selectedAlbums after a reload.
     */
    private static PhotoSource[] sourceTypes = new PhotoSource[] {PhotoSource.RecentPhotos, PhotoSource.Local,PhotoSource.FreePrints, PhotoSource.Facebook,
            PhotoSource.Instagram,
            PhotoSource.Dropbox,PhotoSource.Picasa,PhotoSource.GoogleDrive,PhotoSource.OneDrive,PhotoSource.SnapFish, PhotoSource.DropboxListAll};

    /**
     * Old keys are removed before writing, so no stale higher index survives a smaller list; an
     * empty list skips both removal and save, leaving the earlier preferences in place.
     */
    public static void saveAllSelectedAlbumsToPersitData() {
        if (selectedAlbums != null && selectedAlbums.size() != 0) {
            _removeAllSelectedAlbums();
            saveSelectedAlbums();
            selectedAlbums.clear();
        }

        if (rootAlbums != null && !rootAlbums.isEmpty()) {
            _removeAllRootAlbums();
            saveRootAlbums();
            rootAlbums.clear();
        }
    }

    /**
     * Deletes label+0, label+1, and so on, stopping at the first missing index, which matches the
     * contiguous keys saveSelectedAlbums writes.
     */
    public static void _removeAllSelectedAlbums() {
        for (int i = 0; i < sourceTypes.length; i++) {
            for (int j = 0; PreferenceStore.instance().contains(sourceTypes[i].getLabel() + j); j++) {
                // Remove history for each source
                PreferenceStore.instance().remove(sourceTypes[i].getLabel() + j);
            }
        }
    }

    /**
     * The counter restarts for each source. Example: two Local albums and one Dropbox album give
     * Local keys <label>0 and <label>1, and a Dropbox key <label>0.
     */
    private static void saveSelectedAlbums() {
        for (int i = 0; i < sourceTypes.length; i++) {
            int cnt = 0;
            for (Album album : selectedAlbums) {
                if (album.from == sourceTypes[i]) {
                    saveAlbumToPersitData(album, sourceTypes[i].getLabel() + (cnt++), sourceTypes[i]);
                }
            }
        }
    }
    /**
     * Reads consecutive keys until the first missing one; an entry that fails to decode is
     * skipped, but the scan goes on because its key exists.
     */
    private void loadSelectedAlbums() {
        selectedAlbums.clear();
        for (int i = 0; i < sourceTypes.length; i++) {
            for (int j = 0; PreferenceStore.instance().contains(sourceTypes[i].getLabel() + j); j++) {
                Album album = loadAlbum(sourceTypes[i].getLabel() + j);
                if (album != null) {
                    selectedAlbums.add(album);
                }
            }
        }
    }


    /**
     * Serializes the album and stores it in preferences under the given key.
     */
    public static void saveAlbumToPersitData(Album album, String key, PhotoSource source) {
        // This one can be null.
        if ("LatestAlbum".equals(key) &&  album == null) {
            album = new Album();
            album.from = source;
            //Return root.
            album.latestPosition = 0;
            album.id = null;
        }

        // Keeps the static cache in step with what is stored under that key.
        if ("LatestAlbum".equalsIgnoreCase(key)) {
            latestAlbum = album;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(album);
            // loadAlbum decodes with the same NO_PADDING flag; if writing fails, for example
            // because the object is not serializable, nothing is stored.
            String serializedObject = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_PADDING);

            PreferenceStore.instance().putString(key, serializedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, getLatestAlbum tries the preference again and gets null.
     */
    public static void removeLastAlbumFromPersitData() {
        if (PreferenceStore.instance().contains("LatestAlbum")) {
            // Remove history for each source
            PreferenceStore.instance().remove("LatestAlbum");
        }

        latestAlbum = null;
    }

    /**
     * Retrieve the latest album, loading it from preferences if needed.
     */

    public static Album getLatestAlbum() {
        // A missing preference leaves the field null, so every call retries the load.
        if (latestAlbum == null) {
           latestAlbum =  loadAlbum("LatestAlbum");
        }

        return latestAlbum;
    }

    private static Album loadAlbum(String key) {
        Album album = null;
        // The "" default marks an absent key, and loadAlbum then returns null.
        String serializedObject = PreferenceStore.instance().getString(key, "");
        if ("".equals(serializedObject)) {
            return null;
        }
        byte[] data = Base64.decode(serializedObject.getBytes(), Base64.NO_PADDING);

        ByteArrayInputStream byteArrayInputStream =new ByteArrayInputStream(data);
        try {
            // A failure in the stream header or in readObject leaves album null.
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);

            try {
                album = (Album) objectInputStream.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return album;
    }

    /**
     * One key per source, <label>_root; if two root albums share a source, the later one
     * overwrites the key.
     */
    private static void saveRootAlbums() {
        for (int i = 0; i < sourceTypes.length; i++) {
            for (Album album: rootAlbums) {
                if (album.from == sourceTypes[i]) {
                    saveAlbumToPersitData(album, sourceTypes[i].getLabel() + "_root", sourceTypes[i]);
                }
            }
        }
    }

    public static void _removeAllRootAlbums() {
        //remove previous history
        for (int i = 0; i < sourceTypes.length; i++) {
            if (PreferenceStore.instance().contains(sourceTypes[i].getLabel() + "_root")) {
                // Remove history for each source
                PreferenceStore.instance().remove(sourceTypes[i].getLabel() + "_root");
            }
        }
    }

    private void loadRootAlbums() {
        rootAlbums.clear();
        for (int i = 0; i < sourceTypes.length; i++) {
            if (PreferenceStore.instance().contains(sourceTypes[i].getLabel() + "_root")) {
                Album album = loadAlbum(sourceTypes[i].getLabel() + "_root");
                if (album != null) {
                    rootAlbums.add(album);
                }
            }
        }
    }

    public void setSelectable(boolean isSelectable) {
        this.selectable = isSelectable;
    }

    /** PNG photos are left out of the listing when set. */
    protected boolean noPng = false;
    /** Square photos are listed only when set. */
    protected boolean supportSquarePhoto = true;

    public void setNoPng(boolean noPng) {
        this.noPng = noPng;
    }

    public void setSupportSquarePhoto(boolean supportSquarePhoto) {
        this.supportSquarePhoto = supportSquarePhoto;
    }

    public void setCurrentAlbum(Album album) {
        currentAlbum = album;
    }

    /**
     * Resolves the album to open; by default the current album.
     */
    public Album resolveAlbum(Album albumToOpen) {
        // The argument is ignored here; the default result is always the current album.
        Album result = getCurrentAlbum();
        return result;
    }

    /**
     * The defaults from here on describe a source with no offline mode, no search, nothing
     * loading, no sign-in, no selectable albums and no name.
     */
    public boolean isOffline() {
        return false;
    }

    /**
     * Return TRUE if listener is not null and still alive.
     */
    protected boolean hasListener() {
        return listener != null && listener.get() != null;
    }

    public boolean supportsSearch(){
        return false;
    }

    public void onSourceChanged(String from) {

    }
    // Compare two albums.
    public boolean isSameAlbum(Album lhs) {

        // A null album counts as the root and so as the same album; otherwise albums match on
        // reference or on null-safe id equality, without comparing sources.
        if (lhs == null ) {
            return true; // By default we assume root is the same album (!)
        }
        if (lhs == this.getCurrentAlbum()) {
            return true;
        }

        return lhs != null && this.getCurrentAlbum() != null
                    && TextUtils.equals(lhs.id, this.getCurrentAlbum().id );
    }

    /** Whether a load of albums or photos is running. */
    public boolean isLoading() {
        return false;
    }

    /** Whether the user is signed in to the source (a source without sign-in says true). */
    public boolean isLoggedIn() {
        return false;
    }

    public boolean canSelect(Album album, boolean b) {
        return false;
    }

    public String getSourceName() {
        return null;
    }

    public void onAlbumSelected(Album album) {

    }
}
