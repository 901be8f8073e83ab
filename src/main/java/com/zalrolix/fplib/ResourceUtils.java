/*
 * Another name for AppResources that inherits its static getString; the private constructor
 * prevents instances.
 */
package com.zalrolix.fplib;

/**
 * The picker's texts under the name some of its pages use.
 */
public final class ResourceUtils extends AppResources {
    private ResourceUtils() {
    }
}
