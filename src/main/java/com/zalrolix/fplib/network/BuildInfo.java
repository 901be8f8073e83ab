/*
 * The same alias of HttpRequester in a second package, with no members of its own.
 */
package com.zalrolix.fplib.network;

/**
 * The picker's requests to its photo services (see HttpRequester) under the name this source uses.
 */
public final class BuildInfo extends com.zalrolix.fplib.net.HttpRequester {
    private BuildInfo() {
    }
}
