package com.zalrolix.fplib.workflow.selectphoto.common;

/**
 * The album selectors under the name the editor uses for their shared album memory (the latest
 * album and the remembered positions).
 */
public abstract class AlbumManager extends BaseAlbumSelector {
}
