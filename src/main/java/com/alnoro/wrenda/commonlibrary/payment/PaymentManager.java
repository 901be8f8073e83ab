package com.alnoro.wrenda.commonlibrary.payment;

import com.alnoro.wrenda.commonlibrary.data.CountryUtils;

/** The country checks that decide payment offers; see {@link CountryUtils}. */
public class PaymentManager extends CountryUtils {
}
