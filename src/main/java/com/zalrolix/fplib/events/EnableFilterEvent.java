/*
 * Immutable event carrying one on/off flag, set in the constructor and read with isEnabled.
 */
package com.zalrolix.fplib.events;

/**
 * Turns the picker's done button on or off.
 */
public class EnableFilterEvent {
    private final boolean enabled;

    public EnableFilterEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
