package com.zalrolix.fplib;

import androidx.databinding.DataBinderMapper;

/**
 * The photo picker's entry in the app's list of binding mappers. Its bindings
 * (com.zalrolix.fplib.databinding) are plain view holders, so it maps no layouts itself.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
}
