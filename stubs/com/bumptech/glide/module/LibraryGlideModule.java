// Stand-in for Glide's LibraryGlideModule (a(...) is registerComponents by the shipped short
// name): a module that registers its loaders in the Registry.
package com.bumptech.glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class LibraryGlideModule {
    public void a(Context context, Glide glide, Registry registry) {
    }
}
