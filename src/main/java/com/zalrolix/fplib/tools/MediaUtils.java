/*
 * Inherits CameraTools' static methods unchanged; the private constructor forbids instances.
 */
package com.zalrolix.fplib.tools;

/**
 * The camera helpers under the name the Dropbox picker uses.
 */
public final class MediaUtils extends CameraTools {
    private MediaUtils() {
    }
}
