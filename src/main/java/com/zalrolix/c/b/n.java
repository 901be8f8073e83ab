package com.zalrolix.c.b;

/**
 * View scale types under their short name; each stands for the ViewScaleType of the same name.
 */
public enum n {
    FIT_INSIDE, CROP
}
