// Stand-in for Glide's ModelLoaderFactory: makes loaders of data (e.g. an InputStream) for a model
// (e.g. a URL).
package com.bumptech.glide.load.model;

/**
 * Empty here; Glide's interface declares build and teardown.
 */
public interface ModelLoaderFactory<T, Y> {
}
