/*
 * An immutable record of one pager page. Its fields are public and final, and the Bundle is stored
 * as passed, not copied.
 */
package com.alnoro.wrenda.commonlibrary.model;

import android.os.Bundle;

/** One page of a tab pager: the fragment class to build, its arguments and its title. */
public class TabInfo {

    public final Class<?> fragmentClass;
    public final Bundle arguments;
    public final String title;

    public TabInfo(Class<?> fragmentClass, Bundle arguments, String title) {
        this.fragmentClass = fragmentClass;
        this.arguments = arguments;
        this.title = title;
    }
}
