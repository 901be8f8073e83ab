/*
 * Has no members of its own and cannot be instantiated; it is used only through static calls.
 */
package com.zalrolix.fplib.tools;

/**
 * The picker's event bus under the name some screens use; getDefault() is the same bus.
 */
public class BusProvider extends EventBus {
    private BusProvider() {
    }
}
