/*
 * Immutable pairing of a product type with a flag for running inside that product's own flow; both
 * are set once in the constructor and only read afterwards.
 */
package com.zalrolix.fplib;

/**
 * The product the photos are picked for, and whether the picker runs inside that product's own
 * ordering flow.
 */
public class PrintProvider {
    public enum PrintProviderType {
        PHOTOBOOKS,
        FREEPRINTS,
        PHOTOTILES,
        EASYTILES,
        INK,
        POSTGRAM,
        GIFTS,
        FCUK
    }

    private final PrintProviderType type;
    private final boolean providerFlow;

    /**
     * Neither argument is checked, so type may be null.
     */
    public PrintProvider(PrintProviderType type, boolean providerFlow) {
        this.type = type;
        this.providerFlow = providerFlow;
    }

    public PrintProviderType getType() {
        return type;
    }

    public boolean isProviderFlow() {
        return providerFlow;
    }
}
