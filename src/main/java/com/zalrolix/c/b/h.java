package com.zalrolix.c.b;

/**
 * Image scale types under their short name; each stands for the ImageScaleType of the same name.
 */
public enum h {
    NONE, NONE_SAFE, IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT, EXACTLY, EXACTLY_STRETCHED
}
