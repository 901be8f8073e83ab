// Stand-in for Glide's Glide: holds the Registry that modules register their loaders in.
package com.bumptech.glide;

public class Glide {
    private final Registry registry = new Registry();

    public Registry getRegistry() {
        return registry;
    }
}
