package com.alnoro.wrenda.commonlibrary.data;

/** The country checks under the name the account screens use; see {@link CountryUtils}. */
public class RegionConfig extends CountryUtils {
}
