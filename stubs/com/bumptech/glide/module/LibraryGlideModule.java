// Stand-in for Glide's LibraryGlideModule (named by the app under the shipped short name c.d;
// a(...) is registerComponents): a module that registers its loaders in the Registry.
package com.bumptech.glide.module;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class LibraryGlideModule {
    public void a(Context context, Glide glide, Registry registry) {
    }
}
