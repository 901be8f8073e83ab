/*
 * Data binding mapper for this module that keeps an empty internal layout table and names the four
 * library mappers it depends on, so binding lookups are resolved through those libraries.
 */
package com.zalrolix.wrenda;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 4 matches the four mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(4);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.alnoro.wrenda.commonlibrary.DataBinderMapperImpl());
    result.add(new com.zalrolix.fplib.DataBinderMapperImpl());
    result.add(new com.zalrolix.mydeaslib.DataBinderMapperImpl());
    return result;
  }
}
