// Stand-in for Glide's Registry (members by the shipped short names: b(...) prepend,
// c(...) replace). Keeps the model loader factories registered for each model and data class.
package com.bumptech.glide;

import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.util.ArrayList;
import java.util.List;

public class Registry {
    private final List<Entry> entries = new ArrayList<>();

    /** Prepends a factory for the model and data classes. */
    public synchronized <Model, Data> Registry b(Class<Model> modelClass, Class<Data> dataClass,
                                                 ModelLoaderFactory<? extends Model, ? extends Data> factory) {
        entries.add(0, new Entry(modelClass, dataClass, factory));
        return this;
    }

    /** Replaces all factories for the model and data classes with this one. */
    public synchronized <Model, Data> Registry c(Class<Model> modelClass, Class<Data> dataClass,
                                                 ModelLoaderFactory<? extends Model, ? extends Data> factory) {
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            if (!(entry.modelClass == modelClass && entry.dataClass == dataClass)) {
                kept.add(entry);
            }
        }
        entries.clear();
        entries.addAll(kept);
        entries.add(new Entry(modelClass, dataClass, factory));
        return this;
    }

    /** The factories registered for a model and data class, first one first. */
    public synchronized List<ModelLoaderFactory<?, ?>> getFactories(Class<?> modelClass, Class<?> dataClass) {
        List<ModelLoaderFactory<?, ?>> factories = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.modelClass == modelClass && entry.dataClass == dataClass) {
                factories.add(entry.factory);
            }
        }
        return factories;
    }

    private static final class Entry {
        final Class<?> modelClass;
        final Class<?> dataClass;
        final ModelLoaderFactory<?, ?> factory;

        Entry(Class<?> modelClass, Class<?> dataClass, ModelLoaderFactory<?, ?> factory) {
            this.modelClass = modelClass;
            this.dataClass = dataClass;
            this.factory = factory;
        }
    }
}
