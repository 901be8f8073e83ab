package com.zalrolix.fplib.workflow.selectphoto.common;

/**
 * A photo album of one source: a Photo record (id, name, from, path, thumbPath of its cover) with
 * its photo count and the scroll positions the picker remembers for it. Serializable, so it is
 * passed in intents and kept in preferences.
 */
public class Album extends Photo {

    private static final long serialVersionUID = 4139802351766204816L;

    public int count;
    /** Grid position to scroll back to; -1 when nothing is remembered. */
    public int latestPosition = -1;
    /** Position of the last photo selected in this album; -1 when none. */
    public int lastSelectedPhotoPosition = -1;
    public boolean _hasPhotos;
    public String parentID;
    public String coverPhotoID;
    public boolean isAutoBackupOfGoogle;
    public String sortName;

    public Album() {
    }

    @Override
    public boolean isAlbum() {
        return true;
    }
}
