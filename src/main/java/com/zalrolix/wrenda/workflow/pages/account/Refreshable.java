/*
 * Declares one method, reload(), which takes no arguments and returns nothing.
 */
package com.zalrolix.wrenda.workflow.pages.account;

public interface Refreshable {
    void reload();
}
