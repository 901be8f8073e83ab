package com.zalrolix.c.b;

import com.zalrolix.imageloader.core.BitmapDisplayer;

/**
 * The plain bitmap displayer under its short name.
 */
public class k extends BitmapDisplayer {
}
