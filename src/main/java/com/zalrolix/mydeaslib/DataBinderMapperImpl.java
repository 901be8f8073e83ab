/*
 * Reports the base-adapters mapper as its only dependency, so binding lookups reach that mapper.
 */
package com.zalrolix.mydeaslib;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

/** The deals library's data-binding mapper: it has no binding layouts of its own. */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
