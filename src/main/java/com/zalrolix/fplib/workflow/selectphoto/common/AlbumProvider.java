/*
 * Supplies the current album and the album list, and can reload them.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import java.util.ArrayList;

public interface AlbumProvider {
    Album getCurrentAlbum();
    /**
     * Return All albums
     */
    ArrayList<Album> getAlbums();

    void reload();
}
